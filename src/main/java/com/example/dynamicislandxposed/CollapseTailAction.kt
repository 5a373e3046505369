/*
 * Re-expands the media island on request. It clears both collapse flags, marks the view as
 * user-expanded, then asks the notification listener to make media visible. Only when that call
 * returns false or throws does it show the island itself. It shows from the stored notification
 * when there is one, otherwise from the view's controller. It then rebinds the controller and
 * renders from it.
 */
package com.example.dynamicislandxposed

import android.app.Notification

class CollapseTailAction(
    private val islandView: MediaIslandView,
    private val notification: Notification?,
    private val pkg: String
) : () -> Unit {
    override fun invoke() {
        islandView.collapsed = false
        islandView.manuallyCollapsed = false
        islandView.setUserExpanded(true)
        // A thrown exception counts as not handled, so the local fallback below still runs.
        val handled = runCatching {
            IslandNotificationListener.ensureMediaVisible()
        }.getOrDefault(false)
        if (!handled) {
            val snapshot = IslandPrefs.load(islandView.context)
            when {
                notification != null -> islandView.show(
                    notification,
                    pkg,
                    snapshot,
                    true
                )
                islandView.controller != null -> islandView.showFromSession(
                    islandView.controller!!,
                    pkg,
                    snapshot,
                    true
                )
            }
            // This runs whenever a controller exists, even right after showing from the
            // notification.
            islandView.controller?.let { controller ->
                islandView.bindControllerDirect(controller)
            }
            islandView.controller?.let { controller ->
                islandView.renderFromSession(controller, pkg)
            }
        }
    }
}
