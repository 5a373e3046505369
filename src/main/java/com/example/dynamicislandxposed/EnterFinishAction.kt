/*
 * Runs when the enter animation ends. It clears the enter content view and the dock entry flags,
 * notifies the layout listener, then posts the caller's callback.
 */
package com.example.dynamicislandxposed

class EnterFinishAction(
    private val islandView: MediaIslandView,
    private val onEntered: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        islandView.enterContentView = null
        DockBus.bigCapsuleEntering = false
        DockBus.holdPanelYield = false
        DockBus.onMediaLayoutChanged?.invoke()
        onEntered?.let { callback -> islandView.handler.post { callback() } }
    }
}
