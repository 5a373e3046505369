/*
 * Resets the content's scale to 1, then builds and starts the jelly enter animation. The animator
 * is stored on the island view and finishes through EnterFinishAction.
 */
package com.example.dynamicislandxposed

import android.view.View

class EnterJellyAction(
    private val content: View,
    private val islandView: MediaIslandView,
    private val onEntered: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        content.scaleX = 1f
        content.scaleY = 1f
        islandView.enterAnimator = CapsuleAnimator.jelly(
            content,
            EnterFinishAction(islandView, onEntered)
        )
        islandView.enterAnimator?.start()
    }
}
