/*
 * Ignores the new value and resends the saved package set to syncPackagesToSystemServer.
 */
package com.example.dynamicislandxposed

internal class AppearanceHideCutoutToggle(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        activity.syncPackagesToSystemServer(activity.savedSet)
    }
}
