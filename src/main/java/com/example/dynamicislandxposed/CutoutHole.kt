/*
 * Finds the display cutout in the top quarter of the screen whose center is nearest the horizontal
 * middle, and returns its center and a clamped diameter in pixels. It returns null below Android
 * 11, or when no window metrics or cutout exist.
 */
package com.example.dynamicislandxposed

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.DisplayCutout
import android.view.WindowManager

/**
 * 读取设备真实刘海/挖孔数据（Android 11+ DisplayCutout）。
 * centerX/centerY 为屏幕物理像素坐标，sizePx 为挖孔直径（像素）。
 */
object CutoutHole {

    data class Hole(val centerX: Int, val centerY: Int, val sizePx: Int)

    fun of(context: Context): Hole? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return null
        val cutout = runCatching {
            wm.currentWindowMetrics.windowInsets.displayCutout
        }.getOrNull() ?: return null

        val rects = cutout.boundingRects.orEmpty()
        val dm = context.resources.displayMetrics
        val sw = dm.widthPixels
        val sh = dm.heightPixels

        /**
         * Rects starting below a quarter of the screen height are dropped, and empty rects are
         * ignored.
         */
        val hole = rects
            .filter { it.width() > 0 && it.height() > 0 && it.top < sh / 4 }
            .minByOrNull { kotlin.math.abs(it.centerX() - sw / 2) }
            ?: return null

        val d = dm.density
        /**
         * Width is clamped to 26–56 dp; at density 3.0 that is 78..168 px, so a 200 px wide notch
         * reports 168.
         */
        val sizePx = hole.width().coerceIn((26 * d).toInt(), (56 * d).toInt())
        return Hole(hole.centerX(), hole.centerY(), sizePx)
    }
}
