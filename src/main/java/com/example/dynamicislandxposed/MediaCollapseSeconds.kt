/*
 * Saves the slider position plus one as seconds under "media_collapse_s", so position 0 stores 1.
 */
package com.example.dynamicislandxposed

internal class MediaCollapseSeconds(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(v: Int) {
        activity.sp.edit().putInt("media_collapse_s", v + 1).apply()
    }
}
