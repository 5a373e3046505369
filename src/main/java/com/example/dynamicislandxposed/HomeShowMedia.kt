/*
 * Row action that only forwards the tap to activity.showMedia.
 */
package com.example.dynamicislandxposed

internal class HomeShowMedia(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showMedia()
    }
}
