/*
 * Handles swiping the island out, in one of two modes. Pause-only hides the island, clears the
 * music flag and sets the dock badge to the inbox size, removing the dock when the inbox is empty.
 * The other mode marks the island dismissed, hides and suppresses it, and clears both collapse
 * flags. Both modes end by calling onDismissed.
 */
package com.example.dynamicislandxposed

class SwipeOutAction(
    private val pauseOnly: Boolean,
    private val islandView: MediaIslandView
) : () -> Unit {
    override fun invoke() {
        if (pauseOnly) {
            islandView.hide()
            DockBus.musicLive = false
            DockBus.badge = IslandInbox.size
            if (IslandInbox.size == 0) DockBus.remove()
            islandView.onDismissed?.invoke()
        } else {
            islandView.markDismissed()
            islandView.hide()
            islandView.suppressed = true
            islandView.collapsed = false
            islandView.manuallyCollapsed = false
            islandView.onDismissed?.invoke()
        }
    }
}
