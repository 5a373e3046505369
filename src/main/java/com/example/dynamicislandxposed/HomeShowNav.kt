/*
 * Row action that only forwards the tap to activity.showNav.
 */
package com.example.dynamicislandxposed

internal class HomeShowNav(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showNav()
    }
}
