/*
 * Builds small styled views in code. bubble overlays a fading, rounded TextView on the activity's
 * content frame, round styles an AlertDialog's window once it is shown, and SliderRow stacks a
 * title and a value pill above an IslandSlider. dp converts density-independent values to pixels
 * for every padding, radius, margin and elevation here. SliderRow relays slider events to two
 * callbacks that the caller assigns after construction.
 */
package com.example.dynamicislandxposed

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/** 轻量级美化工具：统一“胶囊泡泡提示” + 一个带数值气泡的拖动条 */
object Ui {
    const val ACCENT = 0xFF00695C.toInt()

    /** 在页面中央弹一个胶囊样式的提示泡泡，一段时间后自动消失。 */
    fun bubble(activity: Activity, text: CharSequence, durationMs: Long = 2000) {
        if (text.isBlank()) return
        // A missing content view silently drops the bubble.
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        (root.findViewWithTag<TextView>("ui_bubble")?.let { root.removeView(it) })
        val tv = TextView(activity).apply {
            tag = "ui_bubble"
            setPadding(
                dp(activity, 22), dp(activity, 16), dp(activity, 22), dp(activity, 16)
            )
            textSize = 15f
            setTextColor(0xFF17181C.toInt())
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(activity, 20).toFloat()
            }
            elevation = dp(activity, 8).toFloat()
            alpha = 0f
        }
        // The params are FrameLayout ones so that Gravity.CENTER places the bubble in the middle
        // of the content frame, with 32 dp side margins.
        val glp = android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER; marginStart = dp(activity, 32); marginEnd = dp(activity, 32)
        }
        root.addView(tv, glp)
        tv.text = text
        tv.animate().alpha(1f).setDuration(120).start()
        // After durationMs the bubble fades out over 160 ms and is then detached. The removal is
        // wrapped in runCatching.
        tv.postDelayed({
            tv.animate().alpha(0f).setDuration(160).withEndAction {
                runCatching { root.removeView(tv) }
            }.start()
        }, durationMs)
    }

    /**
     * Truncates toward zero. For example, 22 at density 2.75 gives 60.5, which becomes 60 px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /** 给对话框套上圆角白底。 */
    fun round(dialog: AlertDialog) {
        // Styling happens on show, when the window is in place. This uses the dialog's single show
        // listener, so a listener set later replaces it.
        dialog.setOnShowListener {
            val w = dialog.window ?: return@setOnShowListener
            w.setBackgroundDrawable(GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(dialog.context, 26).toFloat()
            })
            // The width is 86% of the screen, so 1080 px gives 928 px, and the height wraps the
            // content.
            w.setLayout((dialog.context.resources.displayMetrics.widthPixels * 0.86f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * 一个拖动条 + 上方常驻的当前数值标签。
     * [format] 把当前值渲染成气泡上显示的字符串。
     */
    class SliderRow(
        context: Context, title: String, max: Int, value: Int,
        private val format: (Int) -> String
    ) : LinearLayout(context) {
        val bar: IslandSlider
        private val valueText: TextView
        /**
         * Fires only for user-driven changes, whereas the value label updates on every change.
         */
        var onValueChanged: ((Int) -> Unit)? = null
        var onTrackingStop: (() -> Unit)? = null

        init {
            orientation = VERTICAL
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 4))
            // 标题行：左标题 + 右当前值气泡
            val head = LinearLayout(context).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            val label = TextView(context).apply {
                text = title; textSize = 16f; setTextColor(0xFF17181C.toInt())
                paint.isFakeBoldText = true
            }
            head.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            valueText = TextView(context).apply {
                textSize = 13f; setTextColor(ACCENT); paint.isFakeBoldText = true
                setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4))
                background = GradientDrawable().apply {
                    setColor(0xFFE1F0EB.toInt()); cornerRadius = dp(context, 10).toFloat()
                }
            }
            head.addView(valueText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(head)
            // 拖动条
            bar = IslandSlider(context).apply { setMax(max); setProgress(value.coerceIn(0, max)) }
            addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            valueText.text = format(bar.progress)
            bar.setOnProgressChanged { p, fromUser ->
                valueText.text = format(p)
                if (fromUser) onValueChanged?.invoke(p)
            }
            bar.setOnStopTracking { onTrackingStop?.invoke() }
        }

        /**
         * Re-renders the label from the current progress without invoking onValueChanged.
         */
        fun refreshValue() { valueText.text = format(bar.progress) }
    }
}
