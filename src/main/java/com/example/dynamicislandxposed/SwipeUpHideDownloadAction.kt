/*
 * Runs when a swipe-up ends. It clears the fly animator, then hides the download row.
 */
package com.example.dynamicislandxposed

class SwipeUpHideDownloadAction(
    private val islandView: MediaIslandView
) : () -> Unit {
    override fun invoke() {
        islandView.rowFlyAnimator = null
        islandView.hideDownload("\u4e0a\u6ed1\u6536\u8d77", true)
    }
}
