/*
 * Adds one overlay FrameLayout to a status-bar ViewGroup. The overlay holds a message capsule and
 * a transparent touch pad that carries the flower and the cutout plate. Badge, media flags and
 * config are kept in fields, so the setters work without a container; attach and relayout apply
 * them once views exist. The flower's visibility always comes from refreshFlower, which reads
 * capsuleShowing together with the badge and media flags. Both views share one swipe listener
 * factory: a swipe past the threshold hides everything and fires onDismissed, and pressing the
 * capsule pauses CapsuleCountdown and reports to IslandBridge.
 */
package com.example.dynamicislandxposed

import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * 状态栏注入的超级岛：在 hook 抓到的状态栏 ViewGroup 里加一层容器，画花（FlowerView：角标、唱片、
 * App 图标）和宿主窗口建不出来时的消息胶囊。一个容器两种形态：胶囊显示时花让位，胶囊收起后
 * 有角标或媒体就留花。attach 之前、destroy 之后也可调用（只记状态）。只在主线程使用。
 */
internal object StatusBarIsland {

    /**
     * Used for both the capsule height and its corner radius, which is half the height, so the
     * capsule has fully rounded ends.
     */
    private const val CAPSULE_HEIGHT_DP = 62
    /**
     * Extra downward shift of the capsule while mediaExpanded is true.
     */
    private const val MEDIA_GAP_DP = 68
    private const val PREVIEW_MS = 10_000L

    /**
     * Only used to schedule and cancel previewHide.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var container: FrameLayout? = null
    private var capsule: FrameLayout? = null
    private var iconView: ImageView? = null
    private var titleView: TextView? = null
    private var textView: TextView? = null
    private var textBox: LinearLayout? = null
    // 透明触碰板：花和挖孔板都居中放在它上面，点击/横滑都由它接
    private var touchPad: FrameLayout? = null
    private var cutoutPlate: View? = null
    private var flowerView: FlowerView? = null

    private var onFlowerTap: (() -> Unit)? = null
    private var onCapsuleTap: (() -> Unit)? = null
    private var onDismissed: (() -> Unit)? = null

    /**
     * Default used until setConfig or show replaces it; destroy keeps whatever value is current.
     */
    private var config = IslandPrefs.Snapshot(8, 0, 92)
    /**
     * Always within 0..99 after setBadge; it survives detach and re-attach and only destroy resets
     * it.
     */
    private var badge = 0
    private var mediaDocked = false
    private var mediaLive = false
    private var mediaExpanded = false
    private var capsuleShowing = false
    /**
     * Only meaningful while capsuleShowing is true; hideCapsule clears both flags together.
     */
    private var preview = false
    /**
     * Recomputed on every relayout; it stays null when cutout placement is off or CutoutHole.of
     * finds no hole.
     */
    private var hole: CutoutHole.Hole? = null
    private var lastTouch = "无"
    /**
     * A single Runnable instance, so that removeCallbacks can cancel exactly the pending preview
     * timeout.
     */
    private val previewHide = Runnable { hide() }

    /**
     * True only if showFlower was asked to show and a FlowerView exists.
     */
    var flowerVisible = false
        private set

    fun isAttachedTo(group: ViewGroup): Boolean = container?.parent === group

    fun isReady(): Boolean = container?.parent != null

    /** 把容器挂进状态栏（先从旧的状态栏拔下），套用已存的配置、角标和媒体状态 */
    fun attach(group: ViewGroup): Boolean {
        // Reuses the existing container, so views keep their state when moving to a new status
        // bar; build runs only the first time or after destroy.
        val root = container ?: build(group.context)
        (root.parent as? ViewGroup)?.removeView(root)
        // If addView throws, the container has already left its old parent and stays detached, so
        // isReady reports false.
        if (runCatching { group.addView(root, FrameLayout.LayoutParams(-1, -1)) }.isFailure) return false
        // 胶囊比状态栏高，不能被裁掉
        group.clipChildren = false
        relayout()
        // Re-pushes the stored badge and icons, and calls refreshFlower now that isReady is true.
        setBadge(badge)
        return true
    }

