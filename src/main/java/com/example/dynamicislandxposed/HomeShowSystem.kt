/*
 * Row action that only forwards the tap to activity.showSystem.
 */
package com.example.dynamicislandxposed

internal class HomeShowSystem(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showSystem()
    }
}
