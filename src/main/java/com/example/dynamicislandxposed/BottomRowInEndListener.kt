/*
 * When a bottom row's entry animation ends, snaps that row to full opacity at its resting offset.
 * It then drops the column's bottom padding and asks the window manager to lay out the panel
 * window again.
 */
package com.example.dynamicislandxposed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.LinearLayout

internal class BottomRowInEndListener(private val last: View, private val column: LinearLayout, private val owner: InboxPanelView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        last.alpha = 1f; last.translationY = 0f
        column.setPadding(column.paddingLeft, column.paddingTop, column.paddingRight, 0)
        // This is skipped when the panel has no root or params, and runCatching swallows any
        // failure from updateViewLayout.
        owner.root?.let { root ->
            owner.params?.let { p ->
                runCatching { owner.wm.updateViewLayout(root, p) }
            }
        }
    }
}
