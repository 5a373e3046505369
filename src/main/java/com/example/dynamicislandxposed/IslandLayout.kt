/*
 * Works out whether the display is landscape and uses that to zero out portrait offsets, querying
 * it again on every call.
 */
package com.example.dynamicislandxposed

import android.content.Context
import android.content.res.Configuration
import android.view.Surface
import android.view.WindowManager

// 灵动岛布局工具：负责屏幕方向检测和坐标转换
object IslandLayout {

    // 检测当前是否为横屏（通过 WindowManager 和 Configuration）
    fun isLandscape(context: Context): Boolean {
        // Any failure in the service lookup or cast yields null.
        val rotation = runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            @Suppress("DEPRECATION")
            wm.defaultDisplay.rotation
        }.getOrNull()
        // 90 and 270 count as landscape, 0 and 180 as portrait, regardless of the configuration.
        if (rotation != null) return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        // Only reached when the rotation could not be read.
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    // 获取 X 坐标：横屏时为 0，否则为给定值
    fun xDp(context: Context, portraitX: Int): Int {
        // e.g. portraitX 24 stays 24 in portrait and becomes 0 in landscape.
        return if (isLandscape(context)) 0 else portraitX
    }

    // 获取 Y 坐标：横屏时为 0，否则为给定值
    fun yDp(context: Context, portraitY: Int): Int {
        return if (isLandscape(context)) 0 else portraitY
    }
}
