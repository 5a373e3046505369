/*
 * Moves the island window back to the horizontal position from the last saved settings, converted
 * through layoutX, then reapplies the layout.
 */
package com.example.dynamicislandxposed

import android.view.WindowManager
import android.widget.FrameLayout

class UndockAction(
    private val params: WindowManager.LayoutParams,
    private val islandView: MediaIslandView,
    private val layout: FrameLayout
) : () -> Unit {
    override fun invoke() {
        params.x = islandView.layoutX(islandView.lastSnapshot.xDp)
        // A failed layout update is ignored, leaving only the params changed.
        runCatching {
            islandView.wm.updateViewLayout(layout, params)
        }
    }
}
