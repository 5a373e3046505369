/*
 * Adds two action rows to the apps card, split by a divider: one calls selectAllApps(true) through
 * AppsSelectAll, the other selectAllApps(false) through AppsRestoreDefault.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout

internal class AppsCard(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.apply {
            addView(activity.settingRow("✅", "全部接管", null, activity.chevron(), AppsSelectAll(activity)))
            addView(activity.divider())
            addView(activity.settingRow("🧹", "还原成只接管微信", null, activity.chevron(), AppsRestoreDefault(activity)))
        }
    }
}
