/*
 * No-argument callback that hides the owning inbox panel each time it is invoked.
 */
package com.example.dynamicislandxposed

internal class PillHideOnSwipe(private val owner: InboxPanelView) : () -> Unit {
    override fun invoke() = owner.hide()
}
