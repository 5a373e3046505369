/*
 * Builds the navigation card from the nav switch row, the avoid slider passed in by the caller,
 * and a status row. The status row's text is put together from AmapIconProbe and AmapLinkNav
 * diagnostics.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout
import android.widget.Switch

// 导航卡片：导航胶囊开关 + 鸿蒙限制提示 + 避让滑条 + 导航状态（转向图标、高德链路、快照）。
internal class NavCard(
    private val activity: MainActivity,
    private val navSwitch: Switch,
    private val avoidRow: Ui.SliderRow,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(
            activity.settingRow(
                "🧭", "导航胶囊（实况）",
                if (RomCompat.isHarmonyOS()) "鸿蒙设备不支持，已自动关闭" else null,
                navSwitch, null
            )
        )
        card.addView(activity.divider())
        card.addView(avoidRow)
        card.addView(activity.divider())
        // These values are read once, while the card is built, so the status text stays fixed
        // until the card is rebuilt.
        val iconDiag = AmapIconProbe.diagText(activity)
        val bound = AmapLinkNav.isBound
        val linkDiag = AmapLinkNav.diagText(activity)
        val snapshot = AmapLinkNav.snapshotText()
        val status = "转向图标：" + iconDiag + "\n高德链路：bound=" + bound + "｜" +
            linkDiag + "\n快照：" + snapshot
        // The row shows a chevron but passes no click action.
        card.addView(
            activity.settingRow("🖼", "导航状态", status, activity.chevron(), null)
        )
    }
}
