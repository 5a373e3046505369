/*
 * Sends commands and state between this module's app and the SystemUI side as broadcasts, and in
 * two cases as a content-provider call or a service start. Each public method builds an Intent
 * under one of the action strings below, fills it with extras named by the EXTRA_ keys, and sends
 * it. Most sends go through broadcast(), which adds the background-receiver flag and swallows any
 * send failure, so callers never see an exception. Several intents carry the same layout fields
 * from an IslandPrefs.Snapshot plus up to six inbox package names, so receivers can refresh
 * position and top groups from any one of them.
 */
package com.example.dynamicislandxposed

import android.app.BroadcastOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock

object IslandBridge {
    /**
     * Resolved from the build configuration, so the sender and the receivers inside this app
     * always agree on the package, whatever its build variant.
     */
    val MODULE_PACKAGE = BuildConfig.APPLICATION_ID
    // 签名级权限：只有本应用能向宿主（SystemUI / system_server）里的接收器发指令
    val PERMISSION = "$MODULE_PACKAGE.permission.BRIDGE"
    /**
     * The action strings are the only contract with the receivers. Renaming one breaks delivery
     * silently, because sends are fire-and-forget and failures are swallowed.
     */
    const val ACTION_PREVIEW = "com.example.dynamicislandxposed.PREVIEW"
    const val ACTION_PING = "com.example.dynamicislandxposed.PING_HOST"
    const val ACTION_HOST_ACK = "com.example.dynamicislandxposed.HOST_ACK"
    const val ACTION_REQUEST_CONFIG = "com.example.dynamicislandxposed.REQUEST_CONFIG"
    const val ACTION_HIDE = "com.example.dynamicislandxposed.HIDE_ISLAND"
    const val ACTION_REMOVE_MESSAGE = "com.example.dynamicislandxposed.REMOVE_MESSAGE"
    const val ACTION_SHOW_TO_HOST = "com.example.dynamicislandxposed.SHOW_TO_HOST"
    const val ACTION_HOST_MODE = "com.example.dynamicislandxposed.HOST_MODE"
    const val ACTION_HIDE_PREVIEW = "com.example.dynamicislandxposed.HIDE_PREVIEW"
    const val ACTION_HOST_FLOWER = "com.example.dynamicislandxposed.HOST_FLOWER"
    const val ACTION_HOST_FLOWER_STATE = "com.example.dynamicislandxposed.HOST_FLOWER_STATE"
    const val ACTION_PONG = "com.example.dynamicislandxposed.PONG_HOST"
    const val ACTION_MEDIA_LAYOUT = "com.example.dynamicislandxposed.MEDIA_LAYOUT"
    const val ACTION_CALL_SPEAKER = "com.example.dynamicislandxposed.CALL_SPEAKER"
    const val ACTION_CLEAR_INBOX = "com.example.dynamicislandxposed.CLEAR_INBOX"
    const val ACTION_CAPSULE_TIMER = "com.example.dynamicislandxposed.CAPSULE_TIMER"
    const val ACTION_MINI_JUMP = "com.example.dynamicislandxposed.MINI_JUMP"
    const val ACTION_MINI_JUMP_ACK = "com.example.dynamicislandxposed.MINI_JUMP_ACK"
    const val ACTION_SHOW_FLOWER = "com.example.dynamicislandxposed.SHOW_FLOWER"
    const val ACTION_OPEN_INBOX = "com.example.dynamicislandxposed.OPEN_INBOX"
    const val ACTION_OPEN_PANEL = "com.example.dynamicislandxposed.OPEN_PANEL"
    /**
     * These event codes travel in EXTRA_CAPSULE_EVENT for broadcasts and under the "event" key for
     * the provider call.
     */
    const val CAPSULE_EVENT_SHOW = 1
    const val CAPSULE_EVENT_DOWN = 2
    const val CAPSULE_EVENT_UP = 3
    const val CAPSULE_EVENT_COLLAPSE = 4
    const val ACTION_STACK_PROBE = "com.example.dynamicislandxposed.STACK_PROBE"
    const val ACTION_UPDATE_PACKAGES = "com.example.dynamicislandxposed.UPDATE_PACKAGES"
    const val ACTION_CONFIG = "com.example.dynamicislandxposed.CONFIG"
    /**
     * Extra keys are shared by several actions. For example, EXTRA_PKG is read for previews, host
     * shows, message removal and mini jumps.
     */
    const val EXTRA_MEDIA_EXPANDED = "extra_media_expanded"
    const val EXTRA_MEDIA_DOCKED = "extra_media_docked"
    const val EXTRA_MEDIA_LIVE = "extra_media_live"
    const val EXTRA_REASON = "extra_reason"
    const val EXTRA_CAPSULE_EVENT = "extra_capsule_event"
    const val EXTRA_CAPSULE_DURATION = "extra_capsule_duration"
    const val EXTRA_CAPSULE_DEADLINE = "extra_capsule_deadline"
    const val EXTRA_STARTED = "extra_started"
    const val EXTRA_SPEAKER_ON = "extra_speaker_on"
    const val EXTRA_FLOWER_TAP_AT = "extra_flower_tap_at"
    const val EXTRA_FLOWER_COLLAPSE_MS = "extra_flower_collapse_ms"