    fun setOnFlowerTap(cb: () -> Unit) { onFlowerTap = cb }
    fun setOnCapsuleTap(cb: () -> Unit) { onCapsuleTap = cb }
    fun setOnDismissed(cb: () -> Unit) { onDismissed = cb }

    /**
     * 显示消息胶囊（图标、标题、正文），花先让位。intercepted 即预览：不接触摸，10 秒后自己收；
     * 真消息交给 CapsuleCountdown 倒计时并通知 App。未注入时返回 false。
     */
    fun show(
        ctx: Context, title: String, text: String, pkg: String,
        pending: PendingIntent?, intercepted: Boolean, snapshot: IslandPrefs.Snapshot,
    ): Boolean {
        val cap = capsule ?: return false
        // Built but detached also fails, so a message is never shown into a view with no parent.
        if (!isReady()) return false
        // 真实消息正展开时不让预览覆盖
        if (intercepted && capsuleShowing && !preview) return true
        // Cancels any earlier preview timeout so it cannot close this new capsule early.
        handler.removeCallbacks(previewHide)
        config = snapshot; preview = intercepted
        // An unknown package throws inside runCatching and yields null; an empty pkg skips the
        // lookup. Either way the icon is hidden.
        val icon = runCatching { if (pkg.isNotEmpty()) ctx.packageManager.getApplicationIcon(pkg) else null }.getOrNull()
        iconView?.setImageDrawable(icon)
        iconView?.visibility = if (icon != null) View.VISIBLE else View.GONE
        titleView?.text = title.ifEmpty { pkg }
        textView?.text = text
        textView?.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        // Runs before the capsule is shown, so it takes the geometry of the new snapshot.
        relayout()
        capsuleShowing = true
        cap.visibility = View.VISIBLE
        // capsuleShowing is already true here, so this hides the flower.
        refreshFlower()
        // The pivot is half the width that place set in relayout, so the capsule scales from 0.6
        // around its horizontal center.
        CapsuleAnimator.expandScale(cap, textBox, 0.6f, 0.6f, cap.layoutParams.width / 2f).start()
        if (intercepted) handler.postDelayed(previewHide, PREVIEW_MS)
        else {
            CapsuleCountdown.showMessage(this, { hide() }, snapshot.mediaCollapseMs)
            // Event code 1 carries the collapse time and the deadline computed by
            // CapsuleCountdown.
            IslandBridge.capsuleTimer(ctx, 1, snapshot.mediaCollapseMs, false, CapsuleCountdown.deadlineFor(snapshot.mediaCollapseMs))
        }
        return true
    }

    /** 收起胶囊；还有角标或媒体就留花 */
    fun hide() {
        hideCapsule()
        refreshFlower()
    }

    /** 胶囊和花都收；之后 setBadge/setMediaDocked/setMediaLive 仍会让花回来 */
    fun hideAll() {
        hideCapsule()
        // Bypasses refreshFlower, so the flower stays hidden even with a badge or media until a
        // later setter calls refreshFlower.
        showFlower(false)
    }

    fun hidePreview() {
        // Leaves a real message alone; it only closes a capsule opened in preview mode.
        if (preview && capsuleShowing) hide()
    }

    fun setBadge(count: Int) {
        // For example, 150 becomes 99 and -3 becomes 0.
        badge = count.coerceIn(0, 99)
        flowerView?.let {
            it.setBadge(badge)
            // App icons are rebuilt from IslandSystemUiHost.lastIconPkgs on every badge update,
            // not only when the count changes.
            it.setAppIcons(DockBus.flowerIcons(it.context, IslandSystemUiHost.lastIconPkgs))
        }
        refreshFlower()
    }

    fun setMediaDocked(docked: Boolean) {
        mediaDocked = docked
        refreshFlower()
    }

    fun setMediaLive(live: Boolean) {
        mediaLive = live
        flowerView?.setMediaActive(live)
        refreshFlower()
    }

    fun setMediaExpanded(expanded: Boolean) {
        mediaExpanded = expanded
        // Only the capsule's vertical position depends on this flag.
        relayout()
    }

    fun setConfig(snapshot: IslandPrefs.Snapshot) {
        config = snapshot
        relayout()
    }

