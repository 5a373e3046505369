/*
 * Adds or removes an app's package name in the activity's saved set, saves a copy of that set
 * under activity.keyPackages, then sends the same set to the system server sync.
 */
package com.example.dynamicislandxposed

import android.content.SharedPreferences

internal class SavedPackageToggle(
    private val activity: MainActivity,
    private val prefs: SharedPreferences
) : (InstalledAppItem, Boolean) -> Unit {
    override fun invoke(item: InstalledAppItem, checked: Boolean) {
        if (checked) {
            activity.savedSet.add(item.packageName)
        } else {
            activity.savedSet.remove(item.packageName)
        }
        prefs.edit().putStringSet(activity.keyPackages, activity.savedSet.toSet()).apply()
        activity.syncPackagesToSystemServer(activity.savedSet)
    }
}
