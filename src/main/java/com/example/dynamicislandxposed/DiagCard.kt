/*
 * Fills a card with three diagnostic rows separated by dividers, each handing its tap to
 * MainActivity. The host-detection row pings the host through IslandBridge and then rereads the
 * host state. The snapshot row pings with an extra true argument and opens the diagnostic view a
 * little later.
 */
package com.example.dynamicislandxposed

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout

// 调试诊断：通知诊断 / 检测接管 / 抓一帧顶部结构。
internal class DiagCard(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        card.addView(
            activity.settingRow(
                "🩺", "通知诊断", null, activity.chevron(),
                { activity.showNotificationDiag() }
            )
        )
        card.addView(activity.divider())
        card.addView(
            activity.settingRow(
                "📡", "检测接管", activity.describeHostState(), activity.chevron(),
                {
                    IslandBridge.pingHost(activity)
                    // The subtitle is refreshed 800 ms after the ping, not right away.
                    activity.pageContent.postDelayed({ activity.refreshHostState() }, 800L)
                }
            )
        )
        card.addView(activity.divider())
        card.addView(
            activity.settingRow(
                "📸", "抓一帧顶部结构", null, activity.chevron(),
                {
                    // ping 接管端后稍等片刻再展示诊断。
                    IslandBridge.pingHost(activity, true)
                    // The main-looper Handler runs the dialog on the UI thread 900 ms after the
                    // ping.
                    Handler(Looper.getMainLooper()).postDelayed(
                        { activity.showNotificationDiagNow() }, 900L
                    )
                }
            )
        )
    }
}
