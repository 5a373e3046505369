/*
 * Calls selectAllApps with true; the restore row passes false instead.
 */
package com.example.dynamicislandxposed

internal class AppsSelectAll(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.selectAllApps(true)
    }
}
