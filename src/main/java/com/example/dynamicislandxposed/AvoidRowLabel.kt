/*
 * Turns a slider step into its text; step 3 yields 12dp.
 */
package com.example.dynamicislandxposed

// 避让滑条的标签：每格 4dp，0 及以下显示“关闭”。
internal object AvoidRowLabel : (Int) -> String {
    override fun invoke(i: Int): String {
        val dp = i * 4
        return if (dp <= 0) "关闭" else "${dp}dp"
    }
}
