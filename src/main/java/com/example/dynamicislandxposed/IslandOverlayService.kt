/*
 * Runs the app-side notification overlay. Start commands and permission-guarded broadcasts from
 * the host feed messages into IslandInbox, and the service then decides whether each message goes
 * to the big capsule panel, to the local IslandView window, or to the host process through
 * IslandBridge. onCreate registers the broadcast receiver, installs callbacks on IslandView,
 * CapsuleCountdown and DockBus, and restores saved messages. onDestroy clears those shared
 * callbacks and every pending post on the main-looper handler. A flower tap opens InboxPanelView
 * with an app layer and a contact layer, and a message tap launches its PendingIntent and removes
 * it from the inbox. After inbox changes, syncHostFlower chooses between the host and the app for
 * drawing the flower and badge, based on IslandPrefs.hostInjected.
 */
package com.example.dynamicislandxposed

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

class IslandOverlayService : Service() {
    /**
     * This is fixed at true, so openPanelFromFlower takes the InboxPanelView branch, and
     * showLatestMessageForFlower is reached only if this value is changed.
     */
    private val flowerPanelMode = true
    /**
     * This is a main-looper handler for the 500ms host-ack fallback, the capsule placement
     * retries, the panel refresh and the zero-delay media check. onDestroy removes every callback
     * it holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var island: IslandView
    /**
     * The panel is created lazily on the first flower tap that finds messages and is then reused.
     * It is null until that first tap, and again after onDestroy.
     */
    private var panel: InboxPanelView? = null
    /**
     * This is true while a schedulePanelRefresh post is waiting, so repeated calls within the
     * 400ms window collapse into one redraw.
     */
    private var pendingRefresh = false
    /**
     * This records which panel layer was drawn last: 1 for the app layer (showAppLayer) and 2 for
     * the contact layer (showContactLayer). It starts at 0, which matches neither refresh branch.
     * panelPkg and panelUser keep the contact layer's key so it can be redrawn.
     */
    private var panelMode = 0
    private var panelPkg = ""
    private var panelUser = 0
    /**
     * This is the uptime-millis stamp of the last accepted flower tap, used to drop a second
     * delivery of the same tap that arrives through both the receiver and onStartCommand.
     */
    private var lastFlowerTapAt = 0L
    /**
     * This is the elapsedRealtime of the last panel open that passed both checks. It drives the
     * 280ms throttle in openPanelFromFlower.
     */
    private var lastPanelOpenAt = 0L
    private var controlPanel: ControlPanelView? = null
    /**
     * This holds the message that a big capsule tap acts on. It is set when a message is shown and
     * cleared after it is opened and removed.
     */
    private var shown: IslandMessage? = null
    private var ackReceiver: BroadcastReceiver? = null
    /**
     * The receiver thread writes this value and the delayed fallback in onStartCommand reads it. 0
     * means no host ack or pong has arrived since the last showToHost.
     */
    @Volatile private var hostAckAt = 0L

    // 隐藏本地窗口：宿主注入时只静默撤掉，否则正常收起。
    private fun abandonLocalWindow() {
        // When the host is injected, the local window is withdrawn quietly because the host draws
        // instead. Otherwise it is hidden normally.
        if (IslandPrefs.hostInjected(this)) island.dismissQuietly() else island.hide()
    }

