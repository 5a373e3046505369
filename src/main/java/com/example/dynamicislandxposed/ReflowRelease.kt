/*
 * Resets the column's bottom padding to zero and asks for a window relayout. It returns null when
 * the panel has no root or params, and otherwise returns the runCatching result of
 * updateViewLayout.
 */
package com.example.dynamicislandxposed

import android.widget.LinearLayout

internal class ReflowRelease(
        private val col: LinearLayout,
        private val owner: InboxPanelView,
        private val listener: ReflowLayoutListener,
    ) : () -> Result<Unit>? {
        override fun invoke(): Result<Unit>? {
            col.setPadding(col.paddingLeft, col.paddingTop, col.paddingRight, 0)
            // Drop the extra bottom padding and relayout the panel window.
            return owner.root?.let { root -> owner.params?.let { p -> runCatching { owner.wm.updateViewLayout(root, p) } } }
        }
    }
