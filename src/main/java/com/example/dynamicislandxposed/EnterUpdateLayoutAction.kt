/*
 * Reapplies the given window layout params to a view through the island's window manager.
 */
package com.example.dynamicislandxposed

import android.view.View
import android.view.WindowManager

class EnterUpdateLayoutAction(
    private val islandView: MediaIslandView,
    private val view: View,
    private val params: WindowManager.LayoutParams
) : () -> Unit {
    override fun invoke() {
        // A failed update, for example on a view not attached to the window manager, is ignored.
        runCatching {
            islandView.wm.updateViewLayout(view, params)
        }
    }
}
