/*
 * A () -> Unit that calls island.hide(false) on the given IslandView.
 */
package com.example.dynamicislandxposed

internal class IslandViewSwipeUpHide(private val island: IslandView) : () -> Unit {
    override fun invoke() {
        island.hide(false)
    }
}
