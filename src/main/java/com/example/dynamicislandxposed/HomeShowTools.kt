/*
 * Row action that only forwards the tap to activity.showTools.
 */
package com.example.dynamicislandxposed

internal class HomeShowTools(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showTools()
    }
}