    const val EXTRA_STACK_PROBE = "extra_stack_probe"
    const val EXTRA_STACK_PROBE_BEST = "extra_stack_probe_best"
    const val EXTRA_HOST_ENABLED = "extra_host_enabled"
    const val EXTRA_HOST_READY = "extra_host_ready"
    const val EXTRA_HOST_DIAG = "extra_host_diag"
    const val EXTRA_HOST_FLOWER = "extra_host_flower"
    const val EXTRA_HOST_WINDOWS = "extra_host_windows"
    const val EXTRA_Y_DP = "extra_y_dp"
    const val EXTRA_X_DP = "extra_x_dp"
    const val EXTRA_WIDTH_PERCENT = "extra_width_percent"
    const val EXTRA_DOCK_DP = "extra_dock_dp"
    const val EXTRA_DOCK_X_DP = "extra_dock_x_dp"
    const val EXTRA_DOCK_Y_DP = "extra_dock_y_dp"
    const val EXTRA_HIDE_CUTOUT = "extra_hide_cutout"
    const val EXTRA_TITLE = "extra_title"
    const val EXTRA_TEXT = "extra_text"
    const val EXTRA_PKG = "extra_pkg"
    const val EXTRA_BADGE = "extra_badge"
    const val EXTRA_PENDING_INTENT = "extra_pending_intent"
    const val EXTRA_PREVIEW = "extra_preview"
    const val EXTRA_PACKAGE_LIST = "extra_package_list"
    const val EXTRA_BLOCKED_LIST = "extra_blocked_list"
    const val EXTRA_HANDLE_ONGOING = "extra_handle_ongoing"
    const val EXTRA_FLOWER_CUTOUT = "extra_flower_cutout"
    const val EXTRA_ANIMATIONS_ENABLED = "extra_animations_enabled"
    const val EXTRA_WINDOW_TYPE = "extra_window_type"
    const val EXTRA_FORCE_CAPTURE = "extra_force_capture"
    const val EXTRA_TOP_PKGS = "top_pkgs"

