/*
 * Stores the island overlay's settings in one private SharedPreferences file and reads and writes
 * them through key constants. load gathers position, dock and media values into a Snapshot and
 * clamps each number to a fixed range. save writes back only the six position values, clamped the
 * same way, and reset saves a Snapshot built from the default constants. Other switches are read
 * one at a time with their own defaults; some are forced off on HarmonyOS through RomCompat or
 * return a constant. hostInjected checks host window type, confirmation time and window count to
 * decide freshness, and hostFlowerVisible depends on it.
 */
package com.example.dynamicislandxposed

import android.content.Context

object IslandPrefs {
    const val PREFS_NAME = "island_prefs"

    const val DEFAULT_PACKAGE = "com.tencent.mm"

    const val KEY_PACKAGES = "allowed_packages"
    const val KEY_BLOCKED = "blocked_packages"
    const val KEY_Y_DP = "island_y_dp"
    const val KEY_X_DP = "island_x_dp"
    const val KEY_WIDTH_PERCENT = "island_width_percent"
    const val KEY_DOCK_DP = "dock_dp"
    const val KEY_DOCK_X_DP = "dock_x_dp"
    const val KEY_DOCK_Y_DP = "dock_y_dp"
    const val KEY_MEDIA_AUTO_POP = "media_auto_pop"
    const val KEY_MEDIA_COLLAPSE_S = "media_collapse_s"
    const val KEY_MEDIA_SWIPE = "media_swipe"
    const val KEY_FLOWER_CUTOUT = "flower_in_cutout"
    const val KEY_ANIMATIONS_ENABLED = "capsule_animations_enabled"
    const val KEY_CLEAR_NOTIF = "clear_notif_on_dismiss"
    const val KEY_FLYME_LIVE = "flyme_live_capsule"
    const val KEY_LIVE_AVOID_DP = "live_avoid_dp"
    const val KEY_LIVE_MEDIA = "live_media_capsule"
    const val KEY_HIDE_CUTOUT = "hide_cutout"
    const val KEY_SYSTEM_UI_HOST = "system_ui_host"
    const val KEY_MEDIA_HOST_PANEL = "media_host_panel"
    const val KEY_HOST_ACK_AT = "host_ack_at"
    const val KEY_HOST_DIAG = "host_diag"
    const val KEY_HOST_FLOWER = "host_flower_visible"
    const val KEY_HOST_WINDOWS = "host_windows"
    const val KEY_HOST_WINDOW_TYPE = "host_window_type"

    /**
     * The first three fields have no default, so callers must pass them; the rest fall back to the
     * same defaults load uses when nothing is stored.
     */
    data class Snapshot(
        val yDp: Int,
        val xDp: Int,
        val widthPercent: Int,
        val dockDp: Int = DEFAULT_DOCK_DP,
        val dockXDp: Int = DEFAULT_DOCK_X_DP,
        val dockYDp: Int = DEFAULT_DOCK_Y_DP,
        val mediaAutoPop: Boolean = true,
        val mediaCollapseMs: Long = 3_000L,
        val mediaSwipe: Boolean = true,
        val flowerInCutout: Boolean = false,
        val animationsEnabled: Boolean = true,
        val clearNotifOnDismiss: Boolean = false
    )

    const val DEFAULT_Y_DP = 8
    const val DEFAULT_X_DP = 0
    const val DEFAULT_WIDTH_PERCENT = 92
    const val DEFAULT_DOCK_DP = 26
    const val DEFAULT_DOCK_X_DP = 0
    const val DEFAULT_DOCK_Y_DP = 0

    // Live 胶囊避让原生灵动岛的 dp 余量，默认 78。
    const val DEFAULT_LIVE_AVOID_DP = 78

