/*
 * Lets the user tune either the flower dock or the capsule with sliders, chosen by the section
 * extra, all editing one IslandPrefs.Snapshot held in memory. Each slider maps its 0-based
 * position back into a dp or percent range and replaces the snapshot with a copy. Dragging
 * triggers throttled previews, while releasing a slider or pausing saves the snapshot and pushes
 * it through IslandBridge.updateConfig. Previews go to IslandOverlayService by intent or to
 * DockBus, and previewVisible records whether a capsule preview must be hidden later.
 */
package com.example.dynamicislandxposed

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class IslandPositionActivity : AppCompatActivity() {

    /**
     * Range bounds in dp; each slider's max is the span of its range, e.g. vertical position spans
     * 160 - (-60) = 220 steps.
     */
    private val yMinDp = -60
    private val yMaxDp = 160
    /**
     * Horizontal offsets are symmetric, -120..120 dp, mapped to slider positions 0..240.
     */
    private val xMaxDp = 120
    /**
     * Width is a percent with an upper bound of 100, so the width slider has 100 - 60 = 40 steps.
     */
    private val widthMinPercent = 60
    private val dockMinDp = 14
    private val dockMaxDp = 72
    private val dockYMinDp = -60
    /**
     * Bound to the main looper so delayed previews run on the UI thread and can be cancelled
     * together when tracking stops.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var snapshot: IslandPrefs.Snapshot
    /**
     * True while a delayed preview is queued, so at most one is pending at a time.
     */
    private var previewPending = false
    private var previewVisible = false
    private var section = SECTION_FLOWER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        snapshot = IslandPrefs.load(this)
        // A missing extra defaults to the flower section; any other value, not just
        // SECTION_CAPSULE, builds the capsule group.
        section = intent?.getStringExtra(EXTRA_SECTION) ?: SECTION_FLOWER

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFF4F5F9.toInt())
        }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(this@IslandPositionActivity, 8), Ui.dp(this@IslandPositionActivity, 26), 0, 0)
        }
        header.addView(TextView(this).apply {
            text = "\u2039"
            textSize = 31f
            setTextColor(0xFF17181C.toInt())
            setPadding(Ui.dp(this@IslandPositionActivity, 4), 0, Ui.dp(this@IslandPositionActivity, 2), Ui.dp(this@IslandPositionActivity, 7))
            setOnClickListener { finish() }
        })
        header.addView(TextView(this).apply {
            text = if (section == SECTION_FLOWER) "胶囊盒" else "胶囊"
            textSize = 27f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(0xFF17181C.toInt())
        })
        root.addView(header)

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@IslandPositionActivity, 30), Ui.dp(this@IslandPositionActivity, 20), Ui.dp(this@IslandPositionActivity, 30), Ui.dp(this@IslandPositionActivity, 32))
        }
        if (section == SECTION_FLOWER) buildFlowerGroup(content) else buildCapsuleGroup(content)
        root.addView(content)

        // The whole layout sits in a ScrollView so content taller than the screen can scroll.
        val scroll = ScrollView(this).apply { addView(root); isVerticalScrollBarEnabled = false }
        setContentView(scroll)
    }

    /**
     * The initial value is clamped to 0..max. The display callback both writes the new value into
     * snapshot and returns the label text, so each caller's lambda holds the position-to-value
     * mapping.
     */
    private fun addSlider(parent: LinearLayout, label: String, max: Int, value: Int, display: (Int) -> String) {
        val row = Ui.SliderRow(this, label, max, value.coerceIn(0, max), display)
        row.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = Ui.dp(this@IslandPositionActivity, 8) }
        row.onValueChanged = { schedulePreview() }
        // On release the queued preview is dropped and the final value is applied at once.
        // doPreview already saves and updates, so these two calls repeat that work.
        row.onTrackingStop = {
            previewPending = false
            // Passing null clears every pending post on this handler, which here is only the
            // preview runnable.
            handler.removeCallbacksAndMessages(null)
            doPreview()
            IslandPrefs.save(this, snapshot)
            IslandBridge.updateConfig(this, snapshot)
        }
        parent.addView(row)
    }

    // Slider positions start at 0, so each value is shifted by its minimum before display.
    private fun buildCapsuleGroup(parent: LinearLayout) {
        // Position is yDp minus the minimum, e.g. yDp 20 gives position 80, and position 0 maps
        // back to -60 dp.
        addSlider(parent, "胶囊垂直位置", yMaxDp - yMinDp, (snapshot.yDp - yMinDp).coerceIn(0, yMaxDp - yMinDp)) { p ->
            snapshot = snapshot.copy(yDp = (p + yMinDp).coerceIn(yMinDp, yMaxDp))
            "垂直位置 ${snapshot.yDp}dp"
        }
        // No clamp on write: positions 0..240 give offsets -120..120, e.g. position 150 gives 30
        // dp.
        addSlider(parent, "胶囊水平偏移", xMaxDp * 2, (snapshot.xDp + xMaxDp).coerceIn(0, xMaxDp * 2)) { p ->
            snapshot = snapshot.copy(xDp = p - xMaxDp)
            "水平偏移 ${snapshot.xDp}dp"
        }
        // Width runs 60..100%, e.g. 75% sits at position 15.
        addSlider(parent, "胶囊宽度", 100 - widthMinPercent, (snapshot.widthPercent - widthMinPercent).coerceIn(0, 100 - widthMinPercent)) { p ->
            snapshot = snapshot.copy(widthPercent = (p + widthMinPercent).coerceIn(widthMinPercent, 100))
            "宽度 ${snapshot.widthPercent}%"
        }
    }

    private fun buildFlowerGroup(parent: LinearLayout) {
        // Diameter runs 14..72 dp on positions 0..58.
        addSlider(parent, "胶囊盒直径", dockMaxDp - dockMinDp, (snapshot.dockDp - dockMinDp).coerceIn(0, dockMaxDp - dockMinDp)) { p ->
            snapshot = snapshot.copy(dockDp = (p + dockMinDp).coerceIn(dockMinDp, dockMaxDp))
            "直径 ${snapshot.dockDp}dp"
        }
        addSlider(parent, "胶囊盒水平偏移", xMaxDp * 2, (snapshot.dockXDp + xMaxDp).coerceIn(0, xMaxDp * 2)) { p ->
            snapshot = snapshot.copy(dockXDp = p - xMaxDp)
            "水平偏移 ${snapshot.dockXDp}dp"
        }
        // The dock's vertical offset has its own minimum but shares yMaxDp, so it runs -60..160
        // dp.
        addSlider(parent, "胶囊盒垂直偏移", yMaxDp - dockYMinDp, (snapshot.dockYDp - dockYMinDp).coerceIn(0, yMaxDp - dockYMinDp)) { p ->
            snapshot = snapshot.copy(dockYDp = (p + dockYMinDp).coerceIn(dockYMinDp, yMaxDp))
            "垂直偏移 ${snapshot.dockYDp}dp"
        }
    }

    // Throttles preview updates while a slider is being dragged.
    private fun schedulePreview() {
        // While a preview is queued, value changes only update snapshot. The queued runnable reads
        // the latest snapshot when it fires 140 ms later, which limits previews to one per 140 ms
        // while dragging.
        if (previewPending) return
        previewPending = true
        handler.postDelayed({ previewPending = false; doPreview() }, 140)
    }

    private fun doPreview() {
        IslandPrefs.save(this, snapshot)
        IslandBridge.updateConfig(this, snapshot)
        if (section == SECTION_FLOWER) previewFlower() else previewCapsule()
    }

    /**
     * Hides any capsule overlay on leaving and persists the latest values, even if no slider
     * release happened.
     */
    override fun onPause() {
        super.onPause()
        hideCapsulePreview()
        IslandPrefs.save(this, snapshot)
        IslandBridge.updateConfig(this, snapshot)
    }

    private fun previewCapsule() {
        val intent = Intent(this, IslandOverlayService::class.java).apply {
            action = "com.example.dynamicislandxposed.SHOW_ISLAND_FALLBACK"
            putExtra("extra_title", "微信 · 张三")
            putExtra("extra_text", "气泡胶囊位置预览")
            putExtra("extra_pkg", IslandPrefs.samplePackage(this@IslandPositionActivity))
            putExtra("extra_preview", true)
            putExtra("extra_y_dp", snapshot.yDp)
            putExtra("extra_x_dp", snapshot.xDp)
            putExtra("extra_width_percent", snapshot.widthPercent)
            putExtra("extra_dock_dp", snapshot.dockDp)
            putExtra("extra_dock_x_dp", snapshot.dockXDp)
            putExtra("extra_dock_y_dp", snapshot.dockYDp)
        }
        // A failing startService is swallowed, yet previewVisible is still set, so a later hide is
        // still attempted.
        runCatching { startService(intent) }
        previewVisible = true
    }

    private fun previewFlower() {
        // Removes any capsule preview before the dock preview is shown.
        hideCapsulePreview()
        // No dock preview is shown when the host is injected and the inbox has items or media is
        // docked.
        if (IslandPrefs.hostInjected(this) && (IslandInbox.size > 0 || DockBus.mediaDocked)) return
        DockBus.previewFlower(this, snapshot.dockDp, snapshot.dockXDp, snapshot.dockYDp)
    }

    private fun hideCapsulePreview() {
        // Makes hiding a no-op unless a capsule preview was started, so pausing the flower screen
        // sends nothing.
        if (!previewVisible) return
        previewVisible = false
        IslandBridge.hidePreview(this)
        val intent = android.content.Intent(this, IslandOverlayService::class.java)
            .setAction("com.example.dynamicislandxposed.HIDE_PREVIEW_FALLBACK")
        runCatching { startService(intent) }
    }

    companion object {
        /**
         * Key read in onCreate; its value picks which slider group and title the screen shows.
         */
        const val EXTRA_SECTION = "section"
        const val SECTION_FLOWER = "flower"
        const val SECTION_CAPSULE = "capsule"
    }
}
