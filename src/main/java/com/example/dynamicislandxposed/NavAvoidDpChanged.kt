/*
 * Saves slider position times four under "live_avoid_dp", so position 5 stores 20, then notifies
 * LiveReserve.
 */
package com.example.dynamicislandxposed

internal class NavAvoidDpChanged(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(v: Int) {
        activity.sp.edit().putInt("live_avoid_dp", v * 4).apply()
        LiveReserve.notifyChanged()
    }
}
