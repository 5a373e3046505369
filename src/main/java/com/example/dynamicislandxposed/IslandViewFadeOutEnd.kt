/*
 * Adapts an onEnd callback into a () -> Unit that simply invokes it.
 */
package com.example.dynamicislandxposed

internal class IslandViewFadeOutEnd(private val onEnd: () -> Unit) : () -> Unit {
    override fun invoke() = onEnd()
}
