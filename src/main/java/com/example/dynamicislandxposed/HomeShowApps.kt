/*
 * Row action that only forwards the tap to activity.showApps.
 */
package com.example.dynamicislandxposed

internal class HomeShowApps(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showApps()
    }
}
