/*
 * Picks what a sideways swipe dismisses. A swipe on a showing message hides the message, and
 * another swipe hides only the music. With no message showing, the island collapses.
 */
package com.example.dynamicislandxposed

class SwipeOnMessageAction(
    private val onMessage: Boolean,
    private val islandView: MediaIslandView
) : () -> Unit {
    override fun invoke() {
        when {
            onMessage && islandView.messageShowing -> islandView.hideMessage("\u6a2a\u6ed1")
            islandView.messageShowing -> islandView.hideMusicOnly("\u6a2a\u6ed1", true)
            else -> islandView.collapse()
        }
    }
}