    /**
     * Delivers a capsule timer event either to SystemUI or to this app. For this app, the content
     * provider is tried first, and the broadcast is only a fallback.
     */
    fun capsuleTimer(
        context: Context,
        event: Int,
        duration: Long,
        toSystemUi: Boolean,
        deadline: Long = 0L,
    ) {
        // A non-positive deadline means "derive one": with deadline 0, uptime 10_000 and duration
        // 5_000, the deadline becomes 15_000 in the uptime clock.
        val safeDeadline = deadline.takeIf { it > 0L } ?: (SystemClock.uptimeMillis() + duration)
        // 非 SystemUI 目标时先走 provider，成功即返回；否则改发广播。
        if (!toSystemUi) {
            // The provider reads plain keys ("event", "duration", "deadline"), not the
            // EXTRA_CAPSULE_* keys used by the broadcast, so both sides must be changed together.
            val extras = Bundle().apply {
                putInt("event", event)
                putLong("duration", duration)
                putLong("deadline", safeDeadline)
            }
            // Both a thrown exception and a null Bundle from the provider end up as null here.
            // Either case falls through to the broadcast below.
            val ok = runCatching {
                context.contentResolver.call(
                    CapsuleClockProvider.URI, "event", null, extras,
                )
            }.getOrNull()
            if (ok != null) return
        }
        // When toSystemUi is false, this path is reached only after the provider call gave nothing
        // back.
        val target = if (toSystemUi) "com.android.systemui" else MODULE_PACKAGE
        val intent = Intent(ACTION_CAPSULE_TIMER).apply {
            // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
            addFlags(0x01000000)
            setPackage(target)
            putExtra(EXTRA_CAPSULE_EVENT, event)
            putExtra(EXTRA_CAPSULE_DURATION, duration)
            putExtra(EXTRA_CAPSULE_DEADLINE, safeDeadline)
        }
        // Unlike the helper broadcast(), this builds its own flagged intent but also ignores any
        // send failure.
        runCatching { context.sendBroadcast(intent) }
    }

    /**
     * Addressed to this app only, through setPackage.
     */
    fun clearInbox(context: Context) {
        val intent = Intent(ACTION_CLEAR_INBOX).apply { setPackage(MODULE_PACKAGE) }
        broadcast(context, intent)
    }

