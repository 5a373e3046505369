/*
 * Builds the media card from three switch rows and one slider row supplied by the caller, with a
 * divider between each pair.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout

internal class MediaCard(
    private val activity: MainActivity,
    private val delayRow: Ui.SliderRow
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.apply {
            addView(activity.settingRow("🎵", "开始播放时自动弹出", null, activity.sw("media_auto_pop", true), null))
            addView(activity.divider())
            addView(activity.settingRow("👆", "上滑回缩 / 左右滑暂停", null, activity.sw("media_swipe", true), null))
            addView(activity.divider())
            // The delay slider is built outside this card and only placed here, so its range and
            // label are set by the caller.
            addView(delayRow)
            addView(activity.divider())
            addView(activity.settingRow("🧪", "接管原生媒体面板", null, activity.sw("media_host_panel", false), null))
        }
    }
}
