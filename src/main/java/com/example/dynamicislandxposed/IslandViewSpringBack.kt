/*
 * Restores the window x to island.dragStartX at full alpha, relayouts the frame, ignoring
 * failures, and schedules hiding unless in preview.
 */
package com.example.dynamicislandxposed

import android.view.WindowManager
import android.widget.FrameLayout

internal class IslandViewSpringBack(
    private val params: WindowManager.LayoutParams,
    private val island: IslandView,
    private val frame: FrameLayout,
) : () -> Unit {
    override fun invoke() {
        params.x = island.dragStartX
        frame.alpha = 1f
        runCatching { island.wm.updateViewLayout(frame, params) }
        // 预览模式下不自动隐藏。
        if (!island.isPreview) island.scheduleHide()
    }
}
