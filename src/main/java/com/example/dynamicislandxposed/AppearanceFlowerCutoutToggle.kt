/*
 * Ignores the new value and pushes a freshly loaded IslandPrefs config through IslandBridge.
 */
package com.example.dynamicislandxposed

internal class AppearanceFlowerCutoutToggle(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        IslandBridge.updateConfig(activity, IslandPrefs.load(activity))
    }
}
