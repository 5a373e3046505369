/*
 * Ends a row reveal by making every row opaque and unshifted, then clearing the panel's
 * groupAnimator reference.
 */
package com.example.dynamicislandxposed

import android.view.View

internal class RowsRevealEnd(private val rows: List<View>, private val owner: InboxPanelView) : () -> Unit {
    override fun invoke() {
        for (row in rows) { row.alpha = 1f; row.translationX = 0f }
        owner.groupAnimator = null
    }
}