    /**
     * Registration is idempotent: once ackReceiver is set, later calls return at once. One
     * receiver handles all host-to-app broadcast actions.
     */
    private fun registerAckReceiver() {
        if (ackReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent is ignored.
                intent ?: return
                when (intent.action) {
                    "com.example.dynamicislandxposed.CAPSULE_TIMER" ->
                        onRemoteCapsuleTimer(intent)
                    "com.example.dynamicislandxposed.STACK_PROBE" -> {
                        val probeText = intent.getStringExtra("extra_stack_probe")
                        if (!probeText.isNullOrBlank()) {
                            // The probe text is stored under stack_probe_best when the best flag
                            // is set and under stack_probe otherwise. Blank or missing text writes
                            // nothing.
                            val key = if (intent.getBooleanExtra("extra_stack_probe_best", false)) "stack_probe_best" else "stack_probe"
                            getSharedPreferences("island_prefs", Context.MODE_PRIVATE).edit()
                                .putString(key, probeText).apply()
                        }
                    }
                    "com.example.dynamicislandxposed.OPEN_INBOX" -> {
                        val tapAt = intent.getLongExtra("extra_flower_tap_at", 0L)
                        val collapseMs = intent.getLongExtra("extra_flower_collapse_ms", 0L)
                        // A tap time or collapse duration that is zero or negative counts as
                        // absent. Those fall back to the current uptime and the saved
                        // mediaCollapseMs, matching the onStartCommand OPEN_INBOX path.
                        openPanelFromFlower(
                            if (tapAt > 0) tapAt else SystemClock.uptimeMillis(),
                            if (collapseMs > 0) collapseMs else IslandPrefs.load(this@IslandOverlayService).mediaCollapseMs
                        )
                    }
                    "com.example.dynamicislandxposed.OPEN_PANEL" -> toggleControlPanel()
                    "com.example.dynamicislandxposed.PONG_HOST", "com.example.dynamicislandxposed.HOST_ACK" -> {
                        // Any ack or pong marks the host as alive. This stops the pending 500ms
                        // local fallback, which renders only while hostAckAt is still 0.
                        hostAckAt = System.currentTimeMillis()
                        // This reads extra_window_type for both actions handled here and defaults
                        // to 0. saveHostState skips writing when the value is 0.
                        val wt = if (intent.action == "com.example.dynamicislandxposed.PONG_HOST" || intent.action == "com.example.dynamicislandxposed.HOST_ACK") intent.getIntExtra("extra_window_type", 0) else 0
                        if (intent.action == "com.example.dynamicislandxposed.PONG_HOST") {
                            val diag = intent.getStringExtra("extra_host_diag")
                            if (!diag.isNullOrBlank()) getSharedPreferences("island_prefs", Context.MODE_PRIVATE).edit().putString("host_diag", diag).apply()
                        }
                        saveHostState(wt)
                        // hostWindows is -1 when the extra is missing. Then nothing is stored, and
                        // only the lsposedHost branch below can act.
                        val hostWindows = intent.getIntExtra("extra_host_windows", -1)
                        if (hostWindows >= 0) {
                            getSharedPreferences("island_prefs", Context.MODE_PRIVATE).edit().putInt("host_windows", hostWindows).apply()
                        }
                        val size = IslandInbox.size
                        val mediaHot = DockBus.mediaDocked || DockBus.musicLive
                        val hasWork = size > 0 || mediaHot
                        // Example traces: wt 9999 dismisses the local window and sends the host a
                        // flower with the inbox size, or a withdraw frame when there is no work.
                        // An injected host with another wt only dismisses locally. wt 0 with
                        // hostWindows 0 and no injection makes the app draw the flower itself when
                        // there is work.
                        val lsposedHost = wt == 9999 || IslandPrefs.hostInjected(this@IslandOverlayService)
                        if (lsposedHost || hostWindows > 0) {
                            island.dismissQuietly()
                            if (wt == 9999) {
                                // A count of -1 with both media flags false is the withdraw frame,
                                // which tells the host to draw no flower.
                                if (hasWork) IslandBridge.hostFlower(this@IslandOverlayService, size, DockBus.mediaDocked, DockBus.musicLive)
                                else IslandBridge.hostFlower(this@IslandOverlayService, -1, false, false)
                            }
                        } else if (hostWindows == 0) {
                            IslandTapDiag.record(this@IslandOverlayService, "宿主无活窗且非注入，App 补花")
                            if (hasWork) {
                                island.setBadge(size)
                                island.showFlower(size, DockBus.mediaDocked, true)
                            }
                        }
                        Log.d("DynamicIsland", "host " + (if (intent.action == "com.example.dynamicislandxposed.PONG_HOST") "pong" else "ack") + " type=" + wt)
                    }
                    "com.example.dynamicislandxposed.MINI_JUMP_ACK" -> {
                        // From API 34 the sender uid can be checked. The ack is accepted only from
                        // the system uid, uid 0, or -1, where -1 also stands in when the lookup
                        // throws. Below API 34 there is no uid check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val sentUid = runCatching { sentFromUid }.getOrDefault(-1)
                            if (sentUid != android.os.Process.SYSTEM_UID && sentUid != 0 && sentUid != -1) return
                        }
                        // A missing extra_started counts as a successful start.
                        val started = intent.getBooleanExtra("extra_started", true)
                        val reason = intent.getStringExtra("extra_reason") ?: ""
                        IslandLaunch.markMiniAck(started, reason)
                    }
                    "com.example.dynamicislandxposed.HOST_FLOWER_STATE" ->
                        IslandPrefs.setHostFlowerVisible(
                            this@IslandOverlayService,
                            intent.getBooleanExtra("extra_host_flower", false)
                        )
                    "com.example.dynamicislandxposed.REQUEST_CONFIG" -> {
                        IslandBridge.updateConfig(this@IslandOverlayService, IslandPrefs.load(this@IslandOverlayService))
                        IslandTapDiag.record(this@IslandOverlayService, "宿主索要配置，已补发")
                    }
                    "com.example.dynamicislandxposed.CLEAR_INBOX" -> {
                        // A clear from the host wipes the inbox and zeroes both badges without
                        // sending a withdraw frame back, because the host started the clear.
                        IslandInbox.wipe(this@IslandOverlayService)
                        island.setBadge(0)
                        DockBus.badge = 0
                        island.dismissQuietly()
                        IslandTapDiag.record(this@IslandOverlayService, "收到宿主滑删，已清空收纳")
                    }
                }
            }
        }
        // ackReceiver is assigned before registration, so if registration fails it is not retried
        // by later calls.
        ackReceiver = receiver
        val filter = IntentFilter().apply {
            addAction("com.example.dynamicislandxposed.HOST_ACK")
            addAction("com.example.dynamicislandxposed.PONG_HOST")
            addAction("com.example.dynamicislandxposed.CAPSULE_TIMER")
            addAction("com.example.dynamicislandxposed.STACK_PROBE")
            addAction("com.example.dynamicislandxposed.OPEN_PANEL")
            addAction("com.example.dynamicislandxposed.OPEN_INBOX")
            addAction("com.example.dynamicislandxposed.MINI_JUMP_ACK")
            addAction("com.example.dynamicislandxposed.HOST_FLOWER_STATE")
            addAction("com.example.dynamicislandxposed.REQUEST_CONFIG")
            addAction("com.example.dynamicislandxposed.CLEAR_INBOX")
        }
        runCatching {
            // 这些指令只来自 SystemUI（持有 STATUS_BAR_SERVICE）或 system_server
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Senders must hold STATUS_BAR_SERVICE. From API 33 the RECEIVER_EXPORTED flag is
                // passed so that broadcasts from other processes are delivered.
                registerReceiver(receiver, filter, Manifest.permission.STATUS_BAR_SERVICE, null, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(receiver, filter, Manifest.permission.STATUS_BAR_SERVICE, null)
            }
        }.onFailure { it -> Log.d("DynamicIsland", "ack register failed: ${it.message}") }
    }

    /**
     * A window type of 0 means the host reported none, so the stored ack time and window type stay
     * unchanged.
     */
    private fun saveHostState(windowType: Int) {
        if (windowType == 0) return
        getSharedPreferences("island_prefs", Context.MODE_PRIVATE)
            .edit()
            .putLong("host_ack_at", System.currentTimeMillis())
            .putInt("host_window_type", windowType)
            .apply()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Order matters here. The receiver and callbacks are installed first, island is created before
     * anything that uses it runs, and the restored current message is shown last.
     */
    override fun onCreate() {
        super.onCreate()
        registerAckReceiver()
        // 本机倒计时到点：通知宿主一起收
        CapsuleCountdown.fireRelay = {
            IslandTapDiag.recordEvent(this, "TIMER", "整组", "CapsuleCountdown", "到点通知宿主一起收")
            IslandBridge.capsuleTimer(this, 4, 3000L, true)
        }
        // Both hooks are assigned before island exists at the next step, so closeVisible checks
        // isInitialized. When no local window remains after hide, the flower is redrawn from the
        // inbox.
        CapsuleCountdown.closeVisible = {
            IslandTapDiag.recordEvent(this, "TIMER", "整组", "CapsuleCountdown", "到点 closeVisible 兜底")
            // 消息在大胶囊里收起时本地没有窗：按收纳重画花
            runCatching { if (::island.isInitialized) { island.hide(); if (!island.hasWindow) syncHostFlower() } }
            runCatching { panel?.hide("整组兜底") }
        }
        // The second argument is passed as false.
        island = IslandView(this, false)
        // 进程重启只恢复旧数据，不算新通知。
        IslandInbox.restore(this)
        CapsuleSwipe.animationsEnabled = IslandPrefs.animationsEnabled(this)
        IslandTapDiag.recordEvent(this, "RESTORE", "收纳队列", "App", "进程启动恢复 ${IslandInbox.size} 条旧消息（不代表新弹窗）")
        // The current prefs are pushed to the host at startup so that it does not have to ask with
        // REQUEST_CONFIG.
        IslandBridge.updateConfig(this, IslandPrefs.load(this))
        // There are three cases. While holdPanelYield is set, only the island moves. If the panel
        // is showing and not hiding, the panel is repositioned and the capsule is re-placed under
        // it. If there is no panel or it is hidden, the island moves. A panel that is still hiding
        // is left alone. The host is told the media layout in every case.
        DockBus.onMediaLayoutChanged = {
            val p = panel
            if (DockBus.holdPanelYield) {
                if (::island.isInitialized) island.repositionForMedia()
            } else if (p?.isShowing == true && !p.isHiding) {
                p.reposition(true)
                placeCapsuleBelowPanel()
            } else if (p == null || !p.isShowing) {
                if (::island.isInitialized) island.repositionForMedia()
            }
            IslandBridge.mediaLayout(this, DockBus.mediaExpanded)
        }
        island.onFlowerTap = { openPanelFromFlower() }
        island.onCapsuleTap = { onBigCapsuleTap() }
        // A swipe on the flower clears the whole inbox. When the host is injected, it also
        // receives a withdraw frame so its own flower disappears.
        island.onFlowerSwipe = {
            IslandTapDiag.record(this, "花上滑删：清空收纳")
            IslandInbox.wipe(this)
            island.setBadge(0)
            DockBus.badge = 0
            island.dismissQuietly()
            if (IslandPrefs.hostInjected(this)) IslandBridge.hostFlower(this, -1, false, false)
        }
        // The badge is read back from IslandInbox.size after the wipe rather than set to a
        // constant.
        island.onDismissed = {
            IslandInbox.wipe(this)
            island.setBadge(IslandInbox.size)
            DockBus.badge = IslandInbox.size
            panel?.hide()
        }
        // Only a message restored as current is redrawn, as a non-preview. An empty inbox shows
        // nothing.
        IslandInbox.current()?.let { showMessage(it, preview = false) }
    }

    override fun onDestroy() {
        // Unregistering is wrapped in runCatching so that an unregistered receiver does not stop
        // the rest of the teardown.
        ackReceiver?.let { runCatching { unregisterReceiver(it) } }
        ackReceiver = null
        // The shared hooks set in onCreate and the delayed posts must not reach a destroyed service.
        CapsuleCountdown.fireRelay = null; CapsuleCountdown.closeVisible = null; DockBus.onMediaLayoutChanged = null
        handler.removeCallbacksAndMessages(null)
        panel?.destroy(); panel = null
        controlPanel?.destroy(); controlPanel = null
        island.destroy()
        super.onDestroy()
    }

    /**
     * The early exits return START_STICKY. Every path that falls through the when returns
     * START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.example.dynamicislandxposed.SHOW_FLOWER" -> {
                val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
                val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
                val pkg = intent.getStringExtra(EXTRA_PKG).orEmpty()
                val pending = readPendingIntent(intent)
                // A message is stored only when it has a non-blank title or text. The dock is
                // refreshed with the inbox size either way.
                if (title.isNotBlank() || text.isNotBlank()) {
                    IslandInbox.add(IslandMessage(pkg, title, text, System.currentTimeMillis(), pending))
                    IslandInbox.persist(this)
                }
                val snapshot = IslandPrefs.load(this)
                DockBus.messageTap = { toggleControlPanel() }
                DockBus.dock(this, snapshot.dockDp, IslandInbox.size, false)
            }
            ACTION_SHOW_ISLAND -> {
                val fromHook = intent.getBooleanExtra(EXTRA_FROM_HOOK, false)
                // When the notification listener is connected, the hook's copy of a notification
                // is dropped, so the same message is not added twice.
                if (fromHook && IslandNotificationListener.connected) {
                    // 监听器活着就信它一个入口，避免两路都自建
                    IslandTapDiag.record(this, "忽略 hook 副本（监听器已在收）")
                    return START_STICKY
                }
                val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
                val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
                val pkg = intent.getStringExtra(EXTRA_PKG).orEmpty()
                val preview = intent.getBooleanExtra(EXTRA_PREVIEW, false)
                val pending = readPendingIntent(intent)
                val userId = intent.getIntExtra(EXTRA_USER, 0)
                val nav = intent.getBooleanExtra(EXTRA_NAV, false)
                val push = intent.getBooleanExtra(EXTRA_PUSH, false)
                val notifKey = intent.getStringExtra(EXTRA_NOTIF_KEY).orEmpty()
                // Fields are truncated to keep the diagnostic line short. Previews are not logged.
                if (!preview) IslandTapDiag.recordEvent(this, "RECV", "通知", "App", "收到 pkg=$pkg user=$userId key=${notifKey.take(18)} title=${title.take(14)}")
                val code = intent.getStringExtra(EXTRA_CODE)
                // A non-blank code is copied to the clipboard even for previews.
                code?.takeIf { it.isNotBlank() }?.let { copyCode(it) }
                val avatarBytes = intent.getByteArrayExtra(EXTRA_AVATAR)
                // Previews skip the avatar cache, the inbox and the big capsule, and go straight
                // to the rendering below.
                if (!preview) {
                    if (avatarBytes != null && avatarBytes.isNotEmpty()) {
                        runCatching {
                            val bmp = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.size)
                            // The avatar is cached under a key built from package, user and title.
                            // A byte array that cannot be decoded is skipped.
                            if (bmp != null) IslandAvatarCache.put(IslandAvatarCache.key(pkg, userId, title), bmp)
                        }
                    }
                    // The code flag passed here is true only when a non-blank code came with the
                    // intent.
                    val message = IslandMessage(pkg, title, text, System.currentTimeMillis(), pending, !code.isNullOrBlank(), userId, nav, notifKey, push)
                    shown = message
                    IslandInbox.add(message)
                    IslandInbox.persist(this)
                    // 点菜单中途来新消息：合并刷新原菜单，不另起一个
                    panel?.let { p ->
                        if (p.isShowing) {
                            island.setBadge(IslandInbox.size)
                            DockBus.badge = IslandInbox.size
                            p.cancelHideForNewMessage()
                            val bigPanel = BigCapsulePanelHost.obtain(this)
                            // When the big panel has no window yet, deferEnter makes its entry
                            // wait until the panel finishes repositioning. The entry is then
                            // started by startDeferredEnter.
                            val firstBig = !bigPanel.hasWindow(); if (firstBig) DockBus.deferEnter = true
                            // This redraws whichever layer was open: the contact layer for
                            // panelMode 2, otherwise the app layer. The panel is repositioned
                            // after layout, and only if it is still showing.
                            val entered = {
                                if (p.isShowing) {
                                    if (panelMode == 2) showContactLayer(p, panelPkg, panelUser) else showAppLayer(p)
                                    p.postAfterLayout { if (p.isShowing) p.reposition() }
                                }
                            }
                            if (showBigMessage(message, entered)) {
                                if (firstBig) p.reposition(true) { bigPanel.startDeferredEnter() }
                                return START_STICKY
                            }
                            // The big panel declined the message, so the defer flags are cleared
                            // and the local island is drawn just below the panel instead.
                            DockBus.deferEnter = false; DockBus.holdPanelYield = false
                            p.postAfterLayout {
                                if (p.isShowing) {
                                    val b = p.bottomPx()
                                    // Example: at density 2.75, 8dp is 22px, so a panel bottom of
                                    // 300 gives fy 322. A panel with no bottom gives -1.
                                    val fy = b?.let { it + (8 * resources.displayMetrics.density).toInt() } ?: -1
                                    val sn = IslandPrefs.load(this)
                                    island.show(title, text, pkg, pending, sn, false, true, fy)
                                    placeCapsuleBelowPanel()
                                }
                            }
                            return START_STICKY
                        }
                    }
                    // 大胶囊接住消息就不再走下面的灵动岛
                    if (showBigMessage(message)) return START_STICKY
                }
                val saved = IslandPrefs.load(this)
                // Each intent extra overrides the matching saved value, and a missing extra keeps
                // the saved one. animationsEnabled always comes from the saved prefs.
                val snapshot = IslandPrefs.Snapshot(
                    intent.getIntExtra(EXTRA_Y_DP, saved.yDp),
                    intent.getIntExtra(EXTRA_X_DP, saved.xDp),
                    intent.getIntExtra(EXTRA_WIDTH_PERCENT, saved.widthPercent),
                    intent.getIntExtra(EXTRA_DOCK_DP, saved.dockDp),
                    intent.getIntExtra(EXTRA_DOCK_X_DP, saved.dockXDp),
                    intent.getIntExtra(EXTRA_DOCK_Y_DP, saved.dockYDp),
                    animationsEnabled = saved.animationsEnabled
                )
                val intentPending = readPendingIntent(intent)
                if (IslandPrefs.systemUiHost(this)) {
                    IslandTapDiag.recordEvent(this, "SHOW", "宿主大胶囊", "StatusBarIsland/宿主", "pkg=$pkg preview=$preview 走宿主")
                    // Trust is read before hostAckAt is reset.
                    val hostAlive = isHostTrusted()
                    // The stamp is cleared so that only an ack arriving after this send counts.
                    hostAckAt = 0L
                    IslandBridge.showToHost(this, title, text, pkg, intentPending, preview, snapshot)
                    // 宿主可信时不再本地补窗；否则 500ms 内没有回执才本地补窗
                    if (!hostAlive) {
                        // Example: an untrusted host that sends no ack within 500ms gets the
                        // message drawn locally. An ack at 200ms sets hostAckAt, and the check
                        // skips rendering.
                        handler.postDelayed({
                            if (hostAckAt == 0L) {
                                Log.d("DynamicIsland", "host ack timeout, fallback to local window")
                                renderLocal(title, text, pkg, intentPending, snapshot, preview)
                            }
                        }, 500)
                    }
                } else {
                    renderLocal(title, text, pkg, intentPending, snapshot, preview)
                }
            }
            "com.example.dynamicislandxposed.OPEN_INBOX" -> {
                val tapAt = intent.getLongExtra("extra_flower_tap_at", 0L)
                val collapseMs = intent.getLongExtra("extra_flower_collapse_ms", 0L)
                // This matches the receiver's OPEN_INBOX handling but returns START_STICKY.
                openPanelFromFlower(
                    if (tapAt > 0) tapAt else SystemClock.uptimeMillis(),
                    if (collapseMs > 0) collapseMs else IslandPrefs.load(this).mediaCollapseMs
                )
                return START_STICKY
            }
            "com.example.dynamicislandxposed.OPEN_PANEL" -> toggleControlPanel()
            ACTION_HIDE_PREVIEW -> island.hidePreviewIfShowing()
            ACTION_HIDE_ISLAND -> {
                panel?.hide()
                island.hide()
                // With an empty inbox, the badge is zeroed and the dock removed. Otherwise the
                // dock stays, showing the remaining count, and a tap on it toggles the control
                // panel.
                if (IslandInbox.size == 0) {
                    DockBus.badge = 0
                    DockBus.remove()
                } else {
                    DockBus.messageTap = { toggleControlPanel() }
                    DockBus.dock(this, IslandPrefs.load(this).dockDp, IslandInbox.size, false)
                }
            }
            else -> Unit
        }
        return START_NOT_STICKY
    }

    /**
     * The badge is set before show so that the window opens with the current inbox count.
     */
    private fun renderLocal(title: String, text: String, pkg: String, pending: PendingIntent?, snapshot: IslandPrefs.Snapshot, preview: Boolean) {
        island.setBadge(IslandInbox.size)
        island.show(title, text, pkg, pending, snapshot, preview, true)
    }

    // 宿主转来的整组倒计时事件：1 显示，2 按下，3 抬起，4 收拢
    private fun onRemoteCapsuleTimer(intent: Intent) {
        // Unknown event values, including the default 0, match no branch and are ignored. A
        // missing duration defaults to 3000ms and a missing deadline to 0.
        val event = intent.getIntExtra("extra_capsule_event", 0)
        val dur = intent.getLongExtra("extra_capsule_duration", 3000L)
        val deadline = intent.getLongExtra("extra_capsule_deadline", 0L)
        when (event) {
            IslandBridge.CAPSULE_EVENT_SHOW -> CapsuleCountdown.remoteShow(dur, deadline)
            IslandBridge.CAPSULE_EVENT_DOWN -> CapsuleCountdown.remoteTouchDown()
            IslandBridge.CAPSULE_EVENT_UP -> CapsuleCountdown.remoteTouchUp(dur, deadline)
            IslandBridge.CAPSULE_EVENT_COLLAPSE -> CapsuleCountdown.remoteCollapse()
        }
    }

    private fun isHostTrusted(): Boolean = IslandPrefs.hostInjected(this)

    /**
     * A package with no readable label falls back to the package name itself.
     */
    private fun appLabelOf(pkg: String): String = runCatching {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    private fun copyCode(code: String) {
        // ok is false when the clipboard service is missing or setPrimaryClip throws. The toast
        // wording then changes, and the toast itself is also guarded.
        val ok = runCatching {
            getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(ClipData.newPlainText("验证码", code))
        }.isSuccess
        runCatching { Toast.makeText(this, if (ok) "验证码 $code 已复制" else "验证码 $code（复制被系统拦，请手动记）", Toast.LENGTH_SHORT).show() }
    }

    /**
     * From API 33 the typed getParcelableExtra overload is used. Older versions use the deprecated
     * untyped one.
     */
    private fun readPendingIntent(intent: Intent): PendingIntent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_PENDING_INTENT, PendingIntent::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(EXTRA_PENDING_INTENT)
        }

    // 把收拢条摆到展开窗正下方，60/200ms 后再各对准一次底边
    private fun placeCapsuleBelowPanel() {
        // pad is 8dp in pixels. With no panel or no panel bottom, place does nothing.
        val pad = (8 * resources.displayMetrics.density).toInt()
        val place = {
            panel?.bottomPx()?.let { island.placeAtY(it + pad) }
        }
        // The capsule is placed three times, at 0, 60 and 200ms, so it still lines up if the panel
        // bottom moves during its animation.
        place(); handler.postDelayed({ place() }, 60); handler.postDelayed({ place() }, 200)
    }

    // 点花 → 打开两层收纳面板（应用行 ↔ 联系人行）
    private fun openPanelFromFlower(
        tapAt: Long = SystemClock.uptimeMillis(),
        collapseMs: Long = IslandPrefs.load(this).mediaCollapseMs
    ) {
        // Two clocks are used: tapAt is uptime millis, compared only with lastFlowerTapAt, and the
        // throttle uses elapsedRealtime.
        val nowElapsed = SystemClock.elapsedRealtime()
        // 同一次点花只认第一次
        if (tapAt > 0 && kotlin.math.abs(tapAt - lastFlowerTapAt) < 700L) return
        if (tapAt > 0) lastFlowerTapAt = tapAt
        // A second open within 280ms is dropped, even when its tapAt differs.
        if (nowElapsed - lastPanelOpenAt < 280L) return
        lastPanelOpenAt = nowElapsed
        // Example: a tapAt of 10000 and a collapseMs of 4000 pass 14000 and 11500 to the session.
        CapsuleCountdown.beginSession(tapAt + collapseMs, tapAt + 1500L)
        IslandTapDiag.record(this, "收到开花请求")
        IslandTapDiag.recordEvent(this, "CLICK", "花", "App", "打开小胶囊面板 队列=${IslandInbox.size} 会话截止=${tapAt + collapseMs}")
        // This is captured before any changes, so the delayed check below knows whether the tap
        // found messages.
        val hasMessages = IslandInbox.size > 0
        if (hasMessages) {
            abandonLocalWindow()
            if (flowerPanelMode) {
                val p = panel ?: InboxPanelView(this).also { panel = it }
                IslandTapDiag.record(this, "弹面板 groups=${IslandInbox.appGroups().size}")
                showAppLayer(p)
                // 把整组收拢条也挂到面板时间线
                p.bindSharedTimer()
                // The timer is started only if showApps actually left the panel showing. Its hide
                // callback closes the panel.
                if (p.isShowing) {
                    CapsuleCountdown.showPanel(p, { p.hide("计时") }, collapseMs)
                }
            } else {
                panel?.hide()
                showLatestMessageForFlower()
            }
        }
        // Posting with delay 0 runs the media check after the current main-thread work. The badges
        // are zeroed only when the inbox is still empty and no player was expanded.
        handler.postDelayed({
            val started = SystemClock.elapsedRealtime()
            val accepted = runCatching { IslandNotificationListener.ensureMediaVisible() }.getOrDefault(false)
            val costMs = SystemClock.elapsedRealtime() - started
            IslandTapDiag.record(this, (if (accepted) "点花→已展开播放器（" else "点花→没东西可展开（队列 0 条、也没有播放器会话，") + costMs + "ms）")
            if (!hasMessages && IslandInbox.size == 0 && !accepted) {
                island.setBadge(0)
                DockBus.badge = 0
            }
        }, 0)
    }

    private fun showLatestMessageForFlower() {
        // An inbox with no current message does nothing.
        val message = IslandInbox.current() ?: return
        val snapshot = IslandPrefs.load(this)
        island.setBadge(IslandInbox.size)
        // The host draws the message only when it is both the SystemUI host and injected.
        // Otherwise the local island draws it.
        if (IslandPrefs.systemUiHost(this) && IslandPrefs.hostInjected(this)) {
            IslandBridge.showToHost(this, message.title, message.text, message.pkg, message.pending, false, snapshot)
        } else {
            island.show(message.title, message.text, message.pkg, message.pending, snapshot, false, true)
        }
    }

    /**
     * This sets shown so that a big capsule tap can act on a message restored at startup.
     */
    private fun showMessage(message: IslandMessage, preview: Boolean) {
        shown = message
        val snapshot = IslandPrefs.load(this)
        island.setBadge(IslandInbox.size)
        island.show(message.title, message.text, message.pkg, message.pending, snapshot, preview, true)
    }

    // 大胶囊接住消息：已有窗体就地换消息，否则新开窗体；失败时交回旧灵动岛
    private fun showBigMessage(message: IslandMessage, onEntered: (() -> Unit)? = null): Boolean {
        val bigPanel = BigCapsulePanelHost.obtain(this)
        val snapshot = IslandPrefs.load(this)
        // The count is per package and user, and it goes to the panel as the stacked-message
        // count.
        val count = IslandInbox.countFor(message.pkg, message.user)
        val hasWindow = bigPanel.hasWindow()
        // An existing window swaps the message in place. A new window receives onEntered directly.
        val ok = if (hasWindow) {
            bigPanel.showMessage(message, count, { onBigCapsuleTap() }, snapshot.mediaCollapseMs)
        } else {
            bigPanel.showMessageOnly(message, count, { onBigCapsuleTap() }, snapshot.mediaCollapseMs, snapshot, onEntered)
        }
        // On failure shown is left unchanged, and the caller falls back to the island path.
        if (!ok) {
            IslandTapDiag.recordEvent(this, "FALLBACK", "大胶囊", "App", "大面板失败，回落旧窗口 pkg=${message.pkg}")
            return false
        }
        // The in-place showMessage takes no entry callback, so onEntered is run 300ms later
        // instead.
        if (hasWindow && onEntered != null) handler.postDelayed({ onEntered() }, 300)
        IslandTapDiag.recordEvent(this, "SCHED", "大胶囊面板", "BigCapsulePanelHost", "调度成功 pkg=${message.pkg} user=${message.user} ×$count")
        shown = message
        // A local message window is dismissed, but a flower the island is showing is kept.
        if (!island.isFlowerMode()) island.dismissQuietly()
        return true
    }

    private fun onBigCapsuleTap() {
        IslandTapDiag.record(this, "点消息胶囊")
        // With nothing in shown, the tap is ignored.
        val card = shown ?: return
        val pkg = card.pkg; val user = card.user
        IslandTapDiag.recordEvent(this, "CLICK", "大胶囊", "App", "点消息 pkg=$pkg user=$user 音乐=${DockBus.mediaExpanded}")
        // A message without its own PendingIntent falls back to the listener's live one, looked up
        // by notification key and package.
        val pending = card.pending ?: IslandNotificationListener.livePending(card.notifKey, card.pkg)
        val jumped = IslandLaunch.open(this, pending, card.pkg, card.push)
        IslandTapDiag.recordEvent(this, "JUMP", "大胶囊会话", "App", "结果=${if (jumped) "成功" else "失败"} pkg=${card.pkg} user=${card.user} pending=${pending != null}")
        // 点过就算处理过：消息从队列摘掉。
        clearSourceNotification(card)
        IslandInbox.removeMessage(card)
        IslandInbox.persist(this); DockBus.badge = IslandInbox.size
        shown = null
        IslandTapDiag.recordEvent(this, "REMOVE", "大胶囊消息", "App", "点击删除 pkg=${card.pkg} 队列=${IslandInbox.size}")
        // 只收当前消息，不把下一条顶进同一窗体。
        IslandTapDiag.recordEvent(this, "HIDE", "大胶囊", "App", "点击删除后只收当前消息，不取下一条 队列=${IslandInbox.size}")
        val bridge = BigCapsulePanelHost.peek()
        // With a big panel window, that panel collapses. Otherwise the message shown on the media
        // player is hidden.
        if (bridge != null && bridge.hasWindow()) bridge.collapseForJump()
        else IslandNotificationListener.hideMessageOnMedia()
        abandonLocalWindow()
        syncHostFlower()
    }

    // 按设置取消消息的源通知
    private fun clearSourceNotification(message: IslandMessage) {
        // A message with a blank key, or the clearNotifOnDismiss setting turned off, leaves the
        // source notification in place.
        if (message.notifKey.isBlank()) return
        if (!IslandPrefs.load(this).clearNotifOnDismiss) return
        IslandNotificationListener.cancelFrom(this, message.notifKey)
    }

    /**
     * The setting is checked once here so that the per-message loop is skipped when it is off.
     */
    private fun clearSourceNotifications(conv: IslandInbox.IslandConversation) {
        if (!IslandPrefs.load(this).clearNotifOnDismiss) return
        conv.messages.forEach { clearSourceNotification(it) }
    }

    private fun openAndRemove(message: IslandMessage) {
        IslandLaunch.open(this, message.pending, message.pkg, message.push)
        clearSourceNotification(message)
        IslandInbox.removeMessage(message)
        IslandInbox.persist(this)
        shown = null
        afterInboxChanged()
    }

    // 点联系人行 → 跳转，并把该会话从收纳整个移除
    private fun openConversation(conv: IslandInbox.IslandConversation, tag: String) {
        IslandTapDiag.record(this, "面板点会话 ${conv.pkg}/${conv.contact.take(6)}")
        // 点面板只尝试跳转，不展开播放器
        val launchIntent = conv.last.pending ?: IslandNotificationListener.livePending(conv.last.notifKey, conv.last.pkg)
        IslandTapDiag.record(this, "取到 pending=${launchIntent != null}")
        IslandTapDiag.recordEvent(this, "JUMP", "会话", "InboxPanel", "$tag pkg=${conv.pkg} user=${conv.user} pending=${launchIntent != null}")
        val result = IslandLaunch.open(this, launchIntent, conv.last.pkg, conv.last.push)
        IslandTapDiag.recordEvent(this, "JUMP", "会话", "InboxPanel", "$tag 结果=${if (result) "成功" else "失败"} pkg=${conv.pkg}")
        // 点即处理：按设置清源通知，队列同步清
        clearSourceNotifications(conv)
        IslandInbox.removeConversation(conv.pkg, conv.contact, conv.user)
        // For a conversation with a blank contact, the last message is also removed directly.
        if (conv.contact.isBlank()) IslandInbox.removeMessage(conv.last)
        IslandInbox.persist(this)
        afterInboxChanged()
    }

    // 收纳变化后：同步角标、收起面板并重画花
    private fun afterInboxChanged() {
        val n = IslandInbox.size
        island.setBadge(n); DockBus.badge = n
        panel?.hide()
        abandonLocalWindow()
        syncHostFlower()
    }

    private fun showAppLayer(p: InboxPanelView) {
        panelMode = 1
        p.bindSharedTimer()
        // A tap on an app that has a single conversation opens it directly. More than one
        // conversation leads into the contact layer.
        p.showApps(
            IslandInbox.appGroups(),
            { g ->
                IslandTapDiag.record(this, "面板点应用 ${g.pkg}")
                val convs = IslandInbox.conversationsOf(g.pkg, g.user)
                if (convs.size == 1) {
                    openConversation(convs.single(), "应用行直达")
                } else {
                    IslandTapDiag.recordEvent(this, "CLICK", "应用行", "InboxPanel", "进入联系人层 pkg=${g.pkg} user=${g.user} 会话=${convs.size}")
                    showContactLayer(p, g.pkg, g.user)
                }
            },
            { g ->
                IslandInbox.removeApp(g.pkg, g.user); IslandInbox.persist(this)
                island.setBadge(IslandInbox.size); DockBus.badge = IslandInbox.size
                // Removing the last group closes everything. Otherwise the panel stays open and
                // only the flower is resynced.
                if (IslandInbox.size == 0) afterInboxChanged() else syncHostFlower()
            }
        )
    }

    private fun showContactLayer(p: InboxPanelView, pkg: String, user: Int = 0) {
        panelMode = 2; panelPkg = pkg; panelUser = user
        p.bindSharedTimer()
        p.showContacts(
            pkg, user, IslandInbox.conversationsOf(pkg, user),
            { c -> openConversation(c, "联系人行") },
            { conv ->
                clearSourceNotifications(conv)
                IslandInbox.removeConversation(conv.pkg, conv.contact, conv.user)
                if (conv.contact.isBlank()) IslandInbox.removeMessage(conv.last)
                IslandInbox.persist(this)
                island.setBadge(IslandInbox.size); DockBus.badge = IslandInbox.size
                // This mirrors the app-layer removal: the panel closes only when the inbox is
                // empty.
                if (IslandInbox.size == 0) afterInboxChanged() else syncHostFlower()
            }
        )
    }

    /**
     * Several calls within 400ms produce one redraw of the layer recorded in panelMode. A hidden
     * or missing panel, or panelMode 0, is skipped.
     */
    private fun schedulePanelRefresh() {
        if (pendingRefresh) return
        pendingRefresh = true
        handler.postDelayed({
            pendingRefresh = false
            val p = panel ?: return@postDelayed
            if (!p.isShowing) return@postDelayed
            when (panelMode) {
                1 -> showAppLayer(p)
                2 -> showContactLayer(p, panelPkg, panelUser)
            }
        }, 400)
    }

    /**
     * When the control panel is disabled in prefs, any open control panel is hidden instead of
     * toggled.
     */
    fun toggleControlPanel() {
        if (!IslandPrefs.controlPanelEnabled(this)) {
            IslandTapDiag.record(this, "控制面板已关闭，忽略这次弹出")
            controlPanel?.hide()
            return
        }
        // The control panel is created on first use and kept for later toggles.
        val cp = controlPanel ?: ControlPanelView(this, false)
        controlPanel = cp
        cp.toggle()
    }

    // 宿主两态同步：宿主注入时花交给宿主画，App 撤掉本地窗；否则 App 自画
    private fun syncHostFlower() {
        val n = IslandInbox.size
        val hostOn = IslandPrefs.hostInjected(this)
        // 既无消息也无媒体时清掉媒体收花状态
        val media = DockBus.mediaDocked || DockBus.musicLive
        val hasWork = n > 0 || media
        // With no messages and no media, the media-docked state is cleared so that a stale media
        // flower is not drawn.
        if (!hasWork) { DockBus.mediaDocked = false; DockBus.mediaTap = null }
        IslandTapDiag.record(this, "画花通路=${if (hostOn) "宿主" else "App"} 角标=$n 音乐收花=${DockBus.mediaDocked}")
        if (hostOn) {
            // 没有内容时发“撤”帧让宿主画回空
            island.dismissQuietly()
            if (IslandPrefs.systemUiHost(this)) {
                if (hasWork) IslandBridge.hostFlower(this, n, DockBus.mediaDocked, DockBus.musicLive)
                else IslandBridge.hostFlower(this, -1, false, false)
            }
        } else {
            // 未注入宿主：先让宿主撤掉自己的花，再由 App 自画
            if (IslandPrefs.systemUiHost(this)) IslandBridge.hostFlower(this, -1, false, false)
            if (hasWork) {
                island.setBadge(n)
                island.showFlower(n, DockBus.mediaDocked || DockBus.musicLive, true)
            } else {
                island.setBadge(0)
                island.dismissQuietly()
            }
        }
    }

    /**
     * These action strings and extra keys are shared with the components that start this service.
     * Senders must use the same values.
     */
    companion object {
        const val ACTION_SHOW_ISLAND = "com.example.dynamicislandxposed.SHOW_ISLAND_FALLBACK"
        const val ACTION_HIDE_ISLAND = "com.example.dynamicislandxposed.HIDE_ISLAND_FALLBACK"
        const val ACTION_HIDE_PREVIEW = "com.example.dynamicislandxposed.HIDE_PREVIEW_FALLBACK"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_TEXT = "extra_text"
        const val EXTRA_PKG = "extra_pkg"
        const val EXTRA_NOTIF_KEY = "extra_notif_key"
        const val EXTRA_CODE = "extra_code"
        const val EXTRA_AVATAR = "extra_avatar"
        const val EXTRA_PENDING_INTENT = "extra_pending_intent"
        const val EXTRA_X_DP = "extra_x_dp"
        const val EXTRA_Y_DP = "extra_y_dp"
        const val EXTRA_WIDTH_PERCENT = "extra_width_percent"
        const val EXTRA_PREVIEW = "extra_preview"
        const val EXTRA_USER = "extra_user"
        const val EXTRA_NAV = "extra_nav"
        const val EXTRA_PUSH = "extra_push"
        const val EXTRA_DOCK_DP = "extra_dock_dp"
        const val EXTRA_DOCK_X_DP = "extra_dock_x_dp"
        const val EXTRA_DOCK_Y_DP = "extra_dock_y_dp"
        const val EXTRA_FROM_HOOK = "extra_from_hook"
    }
}
