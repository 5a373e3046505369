/*
 * Per-frame update for a row going out. translationX goes linearly from 0 to toX, while alpha
 * falls in three linear pieces: 0.7 at f=0.35, 0.16 at f=0.72, and 0 at f=1.
 */
package com.example.dynamicislandxposed

import android.view.View

internal class RowOutToRightUpdate(private val toX: Float) : (View, Float) -> Unit {
    override fun invoke(row: View, f: Float) {
        row.translationX = toX * f
        row.alpha = when {
            f < 0.35f -> 1f - (f / 0.35f) * 0.3f
            f < 0.72f -> 0.7f - ((f - 0.35f) / 0.37f) * 0.54f
            else      -> (1f - ((f - 0.72f) / 0.28f)) * 0.16f
        }.coerceIn(0f, 1f)
    }
}
