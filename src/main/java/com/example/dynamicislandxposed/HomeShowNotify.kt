/*
 * Row action that only forwards the tap to activity.showNotify.
 */
package com.example.dynamicislandxposed

internal class HomeShowNotify(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showNotify()
    }
}
