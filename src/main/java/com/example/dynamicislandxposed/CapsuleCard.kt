/*
 * Adds two switch rows, both on by default: capsule animations, whose handler applies each change,
 * and the black control panel, which has no handler beyond its stored key.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout

internal class CapsuleCard(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.apply {
            addView(activity.settingRow("✨", "胶囊动画", null, activity.sw("capsule_animations_enabled", true, CapsuleAnimationsToggle(activity)), null))
            addView(activity.divider())
            addView(activity.settingRow("🎛", "黑色控制面板", null, activity.sw("control_panel", true), null))
        }
    }
}
