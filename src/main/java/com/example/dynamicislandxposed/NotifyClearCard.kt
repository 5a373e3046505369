/*
 * Adds two switch rows with a divider between them. Each passes sw a key string and a Boolean:
 * false for the notification-clearing row and true for the small-window row.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout

// 清除通知栏原通知 + 点消息跳应用用小窗（同一张卡片）。
internal class NotifyClearCard(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(
            activity.settingRow(
                "🧹", "清除通知栏原通知", null,
                activity.sw("clear_notif_on_dismiss", false), null
            )
        )
        card.addView(activity.divider())
        card.addView(
            activity.settingRow(
                "🪟", "点消息跳应用用小窗", null,
                activity.sw("jump_smallwindow", true), null
            )
        )
    }
}
