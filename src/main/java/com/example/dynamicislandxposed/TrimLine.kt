/*
 * Trims leading and trailing whitespace and returns the result as a String.
 */
package com.example.dynamicislandxposed

internal object TrimLine : Function1<CharSequence, CharSequence> {
    override fun invoke(it: CharSequence) = it.trim().toString()
}
