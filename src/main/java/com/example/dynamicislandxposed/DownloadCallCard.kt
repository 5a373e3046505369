/*
 * Adds the download and call switch rows with a divider between them; the caller builds and owns
 * both switches, so this card only places them.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout
import android.widget.Switch

// 下载 / 通话：无副标题的开关行。
internal class DownloadCallCard(
    private val activity: MainActivity,
    private val downloadSwitch: Switch,
    private val callSwitch: Switch,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(activity.settingRow("⬇", "下载任务胶囊", null, downloadSwitch, null))
        card.addView(activity.divider())
        card.addView(activity.settingRow("📞", "通话胶囊", null, callSwitch, null))
    }
}
