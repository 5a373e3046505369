/*
 * Runs the dynamic island inside the SystemUI process and chooses between two ways of drawing it:
 * a host window (IslandView) created on demand, and an island injected into the status bar
 * (StatusBarIsland), which it falls back to when the host window cannot show. Incoming messages go
 * into IslandInbox, are shown on whichever surface accepts them, and taps, swipes and dismissals
 * clear the inbox and report back to the app through IslandBridge. Shared state covers the message
 * on screen, the last config snapshot and the last flower badge, and it outlives any single view.
 * The application context is stored by ensure or bindStatusBarIsland, and the heartbeat stops
 * itself once destroy clears it. Mini-window launch requests are checked against the sender,
 * launched, and answered with a broadcast.
 */
package com.example.dynamicislandxposed

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object IslandSystemUiHost {

    /**
     * Stays null until ensure creates the host view, and is reset to null by destroy so the next
     * ensure builds a fresh one.
     */
    private var island: IslandView? = null
    private var panel: InboxPanelView? = null
    /**
     * Set to the application context by ensure or bindStatusBarIsland; the heartbeat, hide and the
     * first-config relayout all do nothing while it is null.
     */
    private var context: Context? = null
    private var miniReceiver: BroadcastReceiver? = null

    // 当前在岛上正在展示的消息
    private var shown: IslandMessage? = null

    /**
     * Flipped to true by the first updateConfig; until then ensure asks the app for config each
     * time it creates a view.
     */
    @Volatile var configReceived = false
    /**
     * Holds the defaults until the app sends config; the tap callbacks read mediaCollapseMs from
     * whichever snapshot is current when they fire, not when they were set.
     */
    private var lastSnapshot: IslandPrefs.Snapshot = IslandPrefs.Snapshot(8, 0, 92)
    /**
     * Holds only non-negative badges from showFlowerOnly, and is reset to 0 by a flower swipe or a
     * clear-all; hide takes the larger of this and the inbox size.
     */
    @Volatile var lastBadge = 0
    /**
     * In this object it is only written by updateConfig and read for the log line and flowerDiag.
     */
    @Volatile var lastIconPkgs: List<String> = emptyList()
    @Volatile private var flowerLast = "点花=还没有"

    // 心跳：每 2 分钟 hostAck 一次，向 App 报告宿主仍然活着。
    private const val HEARTBEAT_MS = 120_000L
    /**
     * Bound to the main looper, so the heartbeat acks always run on the main thread.
     */
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    private var heartbeatRunning = false
    /**
     * Reschedules itself after each ack, producing one ack every HEARTBEAT_MS until it is removed
     * or context becomes null.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            // Clearing the flag here lets a later startInjectionHeartbeat restart the loop after
            // the context has been dropped.
            val ctx = context ?: run { heartbeatRunning = false; return }
            ackNow(ctx)
            heartbeatHandler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    /**
     * The flag makes repeated calls harmless: show may bind the status-bar island on every
     * fallback, and only the first call starts a loop.
     */
    private fun startInjectionHeartbeat(ctx: Context) {
        if (heartbeatRunning) return
        heartbeatRunning = true
        ackNow(ctx)
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_MS)
    }

    /**
     * Drops any pending run, so no ack fires after destroy even though the runnable would
     * otherwise repost itself.
     */
    private fun stopInjectionHeartbeat() {
        heartbeatRunning = false
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
    }

    private fun injectedFlowerAllowed(): Boolean =
        StatusBarIsland.isReady()

    private fun windowActive(): Boolean {
        val v = island
        return v != null && v.hasWindow
    }

    // 立刻 hostAck 一次；注入方案就绪时报 1 个窗口、类型 9999。
    fun ackNow(ctx: Context) {
        // Otherwise it reports the host view's live window count with type 0; a failed hostAck is
        // swallowed, so the heartbeat keeps going.
        val injected = StatusBarIsland.isReady()
        runCatching {
            IslandBridge.hostAck(
                ctx,
                if (injected) 1 else IslandView.liveWindowCount(),
                if (injected) 9999 else 0
            )
        }
    }

    // 给状态栏注入的超级岛接上回调，并启动心跳。
    fun bindStatusBarIsland(ctx: Context) {
        // Uses the application context when one exists, so the callbacks below never capture the
        // caller's context.
        val app = ctx.applicationContext ?: ctx
        context = app

        // ensure sets these same two relays, so the countdown works whichever route runs first;
        // the later call simply overwrites the lambdas.
        CapsuleCountdown.fireRelay = {
            IslandBridge.capsuleTimer(app, 4, 3000L, false)
        }
        CapsuleCountdown.closeVisible = {
            island?.let { runCatching { it.hide(false) } }
            if (StatusBarIsland.isReady()) runCatching { StatusBarIsland.hide() }
        }

        // Records the tap for diagnostics, hides the injected island, then asks the app to open
        // the inbox, passing the uptime clock and the current collapse delay.
        StatusBarIsland.setOnFlowerTap {
            noteStatusBarFlowerTap()
            StatusBarIsland.hide()
            IslandBridge.openInbox(app, SystemClock.uptimeMillis(), lastSnapshot.mediaCollapseMs)
        }
        StatusBarIsland.setOnCapsuleTap { onBigCapsuleTap(app) }
        // A dismissal clears the local inbox, the panel, the badge and the dock entry, but unlike
        // the host view's flower swipe it sends nothing to the app.
        StatusBarIsland.setOnDismissed {
            IslandInbox.clear()
            panel?.hide()
            StatusBarIsland.setBadge(0)
            DockBus.remove()
        }

        // 注入方案也要心跳上报
        startInjectionHeartbeat(app)

        Log.d("DynamicIsland", "statusbar island callbacks bound")
    }

    /**
     * The heartbeat is stopped first so no ack runs during teardown; once context is null, hide
     * and updateConfig skip their bridge calls until ensure or bindStatusBarIsland runs again.
     */
    fun destroy() {
        stopInjectionHeartbeat()
        StatusBarIsland.destroy()
        panel?.destroy()
        panel = null
        island?.destroy()
        island = null
        context = null
    }

    /**
     * Returns the existing view unchanged; on creation, all callbacks are attached before the view
     * is published in island, and the injected island is hidden afterwards.
     */
    fun ensure(ctx: Context): IslandView {
        island?.let { return it }
        val app = ctx.applicationContext ?: ctx

        // 胶囊倒计时的两个 relay 也在这里设一遍，宿主窗口路线同样用得上。
        CapsuleCountdown.fireRelay = {
            IslandBridge.capsuleTimer(app, 4, 3000L, false)
        }
        CapsuleCountdown.closeVisible = {
            island?.let { runCatching { it.hide(false) } }
            if (StatusBarIsland.isReady()) runCatching { StatusBarIsland.hide() }
        }

        // Requests config only while none has arrived, so views created after the first
        // updateConfig do not ask again.
        if (!configReceived) IslandBridge.requestConfig(app)

        val created = IslandView(app, true)
        created.onFlowerTap = {
            created.hide()
            IslandBridge.openInbox(app, SystemClock.uptimeMillis(), lastSnapshot.mediaCollapseMs)
        }
        // ---- 大胶囊点 = 开原 App + 划掉这条（见 onBigCapsuleTap）----
        created.onCapsuleTap = { onBigCapsuleTap(app) }
        // A swipe clears the inbox here and also tells the app to clear its copy and that no
        // flower is showing.
        created.onFlowerSwipe = {
            // 划走花：清空消息并通知 App
            IslandInbox.clear()
            lastBadge = 0
            IslandBridge.clearInbox(app)
            IslandBridge.hostFlowerState(app, false)
        }
        // A dismissal only resets local state (inbox, badge, panel, dock) and does not notify the
        // app.
        created.onDismissed = {
            IslandInbox.clear()
            created.setBadge(0)
            panel?.hide(); DockBus.remove()
        }

        context = app
        island = created

        // 宿主窗口接管后，把注入的超级岛收起来
        if (StatusBarIsland.isReady()) runCatching { StatusBarIsland.hideAll() }
        Log.d("DynamicIsland", "systemui host created")
        return created
    }

    /**
     * True as soon as the view object exists, even if it currently has no window.
     */
    fun isReady(): Boolean = island != null

    fun islandRootView(): View? = island?.hostRootView()

    /**
     * The media layout state goes to DockBus, the host view and the injected island, so both
     * surfaces reposition together.
     */
    fun onMediaLayout(expanded: Boolean) {
        DockBus.setMediaExpanded(expanded)
        runCatching { island?.repositionForMedia() }
        if (StatusBarIsland.isReady()) runCatching { StatusBarIsland.setMediaExpanded(expanded) }
    }

    // ============================================================
    // 精确消除一条
    // ============================================================
    fun removeMessage(pkg: String, text: String?) {
        // IslandInbox.remove returns the count left; at zero, hide also updates the injected badge
        // and decides whether the flower stays.
        val remaining = IslandInbox.remove(pkg, text)
        if (remaining <= 0) {
            hide()
            island?.setBadge(0)
        } else {
            island?.setBadge(remaining)
            if (injectedFlowerAllowed()) StatusBarIsland.setBadge(remaining)
        }
    }

    // 出一条（新消息进来）
    fun show(
        ctx: Context, title: String, text: String, pkg: String,
        pending: PendingIntent?, intercepted: Boolean,
        snapshot: IslandPrefs.Snapshot
    ): Boolean {
        // Stored before showing, so later taps and showMessage use this message's settings.
        lastSnapshot = snapshot
        CapsuleSwipe.setAnimationsEnabled(snapshot.animationsEnabled)

        // 非 intercepted 的消息才加进收件箱
        val item = IslandMessage(pkg, title, text, System.currentTimeMillis(), pending)
        // Intercepted messages are displayed with badge 0 but never enter the inbox, and they
        // leave shown pointing at the previous message.
        if (!intercepted) {
            IslandInbox.add(item)
            shown = item
        }

        val view = ensure(ctx)
        view.setBadge(if (intercepted) 0 else IslandInbox.size)
        // On success the injected island is hidden, but only for inbox messages; an intercepted
        // message leaves it as it was.
        val ok = view.show(title, text, pkg, pending, snapshot, intercepted, true)
        if (ok) {
            windowEverCreated = true
            if (!intercepted && StatusBarIsland.isReady()) StatusBarIsland.hideAll()
            return true
        }
        // Fallback path: the injected callbacks are bound before use, and the heartbeat guard
        // keeps repeated fallbacks from starting a second loop.
        Log.d("DynamicIsland", "host window show failed, fallback to statusbar injection")
        if (StatusBarIsland.isReady()) {
            // Bind the statusbar island's callbacks before using it.
            bindStatusBarIsland(ctx)
            StatusBarIsland.setBadge(IslandInbox.size)
            if (StatusBarIsland.show(ctx, title, text, pkg, pending, intercepted, snapshot)) {
                return true
            }
            Log.d("DynamicIsland", "statusbar injection show failed too")
        }
        return false
    }

    // 只显示花；badge < 0 表示全部消除
    fun showFlowerOnly(ctx: Context, badge: Int, mediaDocked: Boolean = false, liveFlower: Boolean = false) {
        // A negative badge means clear everything, so only 0 and up are remembered in lastBadge.
        if (badge >= 0) lastBadge = badge
        if (StatusBarIsland.isReady()) StatusBarIsland.setMediaDocked(mediaDocked)
        if (badge == 0) runCatching { island?.refreshFlowerIcons() }

        // Clear-all path, for example badge = -1: the dock and badges are reset, and the host
        // window either keeps an empty flower for docked media or hides.
        if (badge < 0) {
            // 全部消除：清掉播放区挂靠和徽标
            DockBus.mediaDocked = false
            DockBus.setMediaTap(null)
            lastBadge = 0
            StatusBarIsland.setBadge(0)
            StatusBarIsland.setMediaDocked(mediaDocked)
            StatusBarIsland.setMediaLive(liveFlower)
            val v = island
            if (v != null && v.hasWindow) {
                v.setBadge(0)
                // DockBus.mediaDocked was just cleared: the sender's flag tells docked media
                if (mediaDocked) v.showFlower(0, true)
                else runCatching { v.hide(false) }
            }
            IslandBridge.hostFlowerState(ctx, liveFlower)
            return
        }

        // 有消息
        DockBus.mediaDocked = mediaDocked
        DockBus.setMusicLive(liveFlower)
        DockBus.setMediaTap {
            IslandBridge.openInbox(ctx, SystemClock.uptimeMillis(), lastSnapshot.mediaCollapseMs)
        }

        // 注入方案：花由状态栏超级岛来画
        if (StatusBarIsland.isReady()) {
            StatusBarIsland.setBadge(badge)
            StatusBarIsland.setMediaDocked(mediaDocked)
            StatusBarIsland.setMediaLive(liveFlower)
            // 正在展开看消息预览时不收起宿主窗口
            val v = island
            if (v != null && !v.isPreviewShowing()) runCatching { v.hide(false) }
            IslandBridge.hostFlowerState(ctx, badge > 0 || liveFlower)
            return
        }

        // 没有注入：用宿主窗口显示花
        val v = ensure(ctx)
        v.setBadge(badge.coerceAtLeast(0))
        v.refreshFlowerIcons()
        Log.d("DynamicIsland", "host flower badge=$badge icons=${v.flowerIconCount()} pkgs=$lastIconPkgs")
        if (StatusBarIsland.isReady()) runCatching { StatusBarIsland.hideAll() }
        val ok = v.showFlower(badge.coerceAtLeast(0), mediaDocked)
        IslandBridge.hostFlowerState(ctx, ok)
    }

    fun updateConfig(snapshot: IslandPrefs.Snapshot, pkgs: List<String> = emptyList()) {
        // Read before the flag is set, so the relayout below runs only on the very first config.
        val firstConfig = !configReceived
        configReceived = true
        lastSnapshot = snapshot
        CapsuleSwipe.setAnimationsEnabled(snapshot.animationsEnabled)
        StatusBarIsland.setConfig(snapshot)
        lastIconPkgs = pkgs
        island?.updateDock(snapshot)
        // 第一次收到配置时，按配置重新摆一次已有的花
        if (firstConfig) {
            val ctx = context
            val v = island
            if (ctx != null && v != null && v.hasWindow) {
                v.setBadge(lastBadge)
                if (lastBadge <= 0 && !mediaDockAlive()) v.dismissQuietly()
                else v.showFlower(lastBadge, mediaDockAlive())
                IslandBridge.hostFlowerState(ctx, lastBadge > 0)
            }
        }
    }

    // 当前岛所用的窗口类型；只有注入方案时记作 9999。
    fun windowType(): Int {
        // A type of 2000 or more from the host view is returned as is; otherwise the result is
        // 9999 when injection is ready and 0 when neither applies.
        val chosen = island?.chosenWindowType ?: 0
        return if (chosen >= 2000) chosen else if (StatusBarIsland.isReady()) 9999 else 0
    }

    // ---- 收面板 / 收岛 ----
    fun hide() {
        panel?.hide()
        // 未读消息或播放中都要留着花
        val badge = maxOf(lastBadge, IslandInbox.size)
        context?.let { IslandBridge.hostFlowerState(it, badge > 0 || mediaDockAlive()) }
        if (injectedFlowerAllowed()) {
            StatusBarIsland.setBadge(badge)
            if (badge == 0 && !mediaDockAlive()) StatusBarIsland.hideAll()
            else StatusBarIsland.hide()
        }
        island?.hide()
        // When injection is not ready, the injected island is fully hidden so no stale flower
        // remains.
        if (!injectedFlowerAllowed()) StatusBarIsland.hideAll()
    }

    fun hidePreview() {
        island?.hidePreviewIfShowing()
        StatusBarIsland.hidePreview()
    }

    // ====== 诊断 ======
    @Volatile private var miniLast = "小窗=还没收到请求"
    private var windowEverCreated = false
    /**
     * Builds one line from the config state and dock position, the icon and package counts, the
     * injected style and the last flower tap.
     */
    fun flowerDiag(): String {
        val cfg = if (configReceived)
            "配置=已同步 ${lastSnapshot.dockXDp},${lastSnapshot.dockYDp} " + lastSnapshot.dockDp + "dp"
        else "配置=默认（还没收到 App 的 CONFIG）"
        return cfg + "｜图标=" + (island?.flowerIconCount() ?: 0) + "个/包名=" + lastIconPkgs.size + "个｜" +
            StatusBarIsland.styleDiag() + "｜" + flowerLast
    }
    fun miniDiag() = miniLast

    fun noteFlowerTap(badge: Int) {
        // A new formatter is built on each call, giving local-time HH:mm:ss in the default locale.
        flowerLast = "点花=" + SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()) + " badge=" + badge
        Log.d("DynamicIsland", "flower tapped badge=$badge")
    }

    fun noteStatusBarFlowerTap() {
        flowerLast = "注入花点击=" + SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        Log.d("DynamicIsland", "statusbar flower tapped")
    }

    // ========== 小窗 ==========
    // 先校验发送方（UID 或包名），再用 flyme 的 setStartWindowMode 把启动标成小窗，
    // 有 pending 就发 pending，没有就按包名普通启动；结果用广播回执给 App。
    @Suppress("LongMethod", "TooGenericExceptionCaught")
    fun handleMiniJump(ctx: Context, intent: Intent, senderUidRaw: Int, senderPkg: String? = null) {
        // The sender check runs only on UPSIDE_DOWN_CAKE and later; a request passes when either
        // the UID or the package matches, and a lookup failure gives -1, which can never match the
        // UID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val expectedUid = runCatching {
                ctx.packageManager.getPackageUid(IslandBridge.MODULE_PACKAGE, 0)
            }.getOrDefault(-1)
            val uidMatch = senderUidRaw != -1 && senderUidRaw == expectedUid
            val pkgMatch = senderPkg == IslandBridge.MODULE_PACKAGE
            if (!uidMatch && !pkgMatch) {
                stamp("UID 不符 sender=$senderUidRaw expected=$expectedUid pkg=${senderPkg ?: "系统未回填"}，已拒绝")
                return
            }
        }
        // A missing package extra becomes an empty string, which launchMini treats as blank.
        val pkg = intent.getStringExtra("extra_pkg").orEmpty()
        @Suppress("DEPRECATION")
        val pending: PendingIntent? = intent.getParcelableExtra("extra_pending_intent")

        stamp("收到 $pkg pending=${pending != null}")

        // Any exception from launchMini is turned into a "SimpleName:message" reason and counted
        // as not started.
        val result = runCatching { launchMini(ctx, pkg, pending) }
        var reason = result.exceptionOrNull()?.let { "${it.javaClass.simpleName}:${it.message}" } ?: ""
        val started = result.getOrDefault(false)

        // 启动失败但没有异常信息时补一个原因
        if (!started && reason.isEmpty()) {
            reason = "startActivity 被拒"
            if (pkg.isBlank() && pending == null) reason = "没有包名也没有 PendingIntent"
        }
        stamp("pkg=$pkg ok=$started reason=$reason")

        // 回执走广播
        runCatching {
            // A failed broadcast is swallowed, so the app may get no receipt for this request.
            ctx.sendBroadcast(Intent("com.example.dynamicislandxposed.MINI_JUMP_ACK").apply {
                // 0x01000000 = Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND（隐藏 API）
                addFlags(0x01000000)
                putExtra("extra_started", started)
                putExtra("extra_reason", reason)
                putExtra("extra_pkg", pkg)
            })
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun launchMini(ctx: Context, pkg: String, pending: PendingIntent?): Boolean {
        // Needs at least a package or a PendingIntent; with neither it returns false and launches
        // nothing.
        if (pkg.isBlank() && pending == null) return false

        // 通过反射调 flyme 的 WindowManagerExt.setStartWindowMode(pkg)，把下一次启动标成小窗。
        var modePrepped = false
        // Looks up the vendor window-manager extension by reflection; if the class or methods are
        // missing, modePrepped stays false and the launch goes ahead without the mini-window flag.
        runCatching {
            val cls = Class.forName("flyme.view.WindowManagerExt")
            val inst = cls.getMethod("getInstance", Context::class.java)
                .invoke(null, ctx.applicationContext ?: ctx)
            if (inst != null) {
                cls.getMethod("setStartWindowMode", String::class.java).invoke(inst, pkg)
                modePrepped = true
            }
        }
        val opts = ActivityOptions.makeBasic()
        // On UPSIDE_DOWN_CAKE and later the options allow a background activity start from the
        // PendingIntent; a failure here is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) runCatching {
            opts.setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
            )
        }
        val bundle = opts.toBundle()
        if (modePrepped) bundle.putBoolean("start_windowmode", true)

        // When a PendingIntent exists, every outcome returns here: true after the send with
        // options, otherwise the result of a bare send, so the package launch below runs only
        // without one.
        if (pending != null) {
            runCatching {
                pending.send(ctx, 0, null, null, null, null, bundle)
                return true
            }.onFailure { pe ->
                Log.d("DynamicIsland", "mini pending rejected: ${pe.javaClass.simpleName}")
                // 带参数发送失败时退回裸 send
                return runCatching { pending.send(); true }.getOrElse { false }
            }
        }

        // 无 pending：按包名普通启动
        val launch = runCatching { ctx.packageManager.getLaunchIntentForPackage(pkg) }.getOrNull()
            ?: return false
        // Passes the same options bundle, so the mini-window flag applies to launches by package
        // too.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return runCatching {
            ctx.startActivity(launch, bundle)
            true
        }.getOrElse { e ->
            Log.d("DynamicIsland", "mini start failed: ${e.javaClass.simpleName}")
            false
        }
    }

    private fun stamp(msg: String) {
        miniLast = "小窗=${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())} $msg"
        Log.d("DynamicIsland", "mini $msg")
    }

    // ---- 大胶囊被点了：开原 App + 划掉这一条 + 显示同包最新的那条（没有就收岛）----
    fun onBigCapsuleTap(ctx: Context) {
        val cur = shown ?: return
        IslandLaunch.open(ctx, cur.pending, cur.pkg, cur.push)
        IslandInbox.removeMessage(cur)
        shown = null
        val next = IslandInbox.newestOf(cur.pkg)
        if (next != null) showMessage(ctx, next, intercepted = false) else hide()
    }

    // 把一条消息显示到岛上
    fun showMessage(ctx: Context, msg: IslandMessage, intercepted: Boolean) {
        // Set even for intercepted messages, so a later big-capsule tap acts on this message.
        shown = msg
        val view = ensure(ctx)
        view.setBadge(IslandInbox.size)
        if (view.show(msg.title, msg.text, msg.pkg, msg.pending, lastSnapshot, intercepted, true)) {
            return
        }
        Log.d("DynamicIsland", "host window showMessage failed, fallback to statusbar injection")
        if (StatusBarIsland.isReady()) {
            StatusBarIsland.setBadge(IslandInbox.size)
            StatusBarIsland.show(ctx, msg.title, msg.text, msg.pkg, msg.pending,
                intercepted, lastSnapshot)
        }
    }

    /**
     * Reads the flag that showFlowerOnly sets on the message path and clears on the clear-all
     * path.
     */
    fun mediaDockAlive(): Boolean = DockBus.mediaDocked
}
