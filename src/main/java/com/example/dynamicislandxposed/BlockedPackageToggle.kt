/*
 * Adds or removes an app's package name in the activity's blocked set, saves a copy of that set
 * under "blocked_packages", then resends the saved package set to the system server sync.
 */
package com.example.dynamicislandxposed

import android.content.SharedPreferences

internal class BlockedPackageToggle(
    private val activity: MainActivity,
    private val prefs: SharedPreferences
) : (InstalledAppItem, Boolean) -> Unit {
    override fun invoke(item: InstalledAppItem, checked: Boolean) {
        if (checked) {
            activity.blockedSet.add(item.packageName)
        } else {
            activity.blockedSet.remove(item.packageName)
        }
        prefs.edit().putStringSet("blocked_packages", activity.blockedSet.toSet()).apply()
        activity.syncPackagesToSystemServer(activity.savedSet)
    }
}