    /**
     * Each stored number is clamped before use, so bad values never reach callers. A stored y of
     * 500 becomes 400. A collapse delay of 0 seconds becomes 1 and then 1000 ms, while the default
     * 3 becomes 3000 ms.
     */
    fun load(context: Context): Snapshot {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return Snapshot(
            yDp = p.getInt(KEY_Y_DP, DEFAULT_Y_DP).coerceIn(-60, 400),
            xDp = p.getInt(KEY_X_DP, DEFAULT_X_DP).coerceIn(-300, 300),
            widthPercent = p.getInt(KEY_WIDTH_PERCENT, DEFAULT_WIDTH_PERCENT).coerceIn(60, 100),
            dockDp = p.getInt(KEY_DOCK_DP, DEFAULT_DOCK_DP).coerceIn(14, 72),
            dockXDp = p.getInt(KEY_DOCK_X_DP, DEFAULT_DOCK_X_DP).coerceIn(-300, 300),
            dockYDp = p.getInt(KEY_DOCK_Y_DP, DEFAULT_DOCK_Y_DP).coerceIn(-120, 300),
            // 默认开。
            mediaAutoPop = p.getBoolean(KEY_MEDIA_AUTO_POP, true),
            // 收起延时：秒数限制在 1-10，默认 3 秒，换算为毫秒。
            mediaCollapseMs = p.getInt(KEY_MEDIA_COLLAPSE_S, 3).coerceIn(1, 10) * 1_000L,
            // 媒体滑动手势，默认开。
            mediaSwipe = p.getBoolean(KEY_MEDIA_SWIPE, true),
            flowerInCutout = p.getBoolean(KEY_FLOWER_CUTOUT, false),
            animationsEnabled = p.getBoolean(KEY_ANIMATIONS_ENABLED, true),
            clearNotifOnDismiss = p.getBoolean(KEY_CLEAR_NOTIF, false)
        )
    }

    /**
     * Returns the first non-blank entry in the allowed set. It falls back to the literal package
     * when the key is missing, the set is empty or every entry is blank.
     */
    fun samplePackage(context: Context): String {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return p.getStringSet(KEY_PACKAGES, null)?.firstOrNull { it.isNotBlank() } ?: "com.tencent.mm"
    }

    /**
     * The one-element default applies only when the key is missing; a stored empty set comes back
     * empty. toSet returns a new Kotlin set, so callers never hold the set that getStringSet
     * returned.
     */
    fun allowedPackages(context: Context): Set<String> {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return p.getStringSet(KEY_PACKAGES, setOf("com.tencent.mm"))?.toSet() ?: setOf("com.tencent.mm")
    }

    /**
     * A missing key yields an empty set, so by default nothing is blocked.
     */
    fun blockedPackages(context: Context): Set<String> {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return p.getStringSet(KEY_BLOCKED, emptySet())?.toSet() ?: emptySet()
    }