    /** 从状态栏拔下并清空全部状态与回调（配置保留） */
    fun destroy() {
        // Also stops the countdown and the preview timer before the views are dropped.
        hideCapsule()
        flowerView?.stopSpin()
        container?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Nulling every view makes the next attach build a fresh tree.
        container = null; capsule = null; iconView = null; titleView = null; textView = null; textBox = null
        touchPad = null; cutoutPlate = null; flowerView = null; hole = null
        onFlowerTap = null; onCapsuleTap = null; onDismissed = null
        badge = 0; mediaDocked = false; mediaLive = false; mediaExpanded = false
        flowerVisible = false; lastTouch = "无"
    }

    // ====== 诊断 ======
    fun sizeDiag(): String {
        val fv = flowerView ?: return "未注入"
        val lp = touchPad?.layoutParams as? FrameLayout.LayoutParams
        return "${fv.layoutParams?.width ?: 0}px(${config.dockDp}dp) 实${fv.width}x${fv.height} @${lp?.leftMargin},${lp?.topMargin}"
    }

    fun touchPadDiag(): String {
        val v = touchPad ?: return "未注入"
        return "${shown(v)} ${v.left},${v.top}-${v.right},${v.bottom}"
    }

    fun cutoutPadDiag(): String {
        val v = cutoutPlate ?: return "未注入"
        // A null hole is labelled by config.flowerInCutout, telling apart "lookup failed" from
        // "feature off".
        val h = hole ?: return "无挖孔(" + (if (config.flowerInCutout) "取不到" else "未开") + ")"
        return "${shown(v)} ${v.layoutParams?.width ?: 0}px 孔=${h.centerX},${h.centerY} ${h.sizePx}px"
    }

    fun touchDiag(): String = lastTouch

    fun styleDiag(): String =
        "注入花=" + (if (flowerVisible) "显示" else "隐藏") + " 角标=$badge 唱片=" + (if (mediaLive) "转" else "停") +
            " 停靠=$mediaDocked 挖孔板=" + (if (cutoutPlate?.visibility == View.VISIBLE) "有" else "无")

    private fun shown(v: View) = if (v.visibility == View.VISIBLE) "显示" else "隐藏"

    private fun hideCapsule() {
        handler.removeCallbacks(previewHide)
        // Stops the message countdown, so a hidden capsule never fires its collapse callback.
        CapsuleCountdown.hideMessage(this)
        capsule?.visibility = View.GONE
        capsuleShowing = false; preview = false
    }

    // 花只在已注入、胶囊不在、且有角标或媒体时显示
    private fun refreshFlower() {
        // For example, attached with badge 0 and mediaLive true while no capsule shows, the flower
        // appears; when show sets capsuleShowing, it hides.
        showFlower(isReady() && !capsuleShowing && (badge > 0 || mediaDocked || mediaLive))
    }

    private fun showFlower(on: Boolean) {
        val fv = flowerView
        // A request to show with no FlowerView still ends as hidden.
        flowerVisible = on && fv != null
        touchPad?.visibility = if (flowerVisible) View.VISIBLE else View.GONE
        // The spin follows visibility, so a hidden flower never animates.
        if (flowerVisible) fv?.startSpin() else fv?.stopSpin()
    }

