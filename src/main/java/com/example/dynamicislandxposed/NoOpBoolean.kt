/*
 * One shared instance that takes any Boolean and ignores it.
 */
package com.example.dynamicislandxposed

// sw 的默认开关回调：不做任何事。
internal object NoOpBoolean : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {}
}
