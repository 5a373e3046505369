/*
 * Per-frame update for a row coming in. translationX goes linearly from fromX to 0, while alpha
 * rises in three linear pieces: 0.12 at f=0.42, 0.72 at f=0.78, and 1 at f=1.
 */
package com.example.dynamicislandxposed

import android.view.View

internal class RowInFromLeftUpdate(private val fromX: Float) : (View, Float) -> Unit {
    override fun invoke(row: View, f: Float) {
        row.translationX = fromX * (1f - f)
        row.alpha = when {
            f < 0.42f -> (f / 0.42f) * 0.12f
            f < 0.78f -> 0.12f + ((f - 0.42f) / 0.36f) * 0.6f
            else      -> 0.72f + ((f - 0.78f) / 0.22f) * 0.28f
        }.coerceIn(0f, 1f)
    }
}
