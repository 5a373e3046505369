/*
 * Row action that only forwards the tap to activity.showAppearance.
 */
package com.example.dynamicislandxposed

internal class HomeShowAppearance(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showAppearance()
    }
}
