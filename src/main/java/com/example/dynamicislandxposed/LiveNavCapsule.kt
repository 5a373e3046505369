/*
 * Turns navigation guidance into one ongoing notification. The guidance arrives either as an
 * AmapLinkNav.Guide through sync or as two text lines through syncLines, and the notification's
 * extras carry a live-capsule bundle with RemoteViews, colours, icons and a click intent. Both
 * entry points build a signature string and hand it to post, which skips the call when the
 * signature matches the last successful post and otherwise notifies under a fixed ID. State lives
 * in object fields (posted, lastSig, lastUpdateAt, appCtx) that are shared with a watchdog running
 * every 5 seconds on the main looper. The watchdog, clear and empty input all cancel the
 * notification, and on HarmonyOS both entry points do nothing.
 */
package com.example.dynamicislandxposed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Posts Amap navigation guidance as a Flyme live notification capsule. */
object LiveNavCapsule {
    private const val TAG = "DynamicIsland"
    private const val CHANNEL_ID = "island_nav_live"
    private const val NOTIFICATION_ID = 4103
    private const val DELEGATE_PKG = "com.autonavi.minimap"

    /**
     * Signature of the last accepted post; posted turns true only after a notify that did not
     * throw.
     */
    private var lastSig = ""
    private var posted = false
    private var appCtx: Context? = null
    private var lastUpdateAt = 0L
    private val handler = Handler(Looper.getMainLooper())

    private const val SILENCE_MS = 60_000L
    /**
     * Runs only while something is posted and uses the application context saved by the last
     * successful post.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            val ctx = appCtx ?: return
            if (!posted) return
            val now = android.os.SystemClock.elapsedRealtime()
            when {
                !IslandPrefs.navIslandEnabled(ctx) -> {
                    clear(ctx)
                    Log.d(TAG, "live nav cleared: 开关已关")
                }
                // lastUpdateAt is refreshed only by a successful post, so a capsule whose
                // signature stays unchanged also counts as silent. For example, a last update at
                // 100000 ms and now at 160001 ms gives 60001, which is over the limit, so the
                // capsule is cleared.
                lastUpdateAt > 0L && now - lastUpdateAt > SILENCE_MS -> {
                    clear(ctx)
                    Log.d(TAG, "live nav cleared: 60s 无数据更新")
                }
            }
            // clear sets posted to false, so a clear stops the loop here instead of rescheduling
            // it.
            if (posted) handler.postDelayed(this, 5_000L)
        }
    }

    private var cachedAppIcon: Icon? = null
    /**
     * Only a successful lookup is cached, so the call is retried each time until the package
     * manager yields an icon; after that the cached icon is returned directly.
     */
    private fun appIconOf(ctx: Context, pkg: String): Icon? {
        cachedAppIcon?.let { return it }
        val icon = runCatching {
            val info = ctx.packageManager.getApplicationInfo(pkg, 0)
            Icon.createWithResource(info.packageName, info.icon)
        }.getOrNull()
        if (icon != null) cachedAppIcon = icon
        return icon
    }

    /**
     * Maps maneuver ids to bundled arrows, for example 3 to a right turn and 8 or 19 to a U-turn;
     * null or unlisted ids fall back to straight.
     */
    private fun arrowOf(maneuverId: Int?): Int = when (maneuverId) {
        4, 6 -> R.drawable.ic_turn_slight_left
        7 -> R.drawable.ic_turn_slight_left
        5 -> R.drawable.ic_turn_slight_right
        3 -> R.drawable.ic_turn_right
        11, 12 -> R.drawable.ic_turn_slight_right
        2 -> R.drawable.ic_turn_left
        8, 19 -> R.drawable.ic_turn_uturn
        else -> R.drawable.ic_turn_straight
    }

    /**
     * The first matching branch wins, so "前方右转进入环岛" gives a right turn because 右转 is checked
     * before 环岛.
     */
    private fun arrowOfText(line: String): Int = when {
        line.contains("左前方") -> R.drawable.ic_turn_slight_left
        line.contains("右前方") -> R.drawable.ic_turn_slight_right
        line.contains("左转") || line.contains("向左") -> R.drawable.ic_turn_left
        line.contains("右转") || line.contains("向右") -> R.drawable.ic_turn_right
        line.contains("掉头") -> R.drawable.ic_turn_uturn
        line.contains("环岛") -> R.drawable.ic_turn_slight_right
        else -> R.drawable.ic_turn_straight
    }

