/*
 * Row action that only forwards the tap to activity.restartComponents.
 */
package com.example.dynamicislandxposed

internal class HomeRestartComponents(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.restartComponents()
    }
}
