/*
 * Opens IslandPositionActivity with the "section" extra set to "capsule"; the flower row opens the
 * same screen with "flower".
 */
package com.example.dynamicislandxposed

import android.content.Intent

internal class AppearanceOpenCapsulePosition(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, IslandPositionActivity::class.java).putExtra("section", "capsule"))
    }
}
