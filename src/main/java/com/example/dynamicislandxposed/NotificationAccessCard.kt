/*
 * Builds the permissions card from three rows: notification access with a subtitle showing whether
 * it is granted, overlay permission, and status-bar takeover around the caller's hostSwitch. Every
 * subtitle is worked out once, when the card is built, from MainActivity and RomCompat, so it
 * shows the state at that moment.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout
import android.widget.Switch

// 权限：通知使用权 / 悬浮窗权限 / 接管状态栏 开关。
internal class NotificationAccessCard(
    private val activity: MainActivity,
    private val hostSwitch: Switch,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        // 通知使用权状态：点整行打开通知使用权设置。
        card.addView(
            activity.settingRow(
                "🔔", "通知使用权",
                if (activity.isNotificationAccessGranted()) "已开启，正在监听通知"
                else "未开启，收不到任何通知",
                activity.chevron(),
                { activity.openNotificationAccess() }
            )
        )

        card.addView(activity.divider())
        // 悬浮窗权限：点整行打开悬浮窗权限设置（无开关）。
        card.addView(
            activity.settingRow(
                "🪟", "悬浮窗权限", null, activity.chevron(),
                { activity.openOverlayPermission() }
            )
        )

        card.addView(activity.divider())
        // 鸿蒙设备提示不支持；否则按开关状态显示气泡画在哪一层。
        card.addView(
            activity.settingRow(
                "🖥", "接管状态栏",
                if (RomCompat.isHarmonyOS()) "鸿蒙设备不支持，已自动关闭"
                else if (hostSwitch.isChecked) "已接管，气泡画在 SystemUI 注入层"
                else "未接管，画在应用浮动窗",
                hostSwitch, null
            )
        )
    }
}
