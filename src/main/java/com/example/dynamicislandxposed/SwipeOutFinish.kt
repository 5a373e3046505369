/*
 * After a pill is swiped out, removes it from the column. If the column is then empty, the panel
 * is hidden; otherwise the remaining rows reflow upward. onDeleted is called last.
 */
package com.example.dynamicislandxposed

import android.view.View
import android.widget.LinearLayout

internal class SwipeOutFinish(
        private val pill: View,
        private val owner: InboxPanelView,
        private val col: LinearLayout,
        private val gap: Int,
        private val onDeleted: (() -> Unit)?
    ) : () -> Unit {
        override fun invoke() {
            // The height falls back to 58 dp if the pill was never measured. The reflow distance
            // adds gap, so a height of 150 with a gap of 12 gives 162.
            val gone = if (pill.height > 0) pill.height else owner.dp(58)
            val remaining = (0 until col.childCount).mapNotNull { col.getChildAt(it) }.filter { it !== pill }
            // The tops are captured before removeView, while the rows still sit at their old
            // positions.
            val oldTops = remaining.associateWith { it.top }
            runCatching { col.removeView(pill) }
            if (col.childCount == 0) owner.hide()
            else owner.reflowRows(col, oldTops, gone + gap)
            onDeleted?.invoke()
        }
    }
