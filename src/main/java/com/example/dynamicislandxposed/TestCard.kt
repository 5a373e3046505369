/*
 * Builds the test-and-about card from a row that shows a sample island locally, a control-panel
 * switch row, and an about row. The about row builds a version dialog on each tap.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog

// 测试 + 关于：测试胶囊 / 打开控制面板 / 关于与支持。
internal class TestCard(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(
            activity.settingRow(
                "💊", "测试气泡胶囊", null, activity.chevron(),
                {
                    // Shows a capsule with fixed demo title and text; the package comes from
                    // IslandPrefs.samplePackage and the last argument is false.
                    activity.showLocalIsland(
                        activity, "微信 · 张三", "晚上一起吃饭吗？",
                        IslandPrefs.samplePackage(activity), false
                    )
                }
            )
        )
        card.addView(activity.divider())
        card.addView(
            activity.settingRow(
                "🎛", "打开控制面板", null,
                activity.sw("control_panel", true), null
            )
        )
        card.addView(activity.divider())
        card.addView(
            activity.settingRow(
                "ℹ", "关于与支持", null, activity.chevron(),
                {
                    val dialog = AlertDialog.Builder(activity)
                        .setTitle("气泡胶囊")
                        .setMessage(
                            "版本 " + activity.versionNameOf() +
                            "\n\n只读监听系统通知与 MediaSession，把消息收纳成「花 → 应用胶囊 → 联系人胶囊」，播放胶囊独立置顶。从不调用 " +
                            "cancelNotification，也不改动系统通知栏。"
                        )
                        .setPositiveButton("知道了", null)
                        .create()
                    // As with the root self-check dialog, round is applied to the created dialog
                    // before show().
                    Ui.round(dialog)
                    dialog.show()
                }
            )
        )
    }
}