    /**
     * Asks SystemUI to act on pkg. The PendingIntent is attached only when present, so the
     * receiver sees the key as absent rather than null.
     */
    fun miniJump(context: Context, pkg: String, pendingIntent: PendingIntent?) {
        val intent = Intent(ACTION_MINI_JUMP).apply {
            // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
            addFlags(0x01000000)
            setPackage("com.android.systemui")
            putExtra(EXTRA_PKG, pkg)
            if (pendingIntent != null) putExtra(EXTRA_PENDING_INTENT, pendingIntent)
        }
        runCatching {
            // SDK 34+：发送方共享身份，系统才回填 UID/包名，SystemUI 侧据此校验
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) context.sendBroadcast(
                intent, null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle()
            ) else context.sendBroadcast(intent)
        }.onFailure {
            // The only send in this object whose failure is recorded rather than dropped. The
            // exception class and message go to IslandTapDiag.
            IslandTapDiag.record(context, "小窗广播发送失败：${it.javaClass.simpleName}:${it.message}")
        }
    }

    /**
     * No target package is set, so any receiver registered for this action gets the speaker flag.
     */
    fun callSpeaker(context: Context, speakerOn: Boolean) {
        val intent = Intent(ACTION_CALL_SPEAKER).apply {
            putExtra(EXTRA_SPEAKER_ON, speakerOn)
        }
        broadcast(context, intent)
    }

    fun mediaLayout(context: Context, expanded: Boolean) {
        val intent = Intent(ACTION_MEDIA_LAYOUT).apply {
            putExtra(EXTRA_MEDIA_EXPANDED, expanded)
        }
        broadcast(context, intent)
    }

    /**
     * Carries the text plus the full layout snapshot. Unlike showToHost, it has no package
     * restriction and no PendingIntent.
     */
    fun preview(
        context: Context,
        title: String,
        text: String,
        pkg: String,
        snapshot: IslandPrefs.Snapshot,
    ) {
        val intent = Intent(ACTION_PREVIEW).apply {
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_TEXT, text)
            putExtra(EXTRA_PKG, pkg)
            putExtra(EXTRA_Y_DP, snapshot.yDp)
            putExtra(EXTRA_X_DP, snapshot.xDp)
            putExtra(EXTRA_WIDTH_PERCENT, snapshot.widthPercent)
            putExtra(EXTRA_DOCK_DP, snapshot.dockDp)
            putExtra(EXTRA_DOCK_X_DP, snapshot.dockXDp)
            putExtra(EXTRA_DOCK_Y_DP, snapshot.dockYDp)
            putExtra(EXTRA_FLOWER_CUTOUT, snapshot.flowerInCutout)
            putExtra(EXTRA_ANIMATIONS_ENABLED, snapshot.animationsEnabled)
            // The first six inbox groups in the order IslandInbox.groups() returns them. There are
            // fewer when the inbox holds fewer groups, and an empty array when it is empty.
            putExtra(EXTRA_TOP_PKGS, IslandInbox.groups().take(6).map { it.pkg }.toTypedArray())
        }
        broadcast(context, intent)
    }

    /**
     * Bare action with no extras. The receiver needs nothing but the action.
     */
    fun hidePreview(context: Context) {
        broadcast(context, Intent(ACTION_HIDE_PREVIEW))
    }

    /**
     * Like preview, but restricted to SystemUI. It adds the tap PendingIntent and the previewMode
     * flag.
     */
    fun showToHost(
        context: Context,
        title: String,
        text: String,
        pkg: String,
        pendingIntent: PendingIntent?,
        previewMode: Boolean,
        snapshot: IslandPrefs.Snapshot,
    ) {
        val intent = Intent(ACTION_SHOW_TO_HOST).apply {
            // 通知内容只交给 SystemUI
            setPackage("com.android.systemui")
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_TEXT, text)
            putExtra(EXTRA_PKG, pkg)
            // pendingIntent may be null. The extra is still written, so the receiver finds the key
            // with a null value.
            putExtra(EXTRA_PENDING_INTENT, pendingIntent)
            putExtra(EXTRA_PREVIEW, previewMode)
            putExtra(EXTRA_Y_DP, snapshot.yDp)
            putExtra(EXTRA_X_DP, snapshot.xDp)
            putExtra(EXTRA_WIDTH_PERCENT, snapshot.widthPercent)
            putExtra(EXTRA_DOCK_DP, snapshot.dockDp)
            putExtra(EXTRA_DOCK_X_DP, snapshot.dockXDp)
            putExtra(EXTRA_DOCK_Y_DP, snapshot.dockYDp)
            putExtra(EXTRA_FLOWER_CUTOUT, snapshot.flowerInCutout)
            putExtra(EXTRA_ANIMATIONS_ENABLED, snapshot.animationsEnabled)
            putExtra(EXTRA_TOP_PKGS, IslandInbox.groups().take(6).map { it.pkg }.toTypedArray())
        }
        broadcast(context, intent)
    }

    /**
     * text may be null, and the null is written as the extra value. Matching by package alone, or
     * by package and text, is left to the SystemUI receiver.
     */
    fun removeMessage(context: Context, pkg: String, text: String?) {
        val intent = Intent(ACTION_REMOVE_MESSAGE).apply {
            setPackage("com.android.systemui")
            putExtra(EXTRA_PKG, pkg)
            putExtra(EXTRA_TEXT, text)
        }
        broadcast(context, intent)
    }

    /**
     * Same bare pattern as hidePreview, but under the hide action.
     */
    fun hide(context: Context) {
        broadcast(context, Intent(ACTION_HIDE))
    }

    /**
     * Both defaults are evaluated at each call, so the live window count is read when the ack is
     * sent.
     */
    fun hostAck(
        context: Context,
        windowCount: Int = IslandView.liveWindowCount(),
        windowType: Int = 0,
    ) {
        val intent = Intent(ACTION_HOST_ACK).apply {
            putExtra(EXTRA_HOST_WINDOWS, windowCount)
            // A window type of 0 is treated as "not known" and left out, so receivers must handle
            // a missing EXTRA_WINDOW_TYPE.
            if (windowType != 0) {
                putExtra(EXTRA_WINDOW_TYPE, windowType)
            }
        }
        broadcast(context, intent)
    }

    /**
     * EXTRA_FORCE_CAPTURE is present only when true. A missing key is the normal ping.
     */
    fun pingHost(context: Context, forceCapture: Boolean = false) {
        val intent = Intent(ACTION_PING).apply {
            if (forceCapture) {
                putExtra(EXTRA_FORCE_CAPTURE, true)
            }
        }
        broadcast(context, intent)
    }

    /**
     * Reply to a ping. The window count is read live from IslandView, and the type and ready state
     * are always included.
     */
    fun pongHost(context: Context, windowType: Int, ready: Boolean, diagMessage: String? = null) {
        val intent = Intent(ACTION_PONG).apply {
            putExtra(EXTRA_HOST_WINDOWS, IslandView.liveWindowCount())
            putExtra(EXTRA_WINDOW_TYPE, windowType)
            putExtra(EXTRA_HOST_READY, ready)
            // A null, empty or whitespace-only message is dropped, so receivers see the key only
            // when it holds text.
            if (!diagMessage.isNullOrBlank()) {
                putExtra(EXTRA_HOST_DIAG, diagMessage)
            }
        }
        broadcast(context, intent)
    }

    /**
     * Sends both switches together. Receivers get the host-enabled and hide-cutout state in one
     * intent.
     */
    fun hostMode(context: Context, enabled: Boolean, hideCutout: Boolean) {
        val intent = Intent(ACTION_HOST_MODE).apply {
            putExtra(EXTRA_HOST_ENABLED, enabled)
            putExtra(EXTRA_HIDE_CUTOUT, hideCutout)
        }
        broadcast(context, intent)
    }

    /**
     * The media flags default to DockBus values read at call time. Only the badge is always
     * supplied by the caller.
     */
    fun hostFlower(
        context: Context,
        badge: Int,
        mediaDocked: Boolean = DockBus.mediaDocked,
        musicLive: Boolean = DockBus.musicLive,
    ) {
        // A config broadcast is sent first, so SystemUI also gets flowerInCutout and
        // animationsEnabled, which the flower intent below leaves out. A failure here does not
        // stop the flower send.
        runCatching { updateConfig(context, IslandPrefs.load(context)) }
        val intent = Intent(ACTION_HOST_FLOWER).apply {
            // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
            addFlags(0x01000000)
            setPackage("com.android.systemui")
            putExtra(EXTRA_BADGE, badge)
            putExtra(EXTRA_MEDIA_DOCKED, mediaDocked)
            putExtra(EXTRA_MEDIA_LIVE, musicLive)
            // Prefs are loaded a second time here. A change between the two loads would make the
            // config and flower intents differ.
            val snapshot = IslandPrefs.load(context)
            putExtra(EXTRA_Y_DP, snapshot.yDp)
            putExtra(EXTRA_X_DP, snapshot.xDp)
            putExtra(EXTRA_WIDTH_PERCENT, snapshot.widthPercent)
            putExtra(EXTRA_DOCK_DP, snapshot.dockDp)
            putExtra(EXTRA_DOCK_X_DP, snapshot.dockXDp)
            putExtra(EXTRA_DOCK_Y_DP, snapshot.dockYDp)
            putExtra(EXTRA_TOP_PKGS, IslandInbox.groups().take(6).map { it.pkg }.toTypedArray())
        }
        runCatching { context.sendBroadcast(intent) }
    }

    /**
     * Goes the other way from hostFlower: it targets this app's package and reports whether the
     * flower is shown.
     */
    fun hostFlowerState(context: Context, showFlower: Boolean) {
        val intent = Intent(ACTION_HOST_FLOWER_STATE).apply {
            // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
            addFlags(0x01000000)
            setPackage(MODULE_PACKAGE)
            putExtra(EXTRA_HOST_FLOWER, showFlower)
        }
        runCatching { context.sendBroadcast(intent) }
    }

    /**
     * Addressed to this app. It asks its receiver to send the current config back out.
     */
    fun requestConfig(context: Context) {
        val intent = Intent(ACTION_REQUEST_CONFIG).apply { setPackage(MODULE_PACKAGE) }
        broadcast(context, intent)
    }

    /**
     * Opens the inbox over two channels: a broadcast and a direct start of IslandOverlayService.
     * Both carry the same tap time and collapse delay.
     */
    fun openInbox(context: Context, tapAt: Long = SystemClock.uptimeMillis(), collapseMs: Long = 3000L) {
        // With tapAt 10_000 and the default collapseMs 3000, the session gets 13_000 and 11_500.
        // The session starts before either send is attempted.
        CapsuleCountdown.beginSession(
            tapAt + collapseMs,
            1500L + tapAt,
        )
        // 广播之外再 startService(OPEN_INBOX)，两条通道同时送达。
        val intent = Intent(ACTION_OPEN_INBOX).apply {
            // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
            addFlags(0x01000000)
            setPackage(MODULE_PACKAGE)
            putExtra(EXTRA_FLOWER_TAP_AT, tapAt)
            putExtra(EXTRA_FLOWER_COLLAPSE_MS, collapseMs)
        }
        runCatching { context.sendBroadcast(intent) }
        // Kept in its own runCatching, so a refused service start does not undo the broadcast
        // already sent, and a failed broadcast does not skip this start.
        runCatching {
            context.startService(
                Intent().apply {
                    setClassName(MODULE_PACKAGE, "com.example.dynamicislandxposed.IslandOverlayService")
                    action = ACTION_OPEN_INBOX
                    putExtra(EXTRA_FLOWER_TAP_AT, tapAt)
                    putExtra(EXTRA_FLOWER_COLLAPSE_MS, collapseMs)
                },
            )
        }
    }

    /**
     * No package and no extras. Any receiver registered for this action is reached.
     */
    fun openPanel(context: Context) {
        val intent = Intent(ACTION_OPEN_PANEL).apply {
            // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
            addFlags(0x01000000)
        }
        runCatching { context.sendBroadcast(intent) }
    }

    /**
     * Sends probe text to this app. The best flag is always written, false by default.
     */
    fun stackProbe(context: Context, text: String, best: Boolean = false) {
        val intent = Intent(ACTION_STACK_PROBE).apply {
            setPackage(MODULE_PACKAGE)
            putExtra(EXTRA_STACK_PROBE, text)
            putExtra(EXTRA_STACK_PROBE_BEST, best)
        }
        broadcast(context, intent)
    }

    /**
     * Both sets are copied into ArrayLists in their iteration order. An empty blocked set still
     * produces an empty list extra rather than a missing key.
     */
    fun updatePackages(
        context: Context,
        packages: Set<String>,
        handleOngoing: Boolean,
        blocked: Set<String> = emptySet(),
    ) {
        val intent = Intent(ACTION_UPDATE_PACKAGES).apply {
            // The receiver reads these with getStringArrayListExtra, which matches the ArrayList
            // type used here.
            putStringArrayListExtra(EXTRA_PACKAGE_LIST, ArrayList(packages))
            putStringArrayListExtra(EXTRA_BLOCKED_LIST, ArrayList(blocked))
            putExtra(EXTRA_HANDLE_ONGOING, handleOngoing)
        }
        broadcast(context, intent)
    }

    /**
     * Carries the same layout and top-package fields as preview, but no message text. It is also
     * called by hostFlower before each flower update.
     */
    fun updateConfig(context: Context, snapshot: IslandPrefs.Snapshot) {
        val intent = Intent(ACTION_CONFIG).apply {
            putExtra(EXTRA_Y_DP, snapshot.yDp)
            putExtra(EXTRA_X_DP, snapshot.xDp)
            putExtra(EXTRA_WIDTH_PERCENT, snapshot.widthPercent)
            putExtra(EXTRA_DOCK_DP, snapshot.dockDp)
            putExtra(EXTRA_DOCK_X_DP, snapshot.dockXDp)
            putExtra(EXTRA_DOCK_Y_DP, snapshot.dockYDp)
            putExtra(EXTRA_FLOWER_CUTOUT, snapshot.flowerInCutout)
            putExtra(EXTRA_ANIMATIONS_ENABLED, snapshot.animationsEnabled)
            putExtra(EXTRA_TOP_PKGS, IslandInbox.groups().take(6).map { it.pkg }.toTypedArray())
        }
        broadcast(context, intent)
    }

    /**
     * Shared send path for most methods. It changes the caller's intent by adding the flag, then
     * sends with no permission argument.
     */
    private fun broadcast(context: Context, intent: Intent) {
        // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
        intent.addFlags(0x01000000)
        // Any exception from sendBroadcast is caught and discarded, so a failed send returns just
        // like a successful one.
        runCatching { context.sendBroadcast(intent) }
    }
}
