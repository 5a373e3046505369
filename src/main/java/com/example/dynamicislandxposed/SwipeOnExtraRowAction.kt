/*
 * Handles a horizontal swipe on the extra row by dismissing the row kind recorded in the shared
 * IntRef.
 */
package com.example.dynamicislandxposed

import kotlin.jvm.internal.Ref

class SwipeOnExtraRowAction(
    private val rowKind: Ref.IntRef,
    private val islandView: MediaIslandView
) : () -> Unit {
    /**
     * The kind is read when the swipe fires, so changes made after construction take effect.
     */
    override fun invoke() {
        // 1: call row, 3: navigation row, anything else: download row
        when (rowKind.element) {
            1 -> {
                // The end callback, if set, runs before the call row is hidden.
                islandView.callEndAction?.invoke()
                islandView.hideCall("\u6a2a\u6ed1\u6302\u65ad")
            }
            3 -> islandView.hideNav("\u6a2a\u6ed1\u6536\u8d77")
            else -> {
                // The cancel callback, if set, runs before the download row is hidden.
                islandView.downloadCancelAction?.invoke()
                islandView.hideDownload("\u6a2a\u6ed1\u53d6\u6d88")
            }
        }
    }
    }
