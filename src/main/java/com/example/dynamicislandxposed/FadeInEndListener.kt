/*
 * When the new column's fade-in finishes, forces the column fully opaque. It also clears the
 * panel's contentAnimator, so the panel no longer holds the finished animator.
 */
package com.example.dynamicislandxposed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.LinearLayout

internal class FadeInEndListener(private val newColumn: LinearLayout, private val owner: InboxPanelView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        newColumn.alpha = 1f
        owner.contentAnimator = null
    }
}
