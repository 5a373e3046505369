/*
 * Calls selectAllApps with false; the select-all row passes true instead.
 */
package com.example.dynamicislandxposed

internal class AppsRestoreDefault(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectAllApps(false)
    }
}
