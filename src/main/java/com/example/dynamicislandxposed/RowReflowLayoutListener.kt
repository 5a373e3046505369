/*
 * One-shot layout listener on the row container. On the parent's next layout pass it starts the
 * reflow animation from the recorded old row tops and the removed row's top.
 */
package com.example.dynamicislandxposed

import android.view.View
import android.widget.LinearLayout

class RowReflowLayoutListener(
    private val parent: LinearLayout,
    private val islandView: MediaIslandView,
    private val oldTops: Map<View, Int>,
    private val removedTop: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Unregistering first stops later layout passes from starting the reflow again.
        parent.removeOnLayoutChangeListener(this)
        islandView.startReflow(oldTops, removedTop)
    }
    }
