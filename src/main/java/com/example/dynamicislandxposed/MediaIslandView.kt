package com.example.dynamicislandxposed

import android.animation.ValueAnimator
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.sign

/**
 * Value in milliseconds: 300 ms. 最后一行离开后延迟撤窗，期间来新行直接复用窗体。
 */
private const val REVOKE_MS = 300L

/**
 * 大胶囊面板：一个悬浮窗，竖排一列胶囊行（音乐、消息、通话、导航、下载）。
 * 每进程一个，由 BigCapsulePanelHost 创建；窗体在第一行出现时才加上。
 */
class MediaIslandView(val context: Context) {

    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val handler = Handler(Looper.getMainLooper())

    var lastSnapshot = IslandPrefs.Snapshot(xDp = 0, yDp = 8, widthPercent = 92)
    var onDismissed: (() -> Unit)? = null
    var enterAnimator: ValueAnimator? = null
    var enterContentView: View? = null
    var rowFlyAnimator: ValueAnimator? = null
    var callEndAction: (() -> Unit)? = null
    var downloadCancelAction: (() -> Unit)? = null

    /** 音乐已收进花里 */
    var collapsed = false
    /** 用户上滑收起：不再自动弹出，直到用户再展开 */
    var manuallyCollapsed = false
    /** 用户划掉：同一首歌不再自动弹出 */
    var suppressed = false
    private var userExpanded = false
    private var trackKey = ""
    private var dismissedKey: String? = null
    private var lastNotification: Notification? = null
    private var lastPkg = ""
    private var speakerOn = false
    private var downloadPkg: String? = null
    private var downloadHiddenPkg: String? = null

