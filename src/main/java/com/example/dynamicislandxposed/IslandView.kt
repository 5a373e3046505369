/*
 * Shows an overlay window that renders a notification as a pill-shaped capsule and can turn that
 * same window into a small badge bubble. show() creates the window on first use by trying window
 * types in order. It then positions and sizes the window from an IslandPrefs snapshot, expands it
 * through startExpand or applyFrame, and arms auto-hide through CapsuleCountdown. The touch
 * listener tells taps, horizontal swipe-to-dismiss and upward fade-dismiss apart. hide() goes
 * through collapseTo and finishCollapse, which either switch to the bubble with enterFlowerMode,
 * hand the badge to DockBus docking, or remove the window with cleanupView; flags such as
 * isExpanded, isCollapsing, flowerMode and docked decide which paths may still move the window.
 */
package com.example.dynamicislandxposed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * systemWindow chooses the list of window types to try, whether reflection hints are written into
 * the window params, and whether badge, icon, media and config state come from
 * IslandSystemUiHost/IslandBridge or from the local IslandInbox, DockBus and IslandPrefs.
 */
class IslandView(
    private val context: Context,
    private val systemWindow: Boolean = true,   // 独立 App 可改 false，用普通应用窗口
) {

    /**
     * Every addView, updateViewLayout and removeView on the single overlay window goes through
     * this manager. Changes written into wmParams only take effect after updateViewLayout is
     * called.
     */
    internal val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Root of the overlay; null means no window is attached. All view and layout-param references
     * below are set together in createIslandView and cleared together in cleanupView.
     */
    private var islandView: FrameLayout? = null
    private var iconLayoutParams: FrameLayout.LayoutParams? = null
    private var textLayoutParams: FrameLayout.LayoutParams? = null
    private var islandBackground: GradientDrawable? = null
    /**
     * A single mutable params object shared by every animator and gesture: each one writes x, y,
     * width or height in place and then calls updateViewLayout.
     */
    private var wmParams: WindowManager.LayoutParams? = null
    private var appIconView: ImageView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var textContainerView: LinearLayout? = null
    /**
     * The hit pad, plate and flower view exist for bubble mode only; they stay GONE while the
     * window shows the capsule.
     */
    private var flowerHitPad: View? = null
    private var flowerPlate: View? = null
    private var flowerView: FlowerView? = null

    /**
     * Main-looper handler, so posted callbacks such as the 10 s preview hide run on the UI thread
     * that owns the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var hideRunnable: Runnable? = null
    private var lingerRunnable: Runnable? = null
    private var expandAnimator: ValueAnimator? = null
    private var collapseAnimator: ValueAnimator? = null
    private var swipeAnimator: ValueAnimator? = null
    private var fadeAnimator: ValueAnimator? = null

    /**
     * Set when the expand animation ends or when show() redraws at full size; cleared by collapse,
     * fly-out and cleanupView.
     */
    private var isExpanded = false
    /**
     * 0 while no window exists; otherwise it holds the first type that createIslandView managed to
     * add.
     */
    var chosenWindowType = 0
        private set

    var onDismissed: (() -> Unit)? = null
    /** 胶囊单击：设置后由调用方接管启动动作 */
    var onCapsuleTap: (() -> Unit)? = null
    /** 气泡点击（进入气泡模式后使用） */
    var onFlowerTap: (() -> Unit)? = null
    /** 气泡左右滑动关闭 */
    var onFlowerSwipe: (() -> Unit)? = null
    /**
     * Together with flowerMode, sends taps and touches to the bubble handling instead of the
     * capsule handling.
     */
    private var docked = false
    /**
     * True during a collapse fade or a swipe fly-out; while set, both reposition methods do
     * nothing and a second collapseTo is ignored.
     */
    private var isCollapsing = false
    /**
     * A preview window is made untouchable, hides itself after 10 s, and may not replace a real
     * message that is currently expanded.
     */
    internal var isPreview = false
    private var isSwiping = false
    /**
     * The last title, text, package and PendingIntent are kept so a capsule tap can open the
     * notification after show() returns.
     */
    private var lastTitle = ""
    private var lastText = ""
    private var lastPkg = ""
    private var lastPending: PendingIntent? = null
    /**
     * Used until the first show() or updateDock supplies a real snapshot.
     */
    private var lastConfig = IslandPrefs.Snapshot(xDp = 0, yDp = 8, widthPercent = 92)
    /**
     * A single instance, so removeCallbacks can cancel a pending preview hide before a new one is
     * posted.
     */
    private val previewHideRunnable = Runnable { hide(animate = false) }

    // 依次尝试的窗口类型；非系统窗口只用 APPLICATION_OVERLAY(2038)。
    private val windowTypes = if (systemWindow)
        /**
         * Tried in this order by createIslandView; the first type that addView accepts is kept.
         */
        intArrayOf(2038, 2017, 2041, 2040, 2015) else intArrayOf(2038)

    // 拖动状态
    internal var dragStartX = 0
    private var dragStartY = 0
    private var downRawX = 0f
    private var downRawY = 0f
    private var verticalSwiping = false

    // 气泡模式状态（同窗口形态切换）
    private var flowerMode = false          // 当前胶囊窗口是否正以气泡渲染
    /**
     * Always kept in 0..99 by setBadge, showFlower and hide.
     */
    private var badgeCount = 0              // 当前气泡红点数
    /**
     * Filled lazily by flowerAppIcons and never cleared, so a package's icon is looked up from
     * PackageManager only once per instance.
     */
    private val iconCache = HashMap<String, Drawable>(8)   // 气泡抽屉图标缓存（包名→图标）
    /** 气泡抽屉候选 App 图标：系统窗口取宿主 IslandSystemUiHost，否则取本地 IslandInbox */
    private fun flowerAppIcons(): List<Drawable> {
        // A system window takes the host's package list; a local window takes the first six inbox
        // groups.
        val pkgs = if (systemWindow) IslandSystemUiHost.lastIconPkgs
                   else IslandInbox.groups().take(6).map { it.pkg }
        val pm = context.packageManager
        // The second take(6) also caps the host list. Packages that yield no icon are dropped by
        // mapNotNull.
        return pkgs.take(6).mapNotNull { pkg ->
            iconCache.getOrPut(pkg) {
                // Falls back to the default activity icon. If both lookups fail, the
                // return@mapNotNull leaves the getOrPut block before anything is stored, so the
                // package is skipped and tried again on the next call.
                runCatching { pm.getApplicationIcon(pkg) }.getOrNull()
                    ?: runCatching { pm.getDefaultActivityIcon() }.getOrNull()
                        ?: return@mapNotNull null
            }
        }
    }

    /** 媒体停靠状态：系统窗口看宿主，否则看 DockBus */
    private fun mediaHome(): Boolean =
        if (systemWindow) IslandSystemUiHost.mediaDockAlive() else DockBus.mediaDocked

    /** 当前角标：系统窗口取宿主，否则取本地 IslandInbox */
    private fun currentBadge(): Int =
        if (systemWindow) IslandSystemUiHost.lastBadge else IslandInbox.size

    /** 刘海预留变化时重新定位 */
    private val reserveHook: () -> Unit = { repositionForReserve() }

    /** 配置变化时重新定位 */
    private val configHook: () -> Unit = { repositionForReserve() }

    /**
     * Called by the notch-reserve and config observers. It recomputes the target y with the same
     * formulas that show() and enterFlowerMode use, then animates to it only when it differs from
     * the current y.
     */
    private fun repositionForReserve() {
        val p = wmParams ?: return
        val root = islandView ?: return
        // Docked and collapsing windows are driven by other code paths, so a reserve change must
        // not move them.
        if (docked || isCollapsing) return                       // 点滴池/收起：不干预
        // The reserve height is added in both branches, just as show() and enterFlowerMode add it.
        val base = LiveReserve.px(context)
        val y = when {
            flowerMode -> {
                // A system window uses the snapshot pushed into lastConfig; a local window reloads
                // prefs each time, so edits made in settings are picked up here.
                val cfg = if (systemWindow) lastConfig else IslandPrefs.load(context)
                val hole = if (cfg.flowerInCutout) CutoutHole.of(context) else null
                // The dock size is clamped to 14..72 dp, so for example dockDp 100 gives 72 dp.
                val size = dp(cfg.dockDp.coerceIn(14, 72))
                // Subtracting half the size puts the bubble's centre on the hole's centre.
                // Example: centerY 60 px with size 40 px gives y = 40 plus the Y tweak and the
                // reserve.
                if (hole != null) hole.centerY - size / 2 + dp(cfg.dockYDp) + base
                else layoutY(cfg.dockYDp.coerceIn(-120, 300)) + base
            }
            else -> layoutY(lastConfig.yDp) + (if (DockBus.mediaExpanded) dp(MEDIA_GAP_DP) else 0) + base
        }
        // Returning early avoids restarting an animation on every callback when nothing actually
        // changed.
        if (p.y == y) return
        // Cancelling first keeps two shift animators from writing p.y at the same time.
        stackAnimator?.cancel()
        stackAnimator = CapsuleAnimator.shiftY(root, p, p.y, y, {
            runCatching { wm.updateViewLayout(root, p) }
        })
        stackAnimator?.start()
    }

    /**
     * Public entry for when DockBus.mediaExpanded changes. It moves only the capsule, adding
     * MEDIA_GAP_DP (68 dp) below the expanded media when that flag is set.
     */
    fun repositionForMedia() {
        val p = wmParams ?: return
        val root = islandView ?: return
        if (flowerMode || docked || isCollapsing) return        // 只调胶囊，不动气泡/点滴池
        val y = layoutY(lastConfig.yDp) + (if (DockBus.mediaExpanded) dp(MEDIA_GAP_DP) else 0) +
                LiveReserve.px(context)
        if (p.y == y) return
        stackAnimator?.cancel()
        stackAnimator = CapsuleAnimator.shiftY(root, p, p.y, y, {
            runCatching { wm.updateViewLayout(root, p) }
        })
        stackAnimator?.start()
    }
    /**
     * Shared by both reposition methods and cancelled by cleanupView and dismissQuietly.
     */
    private var stackAnimator: ValueAnimator? = null

    /** 上一次展示内容的键，用于短时间重复投递熔断。 */
    private var lastKey: String? = null
    /**
     * elapsedRealtime of the last accepted real show. Together with lastKey it forms the 1500 ms
     * duplicate window.
     */
    private var lastKeyAt = 0L
    /**
     * Clears any stored hide runnable and, unless a finger is down, hands the countdown to
     * CapsuleCountdown with hide() as the action. A system window also sends the same duration and
     * deadline to the host.
     */
    internal fun scheduleHide() {
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
        if (heldDown) return  // 按压中，停在展开态不倒计时
        // 倒计时交给 CapsuleCountdown；系统窗口同时通知宿主计时
        CapsuleCountdown.showMessage(this, { hide() }, lastConfig.mediaCollapseMs)
        if (systemWindow) {
            IslandBridge.capsuleTimer(
                context, 1, lastConfig.mediaCollapseMs,
                false,
                CapsuleCountdown.deadlineFor(lastConfig.mediaCollapseMs),
            )
        }
    }

    /**
     * Returns true when the content is shown, and also when the call is skipped as a duplicate or
     * as a preview that must yield. It returns false only when no window can be created or its
     * params are missing.
     */
    fun show(
        title: String,
        text: String,
        pkg: String,
        pending: PendingIntent?,
        config: IslandPrefs.Snapshot,
        isPreview: Boolean,
        expand: Boolean,
        /** 指定的 Y(px)；负数表示自行计算 */
        anchorY: Int = -1,
    ): Boolean {
        // ── 跟随刘海预留变化 ──
        LiveReserve.observe(reserveHook)
        // 配置变化时重新定位
        ConfigWatch.observe(context, configHook)
        // ── 重复刷新熔断 ──
        if (!isPreview && islandView != null) {
            // Example key: package, title and text joined with "|".
            val k = "$pkg|$title|$text"
            val now = SystemClock.elapsedRealtime()
            // The same key within 1500 ms returns without touching the views; after that it is
            // shown again. The check runs only when a real window already exists.
            if (k == lastKey && now - lastKeyAt < 1500) return true
            lastKey = k; lastKeyAt = now
        }
        // 真实消息正展开时不让预览覆盖
        if (isPreview && isExpanded && !this.isPreview) return true

        // An upward fade in progress is cancelled here so its end callback cannot hide the new
        // content.
        hideRunnable?.let { handler.removeCallbacks(it) }
        fadeAnimator?.cancel(); fadeAnimator = null

        // Stored before any view work, because taps, repositioning and collapse read these later.
        lastTitle = title; lastText = text; lastPkg = pkg
        lastPending = pending; lastConfig = config

        // 切回胶囊形态，并撤掉点滴池
        exitFlower()
        // Removes DockBus's dock, since the capsule now takes its place.
        DockBus.remove()
        // The window is created lazily on the first show, or on the first show after cleanupView.
        if (islandView == null) {
            // Fails when every window type in windowTypes was rejected.
            if (!createIslandView()) return false
        }
        val root = islandView ?: return false
        root.visibility = View.VISIBLE
        val p = wmParams ?: return false

        // An empty package or a failed lookup gives null, and the icon view is then hidden.
        val appIcon = runCatching {
            if (pkg.isNotEmpty()) context.packageManager.getApplicationIcon(pkg) else null
        }.getOrNull()
        if (appIcon != null) { appIconView?.setImageDrawable(appIcon); appIconView?.visibility = View.VISIBLE }
        else appIconView?.visibility = View.GONE

        // An empty title falls back to the package name.
        titleView?.text = title.ifEmpty { pkg }
        contentView?.text = text
        contentView?.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        // 气泡点击转发
        DockBus.messageTap = onFlowerTap
        // Set again on every show, replacing the listener set in createIslandView.
        root.setOnClickListener { handleWindowTap() }

        // The X offset is clamped to -300..300 dp from the horizontal centre, since gravity is
        // CENTER_HORIZONTAL.
        p.x = dp(config.xDp.coerceIn(-300, 300))
        // Y：传入值优先，否则按配置计算并叠加媒体间距与刘海预留
        val islandOwnY = layoutY(config.yDp) +
                (if (DockBus.mediaExpanded) dp(MEDIA_GAP_DP) else 0)
        // A non-negative anchorY is used as-is, with no reserve and no media gap added. Otherwise,
        // e.g. yDp 8 with media expanded gives layoutY(8) + 68 dp + the reserve.
        p.y = if (anchorY >= 0) anchorY
              else islandOwnY + LiveReserve.px(context)

        // 宽度按屏幕比例，但 ≤ 最大、≥ 最小
        val maxWidth = (context.resources.displayMetrics.widthPixels * (config.widthPercent.coerceIn(60, 100) / 100f)).toInt()
        // Example at 1080 px wide, density 3 and 92%: maxWidth is 993 px, capped to 320 dp (960
        // px); it is never below 130 dp (390 px).
        val expandedWidth = maxWidth.coerceAtMost(dp(MAX_CAPSULE_DP)).coerceAtLeast(dp(MIN_WIDTH_DP))

        // Fixed at 62 dp (186 px at density 3); the width is the only part that depends on the
        // screen.
        val expandedHeight = dp(EXPANDED_HEIGHT_DP)
        // Applies the new position before touchability and size are changed below.
        runCatching { wm.updateViewLayout(root, p) }
        // Assigned only after the yield check above, which compared against the previous value.
        this.isPreview = isPreview

        // 预览不接收触摸
        if (isPreview) {
            // FLAG_NOT_TOUCHABLE lets touches pass through the preview to whatever lies
            // underneath.
            p.flags = p.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            runCatching { wm.updateViewLayout(root, p) }
        } else {
            // Clears the flag again, because the window object is reused after a preview.
            p.flags = p.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
            runCatching { wm.updateViewLayout(root, p) }
        }

        // An already expanded capsule is redrawn at full size in place. Lingering and pending
        // collapse work, a running collapse fade included, is cancelled so it cannot hide the new
        // content; the fade's end listener goes first, as it would finish the collapse.
        if (expand && !isExpanded) startExpand(p, expandedWidth, expandedHeight)
        else {
            collapseAnimator?.removeAllListeners(); collapseAnimator?.cancel(); collapseAnimator = null
            // pendingAfter is dropped so a callback from the cancelled collapse cannot run later.
            expandAnimator?.cancel(); lingerRunnable?.let { handler.removeCallbacks(it) }; lingerRunnable = null; pendingAfter = null
            root.alpha = 1f
            isCollapsing = false
            // Final expanded frame: 14/8 dp padding, a 12 dp icon–text gap and fully opaque text.
            applyFrame(p, expandedWidth, expandedHeight, dp(14), dp(8), dp(12), 1f)
            isExpanded = true
        }

        // Diagnostic event that records the package, a 16-character title excerpt, the preview
        // flag and the final y.
        IslandTapDiag.recordEvent(context, "SHOW", "独立大胶囊", "IslandView(旧)", "pkg=$pkg title=${title.take(16)} preview=$isPreview y=${p.y}")

        // Real messages get the countdown. A preview instead gets a fixed 10 s hide, and any
        // earlier pending one is removed first.
        if (!isPreview) scheduleHide()
        else {
            handler.removeCallbacks(previewHideRunnable)
            handler.postDelayed(previewHideRunnable, 10000)
        }
        return true
    }

    /**
     * New windows start as a 44 dp square, top-centred and 8 dp down; show() or enterFlowerMode
     * resize and move them right after.
     */
    private fun buildParams(type: Int): WindowManager.LayoutParams {
        val initialSize = dp(CIRCLE_DP)
        val params = WindowManager.LayoutParams(
            initialSize, initialSize, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )
        // With CENTER_HORIZONTAL, x is an offset from the screen centre, not from the left edge.
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        params.x = 0
        params.y = dp(8)
        // 仅系统窗口设置 token / 受信任覆盖层等提示
        if (systemWindow) applySystemWindowHints(params)
        // On R and later, zero fitInsets types and sides keep system-bar insets from constraining
        // where the window is placed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { params.fitInsetsTypes = 0; params.fitInsetsSides = 0 }
        }
        // 刘海区布局模式：R 及以上用 ALWAYS(3)，否则 SHORT_EDGES(1)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                // Both calls sit inside runCatching, so a failure here leaves the default cutout
                // mode.
                CutoutModeHelper.applyDisplayCutoutMode(params, 3)
            else
                CutoutModeHelper.applyDisplayCutoutMode(params, 1)
        }
        return params
    }

    /**
     * Each step is wrapped in its own runCatching, so a step that fails leaves the others applied.
     */
    private fun applySystemWindowHints(params: WindowManager.LayoutParams) {
        // A fresh Binder token is created for each window.
        runCatching { params.token = Binder() }
        // 反射调用隐藏方法，不存在时忽略
        runCatching {
            WindowManager.LayoutParams::class.java.getMethod("setTrustedOverlay").invoke(params)
        }
        runCatching {
            val field = WindowManager.LayoutParams::class.java.getDeclaredField("privateFlags")
            // The new bit is ORed into the existing privateFlags value, so bits that are already
            // set stay set.
            field.isAccessible = true; field.setInt(params, field.getInt(params) or 0x01000000)
        }
    }

    /**
     * Grows the window from a circle to the expanded capsule. It cancels any collapse or linger
     * work first, and isExpanded becomes true only when the animation ends.
     */
    private fun startExpand(p: WindowManager.LayoutParams, targetWidth: Int, targetHeight: Int) {
        expandAnimator?.cancel(); collapseAnimator?.cancel()
        lingerRunnable?.let { handler.removeCallbacks(it) }; lingerRunnable = null; pendingAfter = null; isCollapsing = false
        val previewThreshold = dp(EXPANDED_HEIGHT_DP)
        // A current width between 1 px and just under 62 dp is reused as the start circle;
        // anything else, including 0, starts from 44 dp.
        val circleSize = if (p.width in 1 until previewThreshold) p.width else dp(CIRCLE_DP)
        // The start icon is half the circle, with a 12 dp minimum; for example a 44 dp circle
        // gives 22 dp.
        val fromIconSize = (circleSize * 0.50f).toInt().coerceAtLeast(dp(12))
        val targetIconSize = dp(ICON_DP); val targetPadH = dp(14); val targetPadV = dp(8); val targetGap = dp(12)
        // Text alpha 0 marks the frame as small, so the icon is centred and the text is hidden
        // from the first frame.
        applyFrame(p, circleSize, circleSize, 0, 0, 0, 0f, fromIconSize)
        islandView?.alpha = 1f
        // For each t the size, padding, gap and icon size move linearly from the circle to the
        // targets. The text alpha tx stays 0 until t = 0.25 and then rises linearly, e.g. t = 0.5
        // gives about 0.33 and t = 1 gives 1.
        expandAnimator = CapsuleAnimator.expandFrame(
            { t ->
            val tx = ((t - 0.25f) / 0.75f).coerceIn(0f, 1f)
            val w = (circleSize + (targetWidth - circleSize) * t).toInt()
            val h = (circleSize + (targetHeight - circleSize) * t).toInt()
            val padH = (targetPadH * t).toInt(); val padV = (targetPadV * t).toInt()
            val gap = (targetGap * t).toInt()
            val iconSize = (fromIconSize + (targetIconSize - fromIconSize) * t).toInt()
            applyFrame(p, w, h, padH, padV, gap, tx, iconSize)
        },
            { isExpanded = true },
        )
        expandAnimator?.start()
    }

    /**
     * Bubble and docked states go to handleFlowerTap. Otherwise onCapsuleTap, when set, replaces
     * the default of opening the stored PendingIntent or package and then hiding.
     */
    private fun handleWindowTap() {
        IslandTapDiag.record(context, "窗口点击 flower=$flowerMode docked=$docked badge=$badgeCount")
        IslandTapDiag.recordEvent(context, "CLICK", "独立大胶囊", "IslandView(旧)", "flower=$flowerMode docked=$docked badge=$badgeCount")
        if (flowerMode || docked) { handleFlowerTap(); return }
        // invoke returns Unit, which is never null, so the run block runs only when onCapsuleTap
        // is null.
        onCapsuleTap?.invoke() ?: run { IslandLaunch.open(context, lastPending, lastPkg, false); hide() }
    }
    /**
     * Set on ACTION_DOWN and cleared on up or cancel and in hide(); while it is set, scheduleHide
     * returns without starting a countdown.
     */
    private var heldDown = false        // 手指按住中：暂停自动隐藏
    /**
     * Pauses CapsuleCountdown; a system window also reports the press to the host timer.
     */
    private fun capsuleTouchDown() {
        CapsuleCountdown.touchDown()
        if (systemWindow) IslandBridge.capsuleTimer(context, 2, lastConfig.mediaCollapseMs, false)
    }
    /**
     * Resumes CapsuleCountdown and, for a system window, reports the release to the host.
     */
    private fun capsuleTouchUp() {
        CapsuleCountdown.touchUp()
        if (systemWindow) IslandBridge.capsuleTimer(context, 3, lastConfig.mediaCollapseMs, false)
    }

    /**
     * A single listener handles all gestures. Because it consumes the event stream, clicks reach
     * the click listener only through the explicit performClick calls.
     */
    private fun attachSwipeHandler(root: View, p: WindowManager.LayoutParams) {
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        root.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Each gesture starts from fresh anchors and clears both direction locks.
                    downRawX = event.rawX; downRawY = event.rawY; dragStartX = p.x; dragStartY = p.y; verticalSwiping = false; isSwiping = false
                    // Cancelling a running spring and restoring alpha lets a new touch catch a
                    // window that is still bouncing back.
                    swipeAnimator?.cancel(); root.alpha = 1f; heldDown = true
                    // 按住时暂停倒计时
                    capsuleTouchDown()
                    // Any pending hide and linger are removed so they cannot fire under the
                    // finger.
                    hideRunnable?.let { handler.removeCallbacks(it) }
                    lingerRunnable?.let { handler.removeCallbacks(it) }
                    if (flowerMode || docked) IslandTapDiag.record(context, "花朵触摸 down=(${event.rawX.toInt()},${event.rawY.toInt()})")
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downRawX; val dy = event.rawY - downRawY
                    // The bubble accepts only horizontal swipes, with a stricter start: more than
                    // twice the slop and |dx| above 1.5 × |dy|. For example, a 24 px slop needs 48
                    // px.
                    if (flowerMode || docked) {
                        if (!isSwiping && abs(dx) > touchSlop * 2f && abs(dx) > abs(dy) * 1.5f) isSwiping = true
                        if (isSwiping) {
                            p.x = (dragStartX + dx).toInt()
                            // Alpha falls linearly to 0.4 as |dx| reaches the dismiss threshold
                            // and stays there beyond it.
                            root.alpha = (1f - (abs(dx) / dismissThreshold(p)).coerceIn(0f, 1f) * 0.6f)
                            runCatching { wm.updateViewLayout(root, p) }
                        }
                        // Returns here so the capsule direction logic below never runs for the
                        // bubble.
                        return@setOnTouchListener true
                    }
                    // The capsule locks one direction once movement passes half the slop; vertical
                    // wins a tie. The expand animation is cancelled so it stops writing the frame.
                    if (!isSwiping && !verticalSwiping) {
                        if (abs(dy) > touchSlop * 0.5f && abs(dy) >= abs(dx)) { verticalSwiping = true; expandAnimator?.cancel() }
                        else if (abs(dx) > touchSlop * 0.5f && abs(dx) > abs(dy)) { isSwiping = true; expandAnimator?.cancel() }
                    }
                    when {
                        verticalSwiping -> {
                            // Only upward movement counts; dragging down is clamped to 0, so the
                            // capsule never goes below where it started.
                            val dyc = if (dy < 0) dy else 0f
                            p.y = (dragStartY + dyc).toInt()
                            // Example: 55 dp upward gives alpha 1 − 0.5 × 0.9 = 0.55; at 110 dp or
                            // more it reaches 0.1.
                            root.alpha = 1f - (-dyc / dp(VERTICAL_FADE_DP)).coerceIn(0f, 1f) * 0.9f
                            runCatching { wm.updateViewLayout(root, p) }
                        }
                        isSwiping -> {
                            p.x = (dragStartX + dx).toInt()
                            // Same fade rule as the bubble swipe, down to 0.4 at the threshold.
                            root.alpha = 1f - (abs(dx) / dismissThreshold(p)).coerceIn(0f, 1f) * 0.6f
                            runCatching { wm.updateViewLayout(root, p) }
                        }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // For the bubble, a swipe past the threshold flies out and calls
                    // onFlowerSwipe, a shorter one springs back, and an UP with no swipe counts as
                    // a click.
                    if (flowerMode || docked) {
                        if (isSwiping) {
                            isSwiping = false; val dx = event.rawX - downRawX
                            if (abs(dx) >= dismissThreshold(p)) { swipeOutAndRemove(p, if (dx < 0) -1 else 1); onFlowerSwipe?.invoke() }
                            else springBack(p)
                        } else if (event.actionMasked == MotionEvent.ACTION_UP) root.performClick()
                        // heldDown is cleared here because this branch returns before the shared
                        // reset at the end.
                        heldDown = false
                        return@setOnTouchListener true
                    }
                    when {
                        // Past the threshold the capsule flies off in the swipe direction;
                        // otherwise it springs back to dragStartX.
                        isSwiping -> { val dx = event.rawX - downRawX; isSwiping = false
                            if (abs(dx) >= dismissThreshold(p)) swipeOutAndRemove(p, if (dx < 0) -1 else 1)
                            else springBack(p) }
                        verticalSwiping -> { verticalSwiping = false
                            val dy = event.rawY - downRawY
                            // Dismiss needs an ACTION_UP at least 110 × 0.4 = 44 dp above the
                            // start. A cancel, or a shorter move, springs back up.
                            if (event.actionMasked == MotionEvent.ACTION_UP && -dy >= dp(VERTICAL_FADE_DP) * UP_DISMISS_RATIO)
                                fadeOutUp(p, root, onDone = IslandViewSwipeUpHide(this))
                            else springBackUp(p, root, dragStartY) }
                        else -> if (event.actionMasked == MotionEvent.ACTION_UP) {
                            // No direction was locked, so the movement stayed under half the slop.
                            val dy = event.rawY - downRawY
                            when {
                                -dy >= dp(VERTICAL_FADE_DP) * UP_DISMISS_RATIO -> fadeOutUp(p, root, onDone = IslandViewSwipeUpHide(this))
                                // Movement over 2 px is treated as a nudge: alpha is restored and
                                // there is no click.
                                abs(dy) > 2f || abs(event.rawX - downRawX) > 2f -> {
                                    root.alpha = 1f; runCatching { wm.updateViewLayout(root, p) }
                                }
                                else -> root.performClick()
                            }
                        }
                    }
                    // Releases the hold and resumes the countdown for all capsule outcomes.
                    heldDown = false; capsuleTouchUp()
                }
                else -> return@setOnTouchListener false
            }
            // Every handled action is consumed; other actions return false above.
            true
        }
    }

    /**
     * Lifts the window 28 dp while fading, then runs onDone through IslandViewFadeOutEnd. It is
     * stored in fadeAnimator so a new show() can cancel it.
     */
    private fun fadeOutUp(p: WindowManager.LayoutParams, view: View, onDone: () -> Unit) {
        fadeAnimator?.cancel()
        val startY = p.y; val startAlpha = view.alpha; val endY = startY - dp(28)
        fadeAnimator = CapsuleAnimator.fadeUp(
            view,
            p,
            startY,
            endY,
            startAlpha,
            { runCatching { wm.updateViewLayout(view, p) } },
            IslandViewFadeOutEnd(onDone),
        )
        fadeAnimator?.start()
    }

    /**
     * Animates y back to the drag's starting y and restores alpha from its current value.
     */
    private fun springBackUp(p: WindowManager.LayoutParams, view: View, startY: Int) {
        fadeAnimator?.cancel()
        val fromY = p.y; val fromAlpha = view.alpha
        fadeAnimator = CapsuleAnimator.springUp(
            view,
            p,
            fromY,
            startY,
            fromAlpha,
            { runCatching { wm.updateViewLayout(view, p) } },
        )
        fadeAnimator?.start()
    }

    /**
     * 35% of the window width, clamped to 48..120 dp. At density 3, a 960 px capsule gives 336 px,
     * and a 144 px bubble gives 50.4 px, which is raised to 144 px.
     */
    private fun dismissThreshold(p: WindowManager.LayoutParams): Float =
        (p.width * 0.35f).coerceIn(dp(48).toFloat(), dp(120).toFloat())

    /**
     * Returns x to dragStartX; IslandViewSpringBack is passed as the end handler.
     */
    private fun springBack(p: WindowManager.LayoutParams) {
        val view = islandView ?: return
        val fromX = p.x
        swipeAnimator?.cancel()
        swipeAnimator = CapsuleAnimator.springX(
            view,
            p,
            fromX,
            dragStartX,
            { runCatching { wm.updateViewLayout(view, p) } },
            IslandViewSpringBack(p, this, view),
        )
        swipeAnimator?.start()
    }

    /**
     * Sets isCollapsing so that repositioning and collapseTo leave the window alone during the
     * fly-out.
     */
    private fun swipeOutAndRemove(p: WindowManager.LayoutParams, direction: Int) {
        val view = islandView ?: return
        isCollapsing = true
        hideRunnable?.let { handler.removeCallbacks(it) }
        lingerRunnable?.let { handler.removeCallbacks(it) }
        lingerRunnable = null
        expandAnimator?.cancel(); collapseAnimator?.cancel()
        val fromX = p.x
        // The target is 90% of the screen width from the start x; for example, at 1080 px a left
        // swipe ends at dragStartX − 972.
        val toX = (dragStartX + direction * (context.resources.displayMetrics.widthPixels * 0.9f)).toInt()
        swipeAnimator?.cancel()
        swipeAnimator = CapsuleAnimator.flyOutX(
            view,
            p,
            fromX,
            toX,
            { runCatching { wm.updateViewLayout(view, p) } },
            {
                // The window is removed without collapsing to a bubble or docking, and only then
                // is onDismissed called.
                cleanupView()
                isExpanded = false; isCollapsing = false
                onDismissed?.invoke()
            },
        )
        swipeAnimator?.start()
    }

    /**
     * Collapses the capsule, or the bubble when one is shown. animate = false skips the fade and
     * runs finishCollapse at once.
     */
    fun hide(animate: Boolean = true) {
        if (islandView != null || flowerMode) IslandTapDiag.recordEvent(context, "HIDE", "独立大胶囊", "IslandView(旧)", "flower=$flowerMode badge=$badgeCount animate=$animate")
        heldDown = false
        CapsuleCountdown.hideMessage(this)
        handler.removeCallbacks(previewHideRunnable)
        // The badge is refreshed from the host or the inbox, clamped to 0..99, unless this hide
        // ends a preview.
        if (!isPreview) { badgeCount = currentBadge().coerceIn(0, 99); flowerView?.setBadge(badgeCount) }   // 预览隐藏时不刷新角标
        isPreview = false

        // 气泡态：无角标且无媒体时才移除窗口
        if (flowerMode) {
            // A bubble stays while there is a badge or media, and is removed only when both are
            // gone.
            if (badgeCount <= 0 && !mediaHome()) { flowerMode = false; DockBus.islandOwnsFlower = false; cleanupView() }
            return
        }
        // With no window there is nothing to collapse, so only the flag is reset.
        if (islandView == null) { isExpanded = false; return }
        // Decides whether the collapse should end as a bubble rather than a removed window.
        val keepFlower = badgeCount > 0 || mediaHome()           // 还有未读消息 / 播放中 → 胶囊收起后折叠成气泡
        if (!animate) {
            // Without params the window is simply removed; with them the collapse completes
            // immediately and with the same outcome as an animated one.
            val p = wmParams ?: run { cleanupView(); return }
            pendingKeepFlower = keepFlower
            finishCollapse(p); return
        }
        collapseWindow(keepFlower)
    }

    /**
     * Collapses using the current window params and no follow-up callback.
     */
    private fun collapseWindow(keepFlower: Boolean) {
        collapseTo(wmParams, keepFlower)
    }

    // 收起后是否折叠成气泡
    private var pendingKeepFlower = true

    /** 收起结束：能转气泡则转气泡，否则有角标时交给点滴池停靠，最后移除窗口 */
    private fun finishCollapse(p: WindowManager.LayoutParams) {
        // enterFlowerMode also returns true when it delegated the bubble or removed the window,
        // and either case counts as handled.
        if (pendingKeepFlower && enterFlowerMode(p)) {
            isCollapsing = false; isExpanded = false
            pendingAfter?.invoke(); pendingAfter = null; return
        }
        // Only a real, non-preview badge is handed to DockBus's own dock window, at the clamped
        // dock size.
        if (badgeCount > 0 && !isPreview) {
            DockBus.messageTap = onFlowerTap
            DockBus.dock(context, lastConfig.dockDp.coerceIn(14, 72), badgeCount, systemWindow)
            docked = true
        }
        isExpanded = false
        isCollapsing = false
        cleanupView()
        // The follow-up callback runs once, after the window is gone, and is then cleared.
        pendingAfter?.invoke(); pendingAfter = null
    }

    /**
     * Fades the capsule and then calls finishCollapse. With no window or params, `after` runs at
     * once; a call made during a collapse is ignored, including its `after`.
     */
    private fun collapseTo(p: WindowManager.LayoutParams?, keepFlower: Boolean, after: (() -> Unit)? = null) {
        hideRunnable?.let { handler.removeCallbacks(it) }; hideRunnable = null
        if (islandView == null || p == null) { isExpanded = false; after?.invoke(); return }
        if (isCollapsing) return
        isCollapsing = true
        pendingAfter = after; pendingKeepFlower = keepFlower
        // Stops expand or an earlier collapse so only this fade drives the view.
        expandAnimator?.cancel(); collapseAnimator?.cancel()
        val view = islandView ?: run { isCollapsing = false; after?.invoke(); return }
        view.alpha = 1f
        // Runs finishCollapse with the same params object once the fade ends.
        collapseAnimator = CapsuleAnimator.fadeOut(view) { finishCollapse(p) }
        collapseAnimator?.start()
    }
    /**
     * The callback collapseTo is given, run at the end of finishCollapse; show() and startExpand
     * drop it.
     */
    private var pendingAfter: (() -> Unit)? = null

    /**
     * Stops observing, removes the window and resets every reference and mode flag. With no window
     * it returns after cancelling stackAnimator.
     */
    private fun cleanupView() {
        runCatching { LiveReserve.unobserve(reserveHook) }
        runCatching { ConfigWatch.unobserve(configHook) }
        stackAnimator?.cancel()
        val root = islandView ?: return
        // onWindowRemoved 只配对一次 onWindowAdded；移除失败时不递减
        if (runCatching { wm.removeView(root) }.isSuccess) {
            onWindowRemoved()
            // 窗口移除后立即回执宿主
            if (systemWindow) runCatching { IslandSystemUiHost.ackNow(context) }
        }
        // The views belonged to the removed window, so the next show() or showFlower must rebuild
        // them.
        islandView = null; appIconView = null; titleView = null; contentView = null
        textContainerView = null; iconLayoutParams = null; textLayoutParams = null
        flowerView = null; flowerPlate = null; flowerHitPad = null
        docked = false
        flowerMode = false
        DockBus.islandOwnsFlower = false
        islandBackground = null; wmParams = null; chosenWindowType = 0
        isExpanded = false
    }

    /**
     * Cancels timers and all four main animators before removing the window.
     */
    fun destroy() {
        hideRunnable?.let { handler.removeCallbacks(it) }
        lingerRunnable?.let { handler.removeCallbacks(it) }
        expandAnimator?.cancel(); collapseAnimator?.cancel(); swipeAnimator?.cancel(); fadeAnimator?.cancel()
        cleanupView()
    }

    /**
     * Removes the window at once, with no collapse, no bubble, no docking and no onDismissed; it
     * also removes DockBus's own window.
     */
    fun dismissQuietly() {
        if (islandView != null) IslandTapDiag.recordEvent(context, "HIDE", "独立大胶囊", "IslandView(旧)", "原因=dismissQuietly 让位给大面板 flower=$flowerMode")
        hideRunnable?.let { handler.removeCallbacks(it) }; hideRunnable = null
        collapseAnimator?.cancel(); expandAnimator?.cancel(); fadeAnimator?.cancel(); stackAnimator?.cancel()
        isCollapsing = false
        DockBus.islandOwnsFlower = false
        DockBus.removeOwnWindow()
        cleanupView(); isExpanded = false
    }

    fun isPreviewShowing(): Boolean = isPreview
    /**
     * Hides only a preview, without animation.
     */
    fun hidePreviewIfShowing() { if (isPreview) hide(animate = false) }
    val hasWindow: Boolean get() = islandView != null

    /** 是否处于气泡态，或已交给点滴池停靠 */
    fun isFlowerMode(): Boolean = flowerMode || docked
    /** 气泡视图当前宽度（px） */
    fun flowerSizePx(): Int = flowerView?.width ?: 0

    /** 刷新气泡抽屉图标；角标由 setBadge 管 */
    fun refreshFlowerIcons() { flowerView?.setAppIcons(flowerAppIcons()) }

    /** 气泡当前显示的图标数 */
    fun flowerIconCount(): Int = flowerView?.iconCount ?: 0
    /** 直接把窗口放到指定 Y（px），不做动画。 */
    fun placeAtY(yPx: Int) {
        // Sets y exactly as given, without adding the reserve or the media gap.
        val p = wmParams ?: return
        val root = islandView ?: return
        p.y = yPx
        runCatching { wm.updateViewLayout(root, p) }
    }
    fun hostRootView(): View? = islandView

    /** 设置气泡角标（0..99）并刷新图标。 */
    fun setBadge(count: Int) {
        // Clamped to 0..99, e.g. 150 becomes 99 and −3 becomes 0. It does not switch between
        // capsule and bubble.
        badgeCount = count.coerceIn(0, 99)
        flowerView?.setBadge(badgeCount)
        refreshFlowerIcons()
    }

    /**
     * 显示气泡：非系统窗口且宿主已注入时交给宿主；无角标且无媒体时撤窗；否则由本窗口渲染。
     */
    fun showFlower(badge: Int, mediaOn: Boolean, forceLocal: Boolean = false): Boolean {
        // A local window defers to the injected host unless forceLocal is set.
        if (!forceLocal && !systemWindow && IslandPrefs.hostInjected(context)) {
            DockBus.islandOwnsFlower = false
            IslandBridge.hostFlower(context, badge)
            log("flower delegated to host injection badge=$badge")
            IslandTapDiag.record(context, "花让位给宿主注入层 badge=$badge")
            return true
        }
        badgeCount = badge.coerceIn(0, 99)
        // Neither a badge nor media means there is nothing to draw, so the window is removed.
        if (badgeCount <= 0 && !mediaOn) {
            DockBus.islandOwnsFlower = false
            cleanupView()
            IslandTapDiag.record(context, "空花撤窗 badge=0 media=false")
            return true
        }
        // A window is created if needed; false when no window type was accepted.
        if (islandView == null && !createIslandView()) return false
        LiveReserve.observe(reserveHook)  // 画花期间同样跟随刘海预留，cleanupView 时撤掉
        val p = wmParams ?: return false
        // Returns enterFlowerMode's result, which is true for every non-error outcome.
        return enterFlowerMode(p)
    }

    /** 更新位置与停靠配置；气泡态时立即重新布局。 */
    fun updateDock(snapshot: IslandPrefs.Snapshot) {
        // Only the position and dock fields are replaced; fields such as mediaCollapseMs and
        // flowerInCutout keep their earlier values.
        lastConfig = lastConfig.copy(
            yDp = snapshot.yDp,
            xDp = snapshot.xDp,
            widthPercent = snapshot.widthPercent,
            dockDp = snapshot.dockDp,
            dockXDp = snapshot.dockXDp,
            dockYDp = snapshot.dockYDp,
        )
        // Only a live bubble is laid out again; the capsule picks up the new values on the next
        // show.
        if (flowerMode) {
            wmParams?.let { enterFlowerMode(it) }
            log("dock updated: ${snapshot.dockDp}dp @${snapshot.dockXDp},${snapshot.dockYDp}")
        }
    }

    /**
     * 进入气泡模式：把同一胶囊窗口改渲染成小气泡（FlowerView，最多 6 个图标）。
     * @return false 表示窗口缺失或布局更新失败
     */
    private fun enterFlowerMode(p: WindowManager.LayoutParams): Boolean {
        // Returns true whenever the bubble is handled: drawn here, delegated, deferred or not
        // needed. It returns false only when views are missing or the layout update fails.
        if (!systemWindow && IslandPrefs.hostInjected(context) && IslandPrefs.systemUiHost(context)) {
            // 宿主已注入且由 SystemUI 承载：气泡交给宿主
            IslandBridge.hostFlower(context, badgeCount)
            flowerMode = false; DockBus.islandOwnsFlower = false
            cleanupView()
            log("skip local flower: host owns it")
            return true    // 不回退到胖胶囊：气泡由宿主注入渲染
        }
        // The status-bar path hides this window (GONE) but keeps it attached; media docking is
        // shown only when there is no badge.
        if (systemWindow && StatusBarIsland.isReady()) {
            flowerMode = false
            DockBus.islandOwnsFlower = false
            StatusBarIsland.setBadge(badgeCount)
            StatusBarIsland.setMediaDocked(badgeCount <= 0 && mediaHome())
            islandView?.visibility = View.GONE
            log("flower delegated to statusbar injection badge=$badgeCount media=${mediaHome()}")
            return true
        }
        // Without the views built by createIslandView, no bubble can be drawn.
        val root = islandView ?: return false
        val fv = flowerView ?: return false
        root.alpha = 1f
        // 既无未读消息也无媒体停靠：撤窗
        if (badgeCount <= 0 && !mediaHome()) { flowerMode = false; DockBus.islandOwnsFlower = false; cleanupView(); log("no flower: badge=0 and no media docked"); return true }

        // 系统窗口尚未收到配置：先撤窗并请求配置，收到后再建
        if (systemWindow && !IslandSystemUiHost.configReceived) {
            // The window is removed and config is requested; drawing resumes when a later call
            // finds the config received.
            flowerMode = false; DockBus.islandOwnsFlower = false; cleanupView()
            IslandBridge.requestConfig(context)
            log("flower deferred: no config yet")
            return true
        }
        // Same config source rule as repositionForReserve.
        val cfg = if (systemWindow) lastConfig else IslandPrefs.load(context)
        // 开启刘海联动时以挖孔为中心并应用 X/Y 微调；否则按停靠配置布局
        val hole = if (cfg.flowerInCutout) CutoutHole.of(context) else null
        // Example: dockDp 26 gives a 26 dp bubble in a window 48 dp wide and 48 + 30 = 78 dp tall.
        val size = dp(cfg.dockDp.coerceIn(14, 72))
        val windowSize = maxOf(size, dp(48))
        val flowerExtraBelow = dp(FLOWER_EXTRA_BELOW_DP)
        val flowerHeight = windowSize + flowerExtraBelow
        p.width = windowSize; p.height = flowerHeight
        p.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        // With gravity centred horizontally, x is the hole's distance from the screen centre; at
        // 1080 px wide with the hole at 540, x is just the dockXDp offset.
        if (hole != null) {
            val screenCenterX = context.resources.displayMetrics.widthPixels / 2
            p.x = hole.centerX - screenCenterX + dp(cfg.dockXDp)
            p.y = hole.centerY - size / 2 + dp(cfg.dockYDp)
        } else {
            p.x = layoutX(cfg.dockXDp.coerceIn(-300, 300))
            p.y = layoutY(cfg.dockYDp.coerceIn(-120, 300))
        }
        p.y += LiveReserve.px(context)  // 叠加刘海预留高度
        // 气泡态：去掉胶囊底色与内边距，隐藏图标与文字
        setIslandPlate(false)
        // Capsule padding would shift the bubble off the window's top-centre.
        root.setPadding(0, 0, 0, 0)
        appIconView?.visibility = View.GONE
        textContainerView?.visibility = View.GONE
        styleFlowerPlate(hole != null)
        // Over a cutout, the plate is 2 dp larger than the bubble.
        val plateSize = if (hole != null) dp(2) + size else size
        flowerPlate?.layoutParams = FrameLayout.LayoutParams(plateSize, plateSize, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
        flowerPlate?.visibility = View.VISIBLE
        fv.layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
        flowerHitPad?.visibility = View.VISIBLE
        // The badge, media state and icons are pushed before the view becomes visible.
        fv.setBadge(badgeCount)
        fv.setMediaActive(DockBus.musicLive)
        fv.setAppIcons(flowerAppIcons())
        fv.visibility = View.VISIBLE
        // 更新失败则隐藏气泡并返回 false，由调用方回退
        val updated = runCatching { wm.updateViewLayout(root, p) }
        // On failure only the flower view is hidden and the flags stay unchanged; finishCollapse
        // then falls through to docking or removal.
        if (updated.isFailure) { fv.visibility = View.GONE; return false }
        // The spin starts only after the window layout succeeded.
        fv.startSpin()
        flowerMode = true; docked = false; isExpanded = false
        DockBus.islandOwnsFlower = true
        // This window now draws the bubble, so DockBus's separate window would duplicate it.
        DockBus.removeOwnWindow()  // 气泡由本窗口渲染，移除 DockBus 自己的窗口
        log("flower mode on island window size=${cfg.dockDp}dp badge=$badgeCount")
        return true
    }
    /**
     * Always restores the capsule plate; the flower-mode state is reset only if the bubble was
     * actually on.
     */
    private fun exitFlower() {
        styleFlowerPlate(false)
        flowerPlate?.visibility = View.GONE
        flowerHitPad?.visibility = View.GONE
        setIslandPlate(true)
        // Even when no bubble is shown, ownership is cleared so DockBus does not assume this
        // window draws it.
        if (!flowerMode) { DockBus.islandOwnsFlower = false; return }
        flowerMode = false
        DockBus.islandOwnsFlower = false
        // The bubble entry set in createIslandView is dropped.
        if (DockBus.islandFlowerShow != null) DockBus.islandFlowerShow = null   // 清除气泡显示入口
        flowerView?.stopSpin()
        flowerView?.visibility = View.GONE
        // The icon is made visible again; show() hides it afterwards if no icon was found.
        appIconView?.visibility = View.VISIBLE
    }
    /** 淡出后移除窗口并执行挂起的回调 */

    private fun fadeOutCircle() {
        val view = islandView ?: return
        val p = wmParams ?: return
        lingerRunnable?.let { handler.removeCallbacks(it) }; lingerRunnable = null
        collapseAnimator?.cancel(); fadeAnimator?.cancel()
        if (!CapsuleAnimator.ENABLED) {
            view.alpha = 0f; runCatching { wm.updateViewLayout(view, p) }; cleanupView(); isCollapsing = false
            pendingAfter?.invoke(); pendingAfter = null; return
        }
        fadeAnimator = ValueAnimator.ofFloat(view.alpha, 0f).apply {
            duration = 0L
            addUpdateListener { anim -> view.alpha = anim.animatedValue as Float; runCatching { wm.updateViewLayout(view, p) } }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) { cleanupView(); isCollapsing = false; pendingAfter?.invoke(); pendingAfter = null }
            })
        }
        fadeAnimator?.start()
    }

    /**
     * Writes the size into p, sets the corner radius to half the height so the ends stay round,
     * lays out the icon and text, and pushes the layout. If there is no root, only p and the
     * radius change.
     */
    private fun applyFrame(p: WindowManager.LayoutParams, width: Int, height: Int, padH: Int, padV: Int, gap: Int, alpha: Float, iconSize: Int = dp(ICON_DP)) {
        val root = islandView
        p.width = width; p.height = height
        islandBackground?.cornerRadius = height / 2f
        if (root == null) return
        root.setPadding(padH, padV, padH, padV)
        // Text alpha at or below 0.01 counts as small: icon centred, text gone. During expand that
        // covers t ≤ 0.25.
        val small = alpha <= 0.01f
        // 文字不可见时图标居中，否则靠左并垂直居中
        iconLayoutParams?.let { lp ->
            lp.width = iconSize; lp.height = iconSize
            lp.gravity = if (small) Gravity.CENTER else (Gravity.START or Gravity.CENTER_VERTICAL)
            lp.leftMargin = 0; lp.rightMargin = 0
            lp.topMargin = 0; lp.bottomMargin = 0
            appIconView?.layoutParams = lp
        }
        // 没有加载到图标时不显示图标视图
        if (!small && appIconView?.drawable != null) appIconView?.visibility = View.VISIBLE
        // The text starts right after the icon; e.g. 32 dp + 12 dp puts it 44 dp from the padding
        // edge.
        textLayoutParams?.let { lp ->
            lp.leftMargin = iconSize + gap; lp.rightMargin = 0; textContainerView?.layoutParams = lp
        }
        textContainerView?.alpha = alpha
        textContainerView?.visibility = if (small) View.GONE else View.VISIBLE
        // Applies the width and height written into p above.
        runCatching { wm.updateViewLayout(root, p) }
    }

    /**
     * Builds the view tree, then adds it with the first window type the system accepts. Fields are
     * assigned only on success, so a failure leaves islandView null and the next call retries.
     */
    private fun createIslandView(): Boolean {
        val root = FrameLayout(context)
        // The corner radius starts at 0 and is set by applyFrame once a height is known.
        val bg = GradientDrawable().apply { setColor(Color.parseColor("#0A0A0C")); cornerRadius = 0f; setStroke(dp(1), Color.parseColor("#26FFFFFF")) }
        root.background = bg; root.elevation = dp(12).toFloat()

        val textContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        val title = TextView(context).apply { setTextColor(Color.WHITE); textSize = 14f; paint.isFakeBoldText = true; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val content = TextView(context).apply { setTextColor(Color.parseColor("#CCFFFFFF")); textSize = 12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)) }
        textContainer.addView(title); textContainer.addView(content)
        val textLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL)

        val icon = ImageView(context).apply { layoutParams = FrameLayout.LayoutParams(dp(CIRCLE_ICON_DP), dp(CIRCLE_ICON_DP), Gravity.CENTER); scaleType = ImageView.ScaleType.FIT_CENTER }
        // 气泡底板：默认隐藏
        val plate = View(context).apply { background = GradientDrawable().apply { setColor(Color.parseColor("#0A0A0C")); cornerRadius = Float.MAX_VALUE }; layoutParams = FrameLayout.LayoutParams(dp(DOCK_DP), dp(DOCK_DP), Gravity.CENTER); visibility = View.GONE }
        // 气泡态内容（同窗口形态切换用）：默认隐藏，切换时显示
        val flower = FlowerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(dp(DOCK_DP), dp(DOCK_DP), Gravity.CENTER); visibility = View.GONE
        }
        // 气泡态透明点击垫：铺满窗口，默认隐藏
        val hitPad = View(context).apply { layoutParams = FrameLayout.LayoutParams(-1, -1); setBackgroundColor(Color.TRANSPARENT); visibility = View.GONE }
        // Add order sets z-order: the hit pad at the bottom, then plate, text and icon, with the
        // flower view on top.
        root.addView(hitPad); root.addView(plate); root.addView(textContainer, textLayoutParams); root.addView(icon); root.addView(flower)

        var winParams: WindowManager.LayoutParams? = null
        // Each failure is logged to IslandWindowDiag, and removeViewImmediate clears any partly
        // attached view before the next type is tried.
        for (t in windowTypes) {
            val p = buildParams(t)
            val result = runCatching { wm.addView(root, p) }
            val error = result.exceptionOrNull()
            if (result.isFailure) IslandWindowDiag.record(t, error)
            if (result.isSuccess) { chosenWindowType = t; log("island window added with type=$t"); winParams = p; break }
            runCatching { wm.removeViewImmediate(root) }   // 万一半挂上残留一个空窗口：立刻拔掉
            log("island window type=$t rejected: ${error?.javaClass?.simpleName}: ${error?.message}")
        }
        val p = winParams ?: return false
        // The live and created counters move only after an add succeeded.
        onWindowAdded()
        // 系统窗口：添加后立即回执宿主
        if (systemWindow) runCatching { IslandSystemUiHost.ackNow(context) }

        // The swipe handler is given the same params object the window was added with.
        attachSwipeHandler(root, p)
        root.setOnClickListener { handleWindowTap() }
        // 设置窗口触摸区域
        IslandTouchRegion.attach(root)
        // 气泡显示入口：由本胶囊窗口切换为气泡
        DockBus.islandFlowerShow = { badge -> showFlower(badge, DockBus.mediaDocked) }

        // References are published only after the window exists, so the rest of the class can
        // treat a non-null islandView as attached.
        islandView = root; flowerHitPad = hitPad; flowerView = flower; flowerPlate = plate; appIconView = icon; titleView = title; contentView = content
        textContainerView = textContainer; this.iconLayoutParams = icon.layoutParams as FrameLayout.LayoutParams; this.textLayoutParams = textLayoutParams
        islandBackground = root.background as? GradientDrawable; wmParams = p; isExpanded = false
        return true
    }

    private fun statusBarHeightPx(): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val px = if (resId > 0) runCatching { context.resources.getDimensionPixelSize(resId) }.getOrDefault(0) else 0
        return if (px > 0) px else dp(32)
    }

    /**
     * Clamps to -60..400 dp before converting, so for example yDp 500 becomes 400 dp.
     */
    private fun safeY(yDp: Int): Int = dp(yDp.coerceIn(-60, 400))
    private fun layoutY(yDp: Int): Int = safeY(IslandLayout.yDp(context, yDp))
    private fun layoutX(xDp: Int): Int = dp(IslandLayout.xDp(context, xDp))
    /**
     * Truncates toward zero; for example 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).toInt()
    private fun log(msg: String) { Log.d(TAG, msg) }
    /**
     * Switches the capsule's dark fill and 1 dp stroke on or off; both are transparent in bubble
     * mode.
     */
    private fun setIslandPlate(visible: Boolean) {
        val bg = islandBackground ?: return
        bg.setColor(if (visible) Color.parseColor("#0A0A0C") else Color.TRANSPARENT)
        bg.setStroke(if (visible) dp(1) else 0, if (visible) Color.parseColor("#26FFFFFF") else Color.TRANSPARENT)
    }
    private fun styleFlowerPlate(cutout: Boolean) {
        flowerPlate?.background = null
    }

    /**
     * Tries onFlowerTap first, then DockBus.mediaTap, and falls back to hide() when neither is
     * set.
     */
    private fun handleFlowerTap() {
        IslandSystemUiHost.noteFlowerTap(badgeCount)
        onFlowerTap?.invoke() ?: DockBus.mediaTap?.invoke() ?: hide()
    }

    companion object {
        private const val CIRCLE_DP = 44
        private const val CIRCLE_ICON_DP = 22
        private const val DOCK_DP = 26
        private const val EXPANDED_HEIGHT_DP = 62
        private const val FLOWER_EXTRA_BELOW_DP = 30
        private const val HOLD_MS = 3000L
        private const val ICON_DP = 32
        private const val LINGER_MS = 900L
        private const val MAX_CAPSULE_DP = 320
        private const val MEDIA_GAP_DP = 68
        private const val MIN_WIDTH_DP = 130
        private const val TAG = "DynamicIsland"
        private const val UP_DISMISS_RATIO = 0.4f
        private const val VERTICAL_FADE_DP = 110

        /**
         * Counts windows successfully added, shared by all instances in the process.
         */
        @Volatile
        var createdTotal = 0
            private set

        /**
         * Increased on each successful add and decreased on each successful remove.
         */
        @Volatile
        var liveWindows = 0
            private set

        fun liveWindowCount(): Int = liveWindows

        fun onWindowAdded() {
            liveWindows = liveWindows + 1
            createdTotal = createdTotal + 1
        }

        /**
         * Never drops below zero, even if removals outnumber adds.
         */
        fun onWindowRemoved() {
            if (liveWindows > 0) liveWindows = liveWindows - 1
        }

        /**
         * Diagnostic text with the live count and the total created.
         */
        fun windowStat(): String = "窗口=$liveWindows/共建$createdTotal"
    }
}
