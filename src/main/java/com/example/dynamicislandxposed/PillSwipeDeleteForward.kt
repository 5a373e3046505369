/*
 * Wraps a no-argument delete callback in its own function object and forwards each call to it.
 */
package com.example.dynamicislandxposed

internal class PillSwipeDeleteForward(private val onSwipeDelete: () -> Unit) : () -> Unit {
    override fun invoke() = onSwipeDelete()
}
