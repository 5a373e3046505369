/*
 * Row action that only forwards the tap to activity.openOverlayPermission.
 */
package com.example.dynamicislandxposed

internal class HomeOpenOverlayPermission(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openOverlayPermission()
    }
}
