/*
 * Builds the restart card from two rows that open MainActivity confirmation prompts and a root
 * self-check row. The self-check runs RootShell.selfCheck on a new thread and formats the exit
 * code and output. It then moves back to the UI thread to show the result in a rounded
 * AlertDialog.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog

// 重启：重启作用域 / 重启 Zygote / root 自检。
internal class RestartCard(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(
            activity.settingRow(
                "🔁", "重启作用域", null, activity.chevron(),
                { activity.confirmRestartScope() }
            )
        )
        card.addView(activity.divider())
        card.addView(
            activity.settingRow(
                "♻", "重启 Zygote", null, activity.chevron(),
                { activity.confirmRestartZygote() }
            )
        )
        card.addView(activity.divider())
        // root 自检：在子线程执行，结果回主线程弹窗展示。
        card.addView(
            activity.settingRow(
                "🔍", "root 自检", null, activity.chevron(),
                {
                    // A plain Thread keeps the blocking shell call off the UI thread.
                    Thread {
                        val r = RootShell.selfCheck()
                        val msg = "退出码：" + r.exitCode + "\n\n" +
                            (if (r.output.isNullOrBlank()) "（没有输出）" else r.output)
                        // The dialog is created and shown on the UI thread, so the worker hands
                        // the finished message over here.
                        activity.runOnUiThread {
                            val d = AlertDialog.Builder(activity)
                                .setTitle("root 自检")
                                .setMessage(msg)
                                .setPositiveButton("知道了", null)
                                .create()
                            // Ui.round is applied after create() and before show().
                            Ui.round(d)
                            d.show()
                        }
                    }.start()
                }
            )
        )
    }
}