    private fun build(ctx: Context): FrameLayout {
        // Child views may extend past the overlay's bounds without being clipped.
        val root = FrameLayout(ctx).apply { clipChildren = false; clipToPadding = false }
        val cap = FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0A0A0C")); cornerRadius = Ui.dp(ctx, CAPSULE_HEIGHT_DP) / 2f
                setStroke(Ui.dp(ctx, 1), Color.parseColor("#26FFFFFF"))
            }
            elevation = Ui.dp(ctx, 12).toFloat()
            setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 8), Ui.dp(ctx, 14), Ui.dp(ctx, 8))
            visibility = View.GONE
        }
        val icon = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val title = TextView(ctx).apply { setTextColor(Color.WHITE); textSize = 14f; paint.isFakeBoldText = true; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val content = TextView(ctx).apply { setTextColor(Color.parseColor("#CCFFFFFF")); textSize = 12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL; addView(title); addView(content) }
        cap.addView(icon, FrameLayout.LayoutParams(Ui.dp(ctx, 32), Ui.dp(ctx, 32), Gravity.START or Gravity.CENTER_VERTICAL))
        // The 32 + 12 dp margin starts the text after the 32dp icon with a 12dp gap.
        cap.addView(box, FrameLayout.LayoutParams(-1, -2, Gravity.START or Gravity.CENTER_VERTICAL).apply { leftMargin = Ui.dp(ctx, 32 + 12) })
        val pad = FrameLayout(ctx).apply { setBackgroundColor(Color.TRANSPARENT); visibility = View.GONE }
        val plate = View(ctx).apply { background = GlassPlate.INSTANCE.round(ctx); visibility = View.GONE }
        val fv = FlowerView(ctx).apply { setMediaActive(mediaLive) }
        // The plate is added first, so it is drawn underneath the flower.
        pad.addView(plate); pad.addView(fv)
        // The capsule is added after the pad, so it is drawn above the flower area.
        root.addView(pad); root.addView(cap)
        // Needed because in preview the touch listener returns false, and the view's default touch
        // handling could still fire this click.
        cap.setOnClickListener { if (!preview) onCapsuleTap?.invoke() }
        pad.setOnClickListener { onFlowerTap?.invoke() }
        // Outside preview the listener consumes every event, so taps reach these click listeners
        // only through performClick in swipeTouch.
        cap.setOnTouchListener(swipeTouch(cap, "胶囊", true))
        pad.setOnTouchListener(swipeTouch(pad, "花", false))
        container = root; capsule = cap; iconView = icon; titleView = title; textView = content; textBox = box
        touchPad = pad; cutoutPlate = plate; flowerView = fv
        return root
    }

    // 花与 IslandView.enterFlowerMode 同一算法（挖孔居中或停靠偏移 + 刘海预留）；胶囊同 IslandView.show
    private fun relayout() {
        // Does nothing before build; the stored values are applied by the relayout call in attach.
        val ctx = container?.context ?: return
        val dm = ctx.resources.displayMetrics
        // dockDp is clamped to 14..72. The pad is at least 48dp, so a small flower still has a
        // usable touch target; dockDp 20 gives a 20dp flower on a 48dp pad.
        val size = Ui.dp(ctx, config.dockDp.coerceIn(14, 72))
        val padSize = maxOf(size + Ui.dp(ctx, 2), Ui.dp(ctx, 48))
        val h = if (config.flowerInCutout) CutoutHole.of(ctx) else null
        hole = h
        // With a hole, the offset is the hole center's distance from the screen center plus
        // dockXDp; on a 1080px screen with centerX 540, that leaves only dockXDp.
        val fx = if (h != null) h.centerX - dm.widthPixels / 2 + Ui.dp(ctx, config.dockXDp)
                 else Ui.dp(ctx, IslandLayout.xDp(ctx, config.dockXDp.coerceIn(-300, 300)))
        // With a hole, the flower's top sits size/2 above the hole center, so the flower is
        // centered on the hole vertically.
        val fy = LiveReserve.px(ctx) + if (h != null) h.centerY - size / 2 + Ui.dp(ctx, config.dockYDp)
                 else layoutY(ctx, config.dockYDp.coerceIn(-120, 300))
        // The pad's center matches the flower's center; with a 60px flower and a 144px pad, the
        // pad top is fy - 42.
        place(touchPad, padSize, padSize, fx, fy + size / 2 - padSize / 2)
        flowerView?.layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        // 挖孔板比花宽 2dp，只在花放进挖孔时出现
        cutoutPlate?.layoutParams = FrameLayout.LayoutParams(size + Ui.dp(ctx, 2), size + Ui.dp(ctx, 2), Gravity.CENTER)
        cutoutPlate?.visibility = if (h != null) View.VISIBLE else View.GONE
        // 宽度按屏宽比例，夹在 130..320dp；媒体展开时下移让位
        val width = (dm.widthPixels * (config.widthPercent.coerceIn(60, 100) / 100f)).toInt()
            .coerceAtMost(Ui.dp(ctx, 320)).coerceAtLeast(Ui.dp(ctx, 130))
        // The capsule gets the same LiveReserve offset as the flower.
        val cy = layoutY(ctx, config.yDp) + (if (mediaExpanded) Ui.dp(ctx, MEDIA_GAP_DP) else 0) + LiveReserve.px(ctx)
        place(capsule, width, Ui.dp(ctx, CAPSULE_HEIGHT_DP), Ui.dp(ctx, config.xDp.coerceIn(-300, 300)), cy)
    }

    /**
     * The value from IslandLayout.yDp is clamped to -60..400 dp before conversion to pixels.
     */
    private fun layoutY(ctx: Context, yDp: Int): Int = Ui.dp(ctx, IslandLayout.yDp(ctx, yDp).coerceIn(-60, 400))

    // 顶部水平居中，x/y 为相对居中位置的偏移（px）
    private fun place(v: View?, w: Int, h: Int, x: Int, y: Int) {
        // With CENTER_HORIZONTAL, leftMargin shifts the view right of center and a negative value
        // shifts it left.
        v?.layoutParams = FrameLayout.LayoutParams(w, h, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { leftMargin = x; topMargin = y }
    }

    /** 单击走 performClick；横滑过阈值则划走：胶囊和花都收，再通知 onDismissed */
    private fun swipeTouch(v: View, name: String, isCapsule: Boolean): View.OnTouchListener {
        val slop = ViewConfiguration.get(v.context).scaledTouchSlop
        // Captured per listener, so the capsule and the pad keep separate gesture state.
        var downX = 0f; var downY = 0f; var swiping = false
        return View.OnTouchListener { _, e ->
            if (isCapsule && preview) return@OnTouchListener false   // 预览不接收触摸
            // Stale at ACTION_DOWN and only used by the later events.
            val dx = e.rawX - downX
            // 阈值为宽度的 35%，夹在 48..120dp
            val threshold = (v.width * 0.35f).coerceIn(Ui.dp(v.context, 48).toFloat(), Ui.dp(v.context, 120).toFloat())
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY; swiping = false
                    stamp(name, "按下", e)
                    if (isCapsule) capsuleTouch(v.context, true)
                }
                MotionEvent.ACTION_MOVE -> {
                    // A swipe starts only once the horizontal move exceeds twice the slop and is
                    // larger than the vertical move; after that it lasts until the finger lifts.
                    if (!swiping && abs(dx) > slop * 2f && abs(dx) > abs(e.rawY - downY)) swiping = true
                    // Alpha falls linearly to 0.4 at the threshold and stays there beyond it.
                    if (swiping) { v.translationX = dx; v.alpha = 1f - (abs(dx) / threshold).coerceIn(0f, 1f) * 0.6f }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isCapsule) capsuleTouch(v.context, false)
                    val out = swiping && abs(dx) >= threshold
                    stamp(name, if (out) "划走" else if (swiping) "回弹" else "抬起", e)
                    when {
                        // The view is flung a full screen width toward the swipe side. The end
                        // callback resets translation and alpha so the view looks normal the next
                        // time it is shown.
                        out -> CapsuleAnimator.rowSwipeOut(v, if (dx < 0) -v.resources.displayMetrics.widthPixels.toFloat()
                                else v.resources.displayMetrics.widthPixels.toFloat()) {
                            v.translationX = 0f; v.alpha = 1f
                            hideAll()
                            onDismissed?.invoke()
                        }.start()
                        swiping -> CapsuleAnimator.rowSwipeBack(v).start()
                        // A tap counts only on ACTION_UP with no swipe; a cancelled gesture never
                        // clicks.
                        e.actionMasked == MotionEvent.ACTION_UP -> v.performClick()
                    }
                    swiping = false
                }
            }
            // Consuming every event is what lets this listener own click handling instead of the
            // view's default handling.
            true
        }
    }

    // 按住胶囊暂停倒计时，并同步给 App
    private fun capsuleTouch(ctx: Context, down: Boolean) {
        if (down) CapsuleCountdown.touchDown() else CapsuleCountdown.touchUp()
        // Event code 2 is sent on press and 3 on release, together with the current collapse time.
        IslandBridge.capsuleTimer(ctx, if (down) 2 else 3, config.mediaCollapseMs, false)
    }

    private fun stamp(name: String, what: String, e: MotionEvent) {
        // Records the raw coordinates and a wall-clock time for touchDiag.
        lastTouch = "$name$what(${e.rawX.toInt()},${e.rawY.toInt()}) " +
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    }
}
