/*
 * Labels slider position v as v+1 seconds, matching what MediaCollapseSeconds stores.
 */
package com.example.dynamicislandxposed

internal object MediaDelayLabel : (Int) -> String {
    override fun invoke(v: Int): String = "${v + 1} 秒"
}