    /**
     * Writes only the position and dock fields; media and flag fields in the snapshot are ignored,
     * so their stored values stay as they were. apply writes asynchronously, so a load right after
     * save sees the new values in memory.
     */
    fun save(context: Context, snapshot: Snapshot) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_Y_DP, snapshot.yDp.coerceIn(-60, 400))
            .putInt(KEY_X_DP, snapshot.xDp.coerceIn(-300, 300))
            .putInt(KEY_WIDTH_PERCENT, snapshot.widthPercent.coerceIn(60, 100))
            .putInt(KEY_DOCK_DP, snapshot.dockDp.coerceIn(14, 72))
            .putInt(KEY_DOCK_X_DP, snapshot.dockXDp.coerceIn(-300, 300))
            .putInt(KEY_DOCK_Y_DP, snapshot.dockYDp.coerceIn(-120, 300))
            .apply()
    }

    /**
     * The arguments are positional and must follow the Snapshot order y, x, width, dock, dock x,
     * dock y. The remaining fields take their Snapshot defaults but save discards them, so
     * switches are not reset.
     */
    fun reset(context: Context) =
        save(
            context,
            Snapshot(
                DEFAULT_Y_DP,
                DEFAULT_X_DP,
                DEFAULT_WIDTH_PERCENT,
                DEFAULT_DOCK_DP,
                DEFAULT_DOCK_X_DP,
                DEFAULT_DOCK_Y_DP
            )
        )

    // 下面的开关不在 Snapshot 里，独立读写，不影响 load/save；
    // reset 只重置上面这一小组位置类项。

    // 总开关，默认开。
    const val KEY_MODULE_ENABLED = "module_enabled"
    fun moduleEnabled(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_MODULE_ENABLED, true)

    fun mediaHostPanel(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_MEDIA_HOST_PANEL, false)

    // 通话胶囊，默认开。
    const val KEY_CALL_ISLAND = "call_island"
    fun callIslandEnabled(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CALL_ISLAND, true)

    // 导航胶囊——默认开，鸿蒙上始终关闭。
    const val KEY_NAV_ISLAND = "nav_island"
    /**
     * The HarmonyOS check comes first, so the stored value is never read there.
     */
    fun navIslandEnabled(context: Context) =
        if (RomCompat.isHarmonyOS()) false
        else context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_NAV_ISLAND, true)

    // 下载进度胶囊，默认开。
    const val KEY_DOWNLOAD_ISLAND = "download_island"
    fun downloadIslandEnabled(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DOWNLOAD_ISLAND, true)

    // 控制面板，默认开。
    const val KEY_CONTROL_PANEL = "control_panel"
    fun controlPanelEnabled(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CONTROL_PANEL, true)

    // 始终开启，不读取设置。
    const val KEY_HANDLE_ONGOING = "handle_ongoing"
    fun handleOngoing(context: Context) = true

    // System UI 宿主，默认关；鸿蒙上始终关闭。
    fun systemUiHost(context: Context) =
        if (RomCompat.isHarmonyOS()) false
        else context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SYSTEM_UI_HOST, false)

    // 音乐走 Live 胶囊：固定关闭，不读取 KEY_LIVE_MEDIA。
    fun liveMedia(context: Context) = false

    // 点击跳转小窗，默认开。
    const val KEY_JUMP_SMALLWINDOW = "jump_smallwindow"
    fun jumpSmallWindow(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_JUMP_SMALLWINDOW, true)

    // Flyme 灵动岛替换，默认关。
    fun flymeLive(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FLYME_LIVE, false)

    const val KEY_STACK_PROBE = "stack_probe"
    const val KEY_STACK_PROBE_BEST = "stack_probe_best"
    // 隐藏刘海区，默认开。
    fun hideCutout(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HIDE_CUTOUT, true)

    fun flowerInCutout(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FLOWER_CUTOUT, false)

    fun animationsEnabled(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ANIMATIONS_ENABLED, true)

    /**
     * Unlike the values in load, this one is returned without clamping, so any stored int reaches
     * the caller unchanged.
     */
    fun liveAvoidDp(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_LIVE_AVOID_DP, DEFAULT_LIVE_AVOID_DP)

    // 宿主是否已注入：窗口类型需大于 2000（或为 9999），且最近 10 分钟内有确认；
    // 类型 9999 直接视为已注入，其余还需至少有一个宿主窗口。
    fun hostInjected(context: Context): Boolean {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val windowType = p.getInt(KEY_HOST_WINDOW_TYPE, 0)
        // With no stored type the default 0 fails here. A type of 2000 also fails; 2001 or more
        // passes, and 9999 passes as well.
        if (windowType <= 2000 && windowType != 9999) {
            return false
        }
        val ackAt = p.getLong(KEY_HOST_ACK_AT, 0L)
        // A missing confirmation time defaults to 0, so the elapsed time is huge and the check
        // fails. Example: a confirmation 5 minutes ago is 300000 ms, within 600000, so it passes;
        // one 11 minutes ago fails.
        if (System.currentTimeMillis() - ackAt > 600_000L) {
            return false
        }
        // This shortcut comes after the time check, so type 9999 with a confirmation older than 10
        // minutes still returns false.
        if (windowType == 9999) {
            return true
        }
        // Example: type 2038, confirmed 5 minutes ago, 1 host window gives true; the same with 0
        // windows gives false.
        return p.getInt(KEY_HOST_WINDOWS, 0) > 0
    }

    /**
     * The stored flag alone is not enough: && only calls hostInjected when the flag is true, and a
     * stale or missing injection makes this false.
     */
    fun hostFlowerVisible(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HOST_FLOWER, false) &&
            hostInjected(context)

    /**
     * Stores only the raw flag. Reading it back through hostFlowerVisible still requires a fresh
     * injection.
     */
    fun setHostFlowerVisible(context: Context, visible: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_HOST_FLOWER, visible).apply()
    }

    const val KEY_WINDOW_DUMP = "window_dump"
}
