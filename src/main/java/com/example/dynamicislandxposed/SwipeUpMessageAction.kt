/*
 * Runs when a swipe-up ends and clears the fly animator first. It then hides the message, hides
 * only the music, or collapses the island, using the same choice as the sideways swipe.
 */
package com.example.dynamicislandxposed

class SwipeUpMessageAction(
    private val islandView: MediaIslandView,
    private val onMessage: Boolean
) : () -> Unit {
    override fun invoke() {
        islandView.rowFlyAnimator = null
        when {
            onMessage && islandView.messageShowing -> islandView.hideMessage("\u4e0a\u6ed1")
            islandView.messageShowing -> islandView.hideMusicOnly("\u4e0a\u6ed1", true)
            else -> islandView.collapse()
        }
    }
}
