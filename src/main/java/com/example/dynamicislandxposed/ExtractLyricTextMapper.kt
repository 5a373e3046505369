/*
 * Converts any CharSequence to a plain String, dropping any styling spans.
 */
package com.example.dynamicislandxposed

object ExtractLyricTextMapper : (CharSequence) -> CharSequence {
    override fun invoke(value: CharSequence): CharSequence = value.toString()
}
