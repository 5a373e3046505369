/*
 * Opens IslandPositionActivity with the "section" extra set to "flower"; the capsule row opens the
 * same screen with "capsule".
 */
package com.example.dynamicislandxposed

import android.content.Intent

internal class AppearanceOpenFlowerPosition(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, IslandPositionActivity::class.java).putExtra("section", "flower"))
    }
}
