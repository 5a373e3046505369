/*
 * Row action that only forwards the tap to activity.openNotificationAccess.
 */
package com.example.dynamicislandxposed

internal class HomeOpenNotificationAccess(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openNotificationAccess()
    }
}