    private val sessionCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) { controller?.let { renderFromSession(it, lastPkg) } }
        override fun onPlaybackStateChanged(state: PlaybackState?) { controller?.let { renderFromSession(it, lastPkg) } }
        override fun onSessionDestroyed() { controller = null; DockBus.musicLive = false; hide() }
    }

    /** 当前绑定的会话；换绑时注销旧会话上的回调 */
    var controller: MediaController? = null
        set(value) {
            if (field === value) return
            field?.unregisterCallback(sessionCallback)
            field = value
            value?.registerCallback(sessionCallback, handler)
        }

    private val playing: Boolean get() = controller?.playbackState?.state == PlaybackState.STATE_PLAYING
    val messageShowing: Boolean get() = messageRow.parent != null

    // ── 窗体 ──
    private var attached = false
    private var deferredEnter: (() -> Unit)? = null
    private val column by lazy { LinearLayout(context).apply { orientation = LinearLayout.VERTICAL } }
    private val root by lazy { FrameLayout(context).apply { addView(column); IslandTouchRegion.attach(this) } }
    // 全屏宽窗体，行可横飞出屏；行外触摸由 IslandTouchRegion 放行
    private val params by lazy {
        WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL }
    }
    // 窗体在时跟随刘海预留（实况胶囊）变化
    private val reserveHook: () -> Unit = { params.y = windowY(); UndockAction(params, this, root).invoke() }
    private val revoke = Runnable {
        if (!attached || column.childCount > 0) return@Runnable
        // 入场还在等：按入场结束收尾，放开面板
        if (deferredEnter != null) { deferredEnter = null; EnterFinishAction(this, null).invoke() }
        runCatching { wm.removeView(root) }
        attached = false
        LiveReserve.unobserve(reserveHook)
        IslandTapDiag.recordEvent(context, "HIDE", "大胶囊", "MediaIslandView", "空窗撤窗")
    }

    // ── 行 ──
    private val slop by lazy { ViewConfiguration.get(context).scaledTouchSlop }
    private val rowKindRef = Ref.IntRef()
    private var downX = 0f
    private var downY = 0f
    private var axis = 0   // 0 未定，1 横滑，2 上滑

    private val artView by lazy { icon(44) }
    private val titleText by lazy { ScrollingText(context).apply { setBold(true); layoutParams = LinearLayout.LayoutParams(-1, dp(22)) } }
    private val subText by lazy {
        ScrollingText(context).apply {
            setTextSizeSp(12f); setTextColorInt(Color.parseColor(SUB_COLOR))
            layoutParams = LinearLayout.LayoutParams(-1, dp(18))
        }
    }
    private val playButton by lazy { mediaButton(MediaIconButton.PLAY, "toggle") }
    private val musicRow: View by lazy {
        textRow(artView, titleText, subText, MUSIC_HEIGHT_DP).apply {
            addView(mediaButton(MediaIconButton.PREV, "prev"))
            addView(playButton)
            addView(mediaButton(MediaIconButton.NEXT, "next"))
            setOnClickListener { IslandLaunch.open(context, controller?.sessionActivity ?: lastNotification?.contentIntent, lastPkg) }
        }
    }
    private val msgIcon by lazy { icon(32) }
    private val msgTitle by lazy { line(ExtraRowStyle.TITLE_SP, Color.WHITE) }
    private val msgText by lazy { line(ExtraRowStyle.SUB_SP, Color.parseColor(SUB_COLOR)) }
    private val msgCount by lazy { line(ExtraRowStyle.SUB_SP, Color.parseColor(ExtraRowStyle.ACCENT)) }
    private val messageRow: View by lazy { textRow(msgIcon, msgTitle, msgText).apply { addView(msgCount) } }
    private val callIcon by lazy { icon(32) }
    private val callTitle by lazy { line(ExtraRowStyle.TITLE_SP, Color.WHITE) }
    private val callText by lazy { line(ExtraRowStyle.SUB_SP, Color.parseColor(SUB_COLOR)) }
    private val answerButton by lazy { callButton(R.drawable.ic_call_answer) }
    private val endButton by lazy { callButton(R.drawable.ic_call_end) }
    private val speakerButton by lazy { callButton(R.drawable.ic_call_speaker) }
    private val callRow: View by lazy {
        textRow(callIcon, callTitle, callText).apply { addView(answerButton); addView(endButton); addView(speakerButton) }
    }
    private val navRow by lazy { NavCapsuleRow(context).apply { prepare(this); setOnClickListener { onOpen?.invoke() } } }
    private val downloadRow by lazy { DownloadCapsuleRow(context).apply { prepare(this); setOnClickListener { onOpen?.invoke() } } }
    /** 列内顺序，与 RowResidencyRule 一一对应 */
    private val rows by lazy { listOf(musicRow, messageRow, callRow, navRow, downloadRow) }

    /** 能把窗体留住的行；日志里列出挡住撤窗的行 */
    enum class RowResidencyRule(val label: String) { MUSIC("音乐"), MESSAGE("消息"), CALL("通话"), NAV("导航"), DOWNLOAD("下载") }

    fun layoutX(xDp: Int): Int = dp(IslandLayout.xDp(context, xDp))
    fun hasWindow(): Boolean = attached
    fun setUserExpanded(expanded: Boolean) { userExpanded = expanded }

    // ── 音乐 ──

    fun show(n: Notification, pkg: String, snapshot: IslandPrefs.Snapshot, force: Boolean): Boolean {
        lastNotification = n
        lastPkg = pkg
        @Suppress("DEPRECATION")
        val token = runCatching { n.extras?.getParcelable<MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION) }.getOrNull()
        if (token != null && controller?.sessionToken != token) bindControllerDirect(MediaController(context, token))
        render()
        return pop(snapshot, force)
    }

    fun showFromSession(c: MediaController, pkg: String, snapshot: IslandPrefs.Snapshot, force: Boolean): Boolean {
        bindControllerDirect(c)
        renderFromSession(c, pkg)
        return pop(snapshot, force)
    }

    fun bindControllerDirect(c: MediaController) { controller = c }

    /** 只重画，不弹出 */
    fun renderFromSession(c: MediaController, pkg: String) {
        if (pkg != lastPkg) { lastPkg = pkg; lastNotification = null }
        render(c)
    }

    private fun render(c: MediaController? = controller) {
        val meta = c?.metadata
        val n = lastNotification
        val title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val lyric = n?.takeIf { it.flags and FLAG_LYRIC != 0 }?.tickerText?.let(ExtractLyricTextMapper)?.toString().orEmpty()
        titleText.setContent(title)
        subText.setContent(lyric.ifBlank { artist })
        val art = meta?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) ?: meta?.getBitmap(MediaMetadata.METADATA_KEY_ART)
        val largeIcon = n?.getLargeIcon()
        when {
            art != null -> artView.setImageBitmap(art)
            largeIcon != null -> artView.setImageIcon(largeIcon)
            else -> artView.setImageDrawable(appIcon(lastPkg))
        }
        val live = c?.playbackState?.state == PlaybackState.STATE_PLAYING
        playButton.setKind(if (live) MediaIconButton.PAUSE else MediaIconButton.PLAY)
        trackKey = "$lastPkg|$title"
        DockBus.musicLive = live
    }

    /** force 或用户刚点开时无视收起/划掉/自动弹出设置；否则只在播放中自动弹出 */
    private fun pop(snapshot: IslandPrefs.Snapshot, force: Boolean): Boolean {
        val byUser = force || userExpanded
        userExpanded = false
        if (suppressed && trackKey != dismissedKey) suppressed = false
        if (byUser) { suppressed = false; collapsed = false; manuallyCollapsed = false }
        else if (musicRow.parent == null &&
            (suppressed || collapsed || manuallyCollapsed || !snapshot.mediaAutoPop || !playing)) return false
        if (!attach(snapshot, null)) return false
        addRow(musicRow)
        undock()
        DockBus.setMediaExpanded(true)
        CapsuleCountdown.showMusic({ fold(false) }, snapshot.mediaCollapseMs)
        IslandTapDiag.recordEvent(context, "SHOW", "音乐胶囊", "MediaIslandView", "pkg=$lastPkg force=$byUser")
        layoutChanged()
        return true
    }

    fun markDismissed() { dismissedKey = trackKey }

    fun hide() = hideMusicOnly("隐藏", false)

    /** 只撤音乐行；dismiss=true（用户手势）时记下这首并不再自动弹出 */
    fun hideMusicOnly(reason: String, dismiss: Boolean) {
        if (dismiss) { markDismissed(); suppressed = true }
        CapsuleCountdown.hideMusic()
        userExpanded = false
        // 音乐连花一起撤掉：收起状态随之结束，下次开播照常弹出
        collapsed = false; manuallyCollapsed = false
        undock()
        DockBus.setMediaExpanded(false)
        dropRow(musicRow, reason)
    }

    /** 用户上滑：音乐收进花里 */
    fun collapse() = fold(true)

    private fun fold(byUser: Boolean) {
        if (musicRow.parent == null) return
        collapsed = true
        if (byUser) manuallyCollapsed = true
        CapsuleCountdown.hideMusic()
        DockBus.mediaDocked = true
        DockBus.mediaTap = CollapseTailAction(this, lastNotification, lastPkg)
        DockBus.setMediaExpanded(false)
        fly(CapsuleAnimator.fadeUpRow(musicRow, dp(28).toFloat(), onEnd = FlyRowOutAction(musicRow, this) {
            dropRow(musicRow, if (byUser) "上滑收花" else "计时收花")
            showFlower()
        }))
    }

    private fun showFlower() {
        val badge = IslandInbox.size
        if (IslandPrefs.hostInjected(context)) IslandBridge.hostFlower(context, badge, true, DockBus.musicLive)
        else if (DockBus.islandFlowerShow?.invoke(badge) != true)
            DockBus.dock(context, lastSnapshot.dockDp.coerceIn(14, 72), badge, false)
    }

    /** 音乐离开花：清停靠；没有消息时花也撤掉 */
    private fun undock() {
        if (!DockBus.mediaDocked) return
        DockBus.mediaDocked = false
        DockBus.mediaTap = null
        if (IslandInbox.size > 0) return
        if (IslandPrefs.hostInjected(context)) IslandBridge.hostFlower(context, -1, false, false)
        else { if (DockBus.islandOwnsFlower) DockBus.islandFlowerShow?.invoke(0); DockBus.remove() }
    }

    private fun mediaCmd(cmd: String) {
        val t = controller?.transportControls
        when {
            t == null -> context.sendBroadcast(
                Intent(context, MediaCommandReceiver::class.java)
                    .setAction(LiveMediaCapsule.ACTION_MEDIA_CMD).putExtra(LiveMediaCapsule.EXTRA_CMD, cmd)
            )
            cmd == "prev" -> t.skipToPrevious()
            cmd == "next" -> t.skipToNext()
            playing -> t.pause()
            else -> t.play()
        }
    }

    // ── 消息 ──

    /** 已有窗体就地换消息 */
    fun showMessage(message: IslandMessage, count: Int, onTap: () -> Unit, collapseMs: Long): Boolean {
        if (!attached) return false
        msgIcon.setImageDrawable(appIcon(message.pkg))
        msgTitle.text = message.title.ifEmpty { message.pkg }
        msgText.text = message.text
        msgCount.text = if (count > 1) "×$count" else ""
        messageRow.setOnClickListener { onTap() }
        addRow(messageRow)
        CapsuleCountdown.showMessage(this, { hideMessage("计时") }, collapseMs)
        IslandTapDiag.recordEvent(context, "SHOW", "大胶囊消息", "MediaIslandView", "pkg=${message.pkg} ×$count")
        return true
    }

    /** 新开窗体，只放这条消息 */
    fun showMessageOnly(
        message: IslandMessage, count: Int, onTap: () -> Unit, collapseMs: Long,
        snapshot: IslandPrefs.Snapshot, onEntered: (() -> Unit)?,
    ): Boolean = attach(snapshot, onEntered) && showMessage(message, count, onTap, collapseMs)

    fun hideMessage(reason: String) {
        CapsuleCountdown.hideMessage(this)
        dropRow(messageRow, reason)
    }

    /** 点消息跳走后只收这条，不顶下一条进来 */
    fun collapseForJump() = hideMessage("点击跳转")

    fun startDeferredEnter() {
        DockBus.deferEnter = false
        val enter = deferredEnter ?: return
        deferredEnter = null
        enter()
    }

    // ── 通话 / 导航 / 下载 ──

    fun showCall(n: Notification, pkg: String) {
        if (!attach(IslandPrefs.load(context), null)) return
        callIcon.setImageDrawable(appIcon(pkg))
        callTitle.text = CallNotify.INSTANCE.title(n).ifEmpty { pkg }
        callText.text = CallNotify.INSTANCE.text(n)
        val answer = CallNotify.INSTANCE.answerAction(n)
        answerButton.visibility = if (answer != null) View.VISIBLE else View.GONE
        answerButton.setOnClickListener { CallNotify.INSTANCE.fire(context, answer, pkg) }
        callEndAction = { CallNotify.INSTANCE.fire(context, CallNotify.INSTANCE.endAction(n), pkg) }
        endButton.setOnClickListener { callEndAction?.invoke(); hideCall("挂断") }
        speakerButton.alpha = if (speakerOn) 1f else 0.5f
        speakerButton.setOnClickListener {
            speakerOn = !speakerOn
            val speaker = CallNotify.INSTANCE.speakerAction(n)
            if (speaker != null) CallNotify.INSTANCE.fire(context, speaker, pkg) else IslandBridge.callSpeaker(context, speakerOn)
            speakerButton.alpha = if (speakerOn) 1f else 0.5f
        }
        callRow.setOnClickListener { IslandLaunch.open(context, n.contentIntent, pkg) }
        addRow(callRow)
    }

    fun hideCall(reason: String) {
        callEndAction = null
        speakerOn = false
        dropRow(callRow, reason)
    }

    fun showNav(pkg: String, line1: String, line2: String, pct: Int, onOpen: (() -> Unit)?) {
        if (!attach(IslandPrefs.load(context), null)) return
        if (navRow.parent == null) navRow.bind(pkg, line1, line2, pct, onOpen) else navRow.update(line1, line2, pct)
        addRow(navRow)
    }

    fun hideNav(reason: String) = dropRow(navRow, reason)

    /** 上滑收起过的这次下载不再弹出，直到 hideDownload(不带 suppress) 结束它 */
    fun showDownload(pkg: String, left: String, right: String, pct: Int, onOpen: (() -> Unit)?) {
        if (pkg == downloadHiddenPkg || !attach(IslandPrefs.load(context), null)) return
        if (downloadRow.parent == null || pkg != downloadPkg) downloadRow.bind(pkg, left, right, pct, onOpen)
        else downloadRow.update(left, right, pct)
        downloadPkg = pkg
        addRow(downloadRow)
    }

    fun hideDownload(reason: String, suppress: Boolean = false) {
        downloadHiddenPkg = if (suppress) downloadPkg else null
        downloadCancelAction = null
        dropRow(downloadRow, reason)
    }

    // ── 窗体与行的进出 ──

    private fun attach(snapshot: IslandPrefs.Snapshot, onEntered: (() -> Unit)?): Boolean {
        lastSnapshot = snapshot
        handler.removeCallbacks(revoke)
        if (attached) {
            params.y = windowY()
            UndockAction(params, this, root).invoke()
            onEntered?.let { handler.post { it() } }
            return true
        }
        val width = context.resources.displayMetrics.widthPixels * snapshot.widthPercent.coerceIn(60, 100) / 100
        column.layoutParams = FrameLayout.LayoutParams(width, -2, Gravity.CENTER_HORIZONTAL)
        params.x = layoutX(snapshot.xDp)
        params.y = windowY()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        root.alpha = 0f
        if (runCatching { wm.addView(root, params) }.isFailure) {
            runCatching { wm.removeViewImmediate(root) }
            return false
        }
        attached = true
        LiveReserve.observe(reserveHook)
        DockBus.bigCapsuleEntering = true
        DockBus.holdPanelYield = true
        enterContentView = column
        // 面板正在让位时先挂窗不入场，等 startDeferredEnter
        if (DockBus.deferEnter) deferredEnter = { runEnter(onEntered) } else runEnter(onEntered)
        return true
    }

    private fun runEnter(onEntered: (() -> Unit)?) {
        val toY = params.y
        enterAnimator = CapsuleAnimator.springUp(
            root, params, toY - dp(CapsuleSwipe.ENTER_FROM_GAP_DP), toY, 0f,
            EnterUpdateLayoutAction(this, root, params), EnterJellyAction(column, this, onEntered),
        )
        enterAnimator?.start()
    }

    private fun windowY(): Int =
        dp(IslandLayout.yDp(context, lastSnapshot.yDp).coerceIn(-60, 400)) + LiveReserve.px(context)

    private fun addRow(row: View) {
        row.visibility = View.VISIBLE
        row.alpha = 1f; row.translationX = 0f; row.translationY = 0f
        if (row.parent == null) {
            column.addView(row, rows.takeWhile { it !== row }.count { it.parent != null })
            // 已入场的窗体里新行从左侧弹入
            if (enterContentView == null) CapsuleAnimator.rowEnter(row, dp(16).toFloat()).start()
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        runCatching { wm.updateViewLayout(root, params) }
        layoutChanged()
    }

    /** 摘掉一行：空了就延迟撤窗，否则剩下的行在下一次布局后补位 */
    private fun dropRow(row: View, reason: String) {
        if (row.parent !== column) return
        val oldTops = rows.filter { it !== row && it.parent === column }.associateWith { it.top }
        // 补位期间窗体保持原高，免得下移中的行被裁掉
        if (root.height > 0) {
            params.height = root.height
            runCatching { wm.updateViewLayout(root, params) }
        }
        val removedTop = row.top
        column.removeView(row)
        IslandTapDiag.recordEvent(
            context, "HIDE", RowResidencyRule.entries[rows.indexOf(row)].label, "MediaIslandView",
            "原因=$reason 留窗=${RowResidencyRule.entries.filter { rows[it.ordinal].parent != null }.joinToString(transform = BlockingLabelMapper)}",
        )
        if (oldTops.isEmpty()) {
            handler.postDelayed(revoke, REVOKE_MS)
            layoutChanged()
        } else {
            column.addOnLayoutChangeListener(RowReflowLayoutListener(column, this, oldTops, removedTop))
        }
    }

    fun startReflow(oldTops: Map<View, Int>, removedTop: Int) {
        val moved = oldTops.filter { (v, top) -> v.parent === column && top > removedTop && top - v.top > 1 }
        CapsuleAnimator.expandFrame({ t -> moved.forEach { (v, top) -> v.translationY = (top - v.top) * (1f - t) } }) {
            moved.keys.forEach { it.translationY = 0f }
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            runCatching { wm.updateViewLayout(root, params) }
            layoutChanged()
        }.start()
    }

    private fun layoutChanged() { DockBus.onMediaLayoutChanged?.invoke() }

    // ── 手势：横滑飞出、上滑收起、轻点 ──

    private fun onRowTouch(row: View, e: MotionEvent): Boolean {
        val dx = e.rawX - downX
        val dy = e.rawY - downY
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX; downY = e.rawY; axis = 0
                rowKindRef.element = when (row) { callRow -> 1; navRow -> 3; downloadRow -> 2; else -> 0 }
                CapsuleCountdown.touchDown()
            }
            MotionEvent.ACTION_MOVE -> {
                if (axis == 0) axis = when {
                    abs(dx) > slop && abs(dx) > abs(dy) -> 1
                    -dy > slop -> 2
                    else -> 0
                }
                if (axis == 1) {
                    row.translationX = dx
                    row.alpha = 1f - (abs(dx) / dp(CapsuleSwipe.H_FOLLOW_FADE_DP)).coerceIn(0f, 1f) * 0.6f
                } else if (axis == 2) {
                    row.translationY = minOf(dy, 0f)
                    row.alpha = 1f - (-row.translationY / dp(CapsuleSwipe.VERTICAL_FADE_DP)).coerceIn(0f, 1f) * 0.9f
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                CapsuleCountdown.touchUp()
                val up = e.actionMasked == MotionEvent.ACTION_UP
                val upAction = upAction(row)
                val dismissPx = (row.width * CapsuleSwipe.H_DISMISS_FRACTION)
                    .coerceIn(dp(CapsuleSwipe.H_DISMISS_MIN_DP).toFloat(), dp(CapsuleSwipe.H_DISMISS_MAX_DP).toFloat())
                when {
                    axis == 1 && up && abs(dx) >= dismissPx -> swipeOut(row, dx)
                    axis == 2 && up && upAction != null &&
                        -dy >= dp(CapsuleSwipe.VERTICAL_FADE_DP) * CapsuleSwipe.UP_DISMISS_RATIO ->
                        fly(CapsuleAnimator.fadeUpRow(row, dp(28).toFloat(), onEnd = upAction))
                    axis != 0 -> CapsuleAnimator.springBackRow(row).start()
                    up -> row.performClick()
                }
            }
        }
        return true
    }

    private fun upAction(row: View): (() -> Unit)? = when {
        row === downloadRow -> SwipeUpHideDownloadAction(this)
        row === messageRow -> SwipeUpMessageAction(this, true)
        row === musicRow && (lastSnapshot.mediaSwipe || messageShowing) -> SwipeUpMessageAction(this, false)
        else -> null
    }

    private fun swipeOut(row: View, dx: Float) {
        val action: () -> Unit = when {
            // 只剩音乐一行：左右滑暂停（设置关时直接划掉）
            row === musicRow && column.childCount == 1 -> {
                val pause = lastSnapshot.mediaSwipe && playing
                if (pause) controller?.transportControls?.pause()
                SwipeOutAction(pause, this)
            }
            row === musicRow || row === messageRow -> SwipeOnMessageAction(row === messageRow, this)
            else -> SwipeOnExtraRowAction(rowKindRef, this)
        }
        val toX = sign(dx) * context.resources.displayMetrics.widthPixels * CapsuleSwipe.H_EXIT_FRACTION
        fly(CapsuleAnimator.rowSwipeOut(row, toX, onEnd = FlyRowOutScreenAction(row, this, action)))
    }

    private fun fly(anim: ValueAnimator) {
        rowFlyAnimator?.cancel()
        rowFlyAnimator = anim
        anim.start()
    }

    // ── 构件 ──

    private fun dp(v: Int): Int = Ui.dp(context, v)

    private fun appIcon(pkg: String) = runCatching { context.packageManager.getApplicationIcon(pkg) }.getOrNull()

    private fun prepare(row: View, heightDp: Int = ExtraRowStyle.HEIGHT_DP) {
        row.layoutParams = LinearLayout.LayoutParams(-1, dp(heightDp)).apply { bottomMargin = dp(ExtraRowStyle.GAP_DP) }
        row.setOnTouchListener { v, e -> onRowTouch(v, e) }
    }

    /** 胶囊行：图标 + 两行字，右侧按钮由调用方追加 */
    private fun textRow(icon: View, title: View, sub: View, heightDp: Int = ExtraRowStyle.HEIGHT_DP) =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = ExtraCapsuleRows.capsuleBackground(context).apply { cornerRadius = dp(heightDp) / 2f }
            setPadding(dp(10), 0, dp(12), 0)
            prepare(this, heightDp)
            addView(icon)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(sub)
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }

    private fun icon(sizeDp: Int) = ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply { rightMargin = dp(10) }
        scaleType = ImageView.ScaleType.CENTER_CROP
        outlineProvider = AvatarCircleOutline()
        clipToOutline = true
    }

    private fun line(sp: Float, color: Int) = TextView(context).apply {
        textSize = sp
        setTextColor(color)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private fun mediaButton(kind: Int, cmd: String) = MediaIconButton(context, kind).apply {
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        setOnClickListener { mediaCmd(cmd) }
    }

    private fun callButton(res: Int) = ImageView(context).apply {
        setImageResource(res)
        layoutParams = LinearLayout.LayoutParams(dp(36), dp(36)).apply { leftMargin = dp(6) }
    }

    companion object {
        private const val MUSIC_HEIGHT_DP = 62
        private const val SUB_COLOR = "#B3FFFFFF"
        /** Flyme 状态栏歌词：ticker 带此标志时按歌词显示 */
        private const val FLAG_LYRIC = 0x01000000

        /** 媒体播放器通知（在 system_server/SystemUI 里调用：纯函数，不抛异常） */
        fun isMedia(n: Notification): Boolean = runCatching {
            n.extras?.containsKey(Notification.EXTRA_MEDIA_SESSION) == true ||
                n.extras?.getString(Notification.EXTRA_TEMPLATE)?.contains("MediaStyle") == true ||
                n.category == Notification.CATEGORY_TRANSPORT
        }.getOrDefault(false)
    }
}