    /**
     * A fresh ARGB_8888 bitmap starts fully transparent, so this icon shows nothing.
     */
    private fun blankIcon(): Icon =
        Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returning once the channel exists means later edits to these settings only take effect
        // where the channel has not been created yet.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        NotificationChannel(CHANNEL_ID, "导航实况通知", NotificationManager.IMPORTANCE_LOW).apply {
            description = "把高德导航的转向与剩余信息交给 Flyme 实况通知画成胶囊"
            setShowBadge(false)
            setSound(null, null)
            nm.createNotificationChannel(this)
        }
    }

    private fun openAmap(ctx: Context): PendingIntent {
        // getLaunchIntentForPackage gives null when the package has no launcher entry, and the
        // intent then falls back to this app's MainActivity.
        val launch = runCatching { ctx.packageManager.getLaunchIntentForPackage(DELEGATE_PKG) }.getOrNull()
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?: Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A fixed request code with FLAG_UPDATE_CURRENT makes each post replace the same
        // PendingIntent rather than add another.
        return PendingIntent.getActivity(
            ctx, 11, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Example: 12345 m and 1500 s give "12.3km · 25分 · HH:mm 到". The minutes are rounded up
     * through (sec + 59) / 60, the arrival time is wall-clock now plus the remaining time, and
     * when no parts exist the text falls back to nextRoad and then to a fixed label.
     */
    private fun overlaySubOf(g: AmapLinkNav.Guide): String {
        val parts = ArrayList<String>(3)
        g.remainMeters?.let { m ->
            parts += if (m >= 1000) String.format(Locale.US, "%.1fkm", m / 1000f) else "${m}m"
        }
        g.remainSec?.let { if (it > 0) parts += "${(it + 59) / 60}分" }
        g.remainSec?.takeIf { it > 0 }?.let { sec ->
            parts += SimpleDateFormat("HH:mm", Locale.US)
                .format(Date(System.currentTimeMillis() + sec * 1000)) + " 到"
        }
        return parts.joinToString(" · ").ifEmpty { g.nextRoad.ifEmpty { "高德地图 · 导航中" } }
    }

    private fun post(
        ctx: Context,
        sig: String,
        arrowRes: Int,
        content1Line: String,
        content2Line: String,
        overlayIcon: Icon? = null,
    ) {
        // A repeat signature neither reposts nor refreshes lastUpdateAt.
        if (sig == lastSig && posted) return
        lastSig = sig

        // A channel failure is swallowed here; any resulting notify error is caught and logged
        // below.
        runCatching { ensureChannel(ctx) }

        // The compact capsule view and the expanded view below set the icon the same way, each
        // with its own view ids.
        val capContent = RemoteViews(ctx.packageName, R.layout.live_nav_capsule).apply {
            // Prefer the probed icon; fall back to the bundled arrow if it cannot be set.
            if (overlayIcon != null) {
                runCatching { setImageViewIcon(R.id.nav_turn, overlayIcon) }
                    .onFailure { setImageViewResource(R.id.nav_turn, arrowRes) }
            } else {
                setImageViewResource(R.id.nav_turn, arrowRes)
            }
            setTextViewText(R.id.nav_main, content1Line)
            setTextViewText(R.id.nav_sub, content2Line)
        }

        val bigView = RemoteViews(ctx.packageName, R.layout.live_nav_notify).apply {
            if (overlayIcon != null) {
                runCatching { setImageViewIcon(R.id.notify_turn, overlayIcon) }
                    .onFailure { setImageViewResource(R.id.notify_turn, arrowRes) }
            } else {
                setImageViewResource(R.id.notify_turn, arrowRes)
            }
            setTextViewText(R.id.notify_main, content1Line)
            setTextViewText(R.id.notify_sub, content2Line)
        }

        val contentIntent = openAmap(ctx)
        // These keys are passed as extras for the live-notification renderer. The content overlay
        // falls back to a fixed label when blank, and the icon overlay falls back to the bundled
        // arrow.
        val liveManagerExtra = Bundle().apply {
            putBoolean("is_live", true)
            putInt("notification.live.operation", 1)
            putInt("notification.live.type", 1)
            putBoolean("notification.live.pinned", true)
            putString("notification.live.titleOverlay", content1Line)
            putString(
                "notification.live.contentOverlay",
                content2Line.ifBlank { "高德地图 · 导航中" },
            )
            putParcelable(
                "notification.live.iconOverlay",
                overlayIcon ?: Icon.createWithResource(ctx, arrowRes),
            )
            putParcelable("notification.live.capsule.click_launch_pending_intent", contentIntent)
            putBoolean("notification.live.feature.progressHide", true)
            putString("notification.live.app.pkg.delegated", DELEGATE_PKG)

            // The same bigView instance is placed under all three expanded-view keys.
            val capsuleExtra = Bundle().apply {
                putInt("notification.live.capsuleStatus", 1)
                putInt("notification.live.capsuleType", 1)
                putString("notification.live.capsuleContent", content1Line)
                // Amap's own app icon, or a 1px blank icon when it cannot be loaded.
                putParcelable("notification.live.capsuleIcon", appIconOf(ctx, DELEGATE_PKG) ?: blankIcon())
                putInt("notification.live.capsuleBgColor", 0xFF0A0A0C.toInt())
                putInt("notification.live.capsuleContentColor", 0xFFFFFFFF.toInt())
                putParcelable("notification.live.capsule.content.remote.view", capContent)
                putString("notification.live.capsuleTitle", "高德导航")
                putParcelable("notification.live.capsule.big.remote.view", bigView)
                putParcelable("notification.live.expand.content.remote.view", bigView)
                putParcelable("notification.live.capsule.expanded.remote.view", bigView)
            }
            putBundle("notification.live.capsule", capsuleExtra)
        }

        // The notification is ongoing and alerts only once, so reposting under the same ID updates
        // it in place without re-alerting.
        val builder = Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_blank)
            .setContentTitle(content1Line)
            .setContentText(content2Line)
            .setContentIntent(contentIntent)
            .setShowWhen(false)
            .setAutoCancel(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setStyle(Notification.DecoratedCustomViewStyle())
            .setCustomContentView(bigView)
            .setCustomBigContentView(bigView)
            .addExtras(liveManagerExtra)

        val err = runCatching {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIFICATION_ID, builder.build())
        }.exceptionOrNull()
        if (err != null) Log.d(TAG, "live nav post failed: ${err.message}")
        // A failed notify leaves posted as it was, so a capsule from an earlier post is still
        // cancelled by clear() and the watchdog; the signature is dropped so an identical call
        // tries again.
        if (err == null) posted = true else lastSig = ""
        if (err == null) {
            lastUpdateAt = android.os.SystemClock.elapsedRealtime()
            appCtx = ctx.applicationContext ?: ctx
            // Removing before posting keeps a single pending watchdog run and restarts its
            // 5-second countdown after each successful post.
            handler.removeCallbacks(watchdog)
            handler.postDelayed(watchdog, 5_000L)
        }
        Log.d(TAG, "live nav capsule ok=${err == null} content=$content1Line / $content2Line")
    }

    /**
     * With nothing posted, only the signature is reset and no cancel is issued. Otherwise all
     * state is reset and the watchdog stopped before the notification is cancelled.
     */
    fun clear(ctx: Context) {
        if (!posted) {
            lastSig = ""
            return
        }
        posted = false
        lastSig = ""
        lastUpdateAt = 0L
        handler.removeCallbacks(watchdog)
        runCatching {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(NOTIFICATION_ID)
        }
    }

    /**
     * Always false on HarmonyOS, matching the entry points that return early there.
     */
    fun isPosted(): Boolean = posted && !RomCompat.isHarmonyOS()

    internal fun sync(ctx: Context, g: AmapLinkNav.Guide?) {
        if (RomCompat.isHarmonyOS()) return
        val ctx = ctx.applicationContext ?: ctx
        // Only state 1 keeps the capsule; a null guide or any other state clears it.
        if (g == null || g.state != 1) {
            clear(ctx)
            return
        }
        val content = AmapLinkNav.lines(g)
        val sub = overlaySubOf(g)
        val overlayIcon = AmapIconProbe.iconFor(ctx, g.maneuverId)
        val arrow = arrowOf(g.maneuverId)
        // Segment metres and remaining seconds are bucketed by 10, so 341 and 347 both give 34.
        // The first line, the sub text and whether a probed icon exists are also part of the
        // signature, so a post is skipped only when all of them match.
        val sig = "L|${g.maneuverId}|${g.segmentMeters?.toLong()?.div(10) ?: -1}|${
            g.remainSec?.toLong()?.div(10) ?: -1}|${content.first}|$sub|${overlayIcon != null}"
        post(ctx, sig, arrow, content.first.toString(), sub, overlayIcon)
    }

    fun syncLines(ctx: Context, line1: String, line2: String) {
        if (RomCompat.isHarmonyOS()) return
        val ctx = ctx.applicationContext ?: ctx
        if (line1.isBlank() && line2.isBlank()) {
            clear(ctx)
            return
        }
        // The "N|" prefix keeps these signatures distinct from sync's "L|" ones. The arrow is
        // chosen from both lines joined, and no overlay icon is passed.
        post(ctx, "N|$line1|$line2", arrowOfText(line1 + line2), line1, line2)
    }
}
