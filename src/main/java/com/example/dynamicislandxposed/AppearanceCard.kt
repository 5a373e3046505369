/*
 * Fills the appearance settings card with four rows separated by dividers. The first two open the
 * position screen for one section each, and the last two are switches backed by toggle handlers.
 * Switch rows pass null as their click action, so the switch alone carries the behavior.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout

internal class AppearanceCard(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.apply {
            addView(activity.settingRow("🌸", "胶囊盒", null, activity.chevron(), AppearanceOpenFlowerPosition(activity)))
            addView(activity.divider())
            addView(activity.settingRow("▭", "胶囊", null, activity.chevron(), AppearanceOpenCapsulePosition(activity)))
            addView(activity.divider())
            addView(activity.settingRow("🎯", "花自动贴进摄像头", null, activity.sw("flower_in_cutout", false, AppearanceFlowerCutoutToggle(activity)), null))
            addView(activity.divider())
            addView(activity.settingRow("⚫", "隐藏摄像头挖孔黑边", null, activity.sw("hide_cutout", false, AppearanceHideCutoutToggle(activity)), null))
        }
    }
}
