/*
 * Applies the new value to CapsuleSwipe at once, then pushes a freshly loaded IslandPrefs config
 * through IslandBridge.
 */
package com.example.dynamicislandxposed

internal class CapsuleAnimationsToggle(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        CapsuleSwipe.setAnimationsEnabled(value)
        IslandBridge.updateConfig(activity, IslandPrefs.load(activity))
    }
}
