/*
 * Runs when a row's fly-out animation ends. It hides the row, clears the stored animator, then
 * calls onDone.
 */
package com.example.dynamicislandxposed

import android.view.View

class FlyRowOutAction(
    private val row: View,
    private val islandView: MediaIslandView,
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        row.visibility = View.GONE
        islandView.rowFlyAnimator = null
        onDone()
    }
}
