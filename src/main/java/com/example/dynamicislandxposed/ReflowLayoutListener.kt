/*
 * Animates the rows of a column sliding up into place after a layout change, by comparing each
 * row's old top with its new one. It runs once, on the next layout pass. Each row that moved up is
 * pushed back to its old spot with translationY, and that offset then eases to zero. ReflowRelease
 * restores the padding and relayouts the window, either at once or through ReflowEndListener.
 */
package com.example.dynamicislandxposed

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

internal class ReflowLayoutListener(
        private val col: LinearLayout,
        private val oldTops: Map<View, Int>,
        private val owner: InboxPanelView,
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Runs only once: the listener removes itself first, so later layouts do not run it
            // again.
            col.removeOnLayoutChangeListener(this)
            val moved = ArrayList<Pair<View, Float>>()
            for (i in 0 until col.childCount) {
                val child = col.getChildAt(i)
                // Rows with no recorded old top are not animated.
                val oldY = oldTops[child]?.toFloat() ?: continue
                val dy = oldY - child.top.toFloat()
                // Only rows that moved up by more than one pixel count. For example, an old top of
                // 120 and a new top of 62 give dy 58.
                if (dy > 1f) moved += child to dy
            }
            val release = ReflowRelease(col, owner, this)
            // When animation is disabled or nothing moved, release runs at once so the padding
            // still drops.
            if (!CapsuleAnimator.ENABLED || moved.isEmpty()) {
                release()
                return
            }
            // These offsets are set before the first frame, so the rows start drawn at their old
            // positions.
            moved.forEach { it.first.translationY = it.second }
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = CapsuleSwipe.Y_SHIFT_MS
                interpolator = DecelerateInterpolator(1.5f)
                // t runs from 0 to 1. A row with dy 58 is offset by 58 at the start, 29 at t=0.5
                // and 0 at the end.
                addUpdateListener { a ->
                    val t = (a.animatedValue as Float).coerceIn(0f, 1f)
                    moved.forEach { it.first.translationY = it.second * (1f - t) }
                }
                addListener(ReflowEndListener(moved, release))
                start()
            }
        }
    }
