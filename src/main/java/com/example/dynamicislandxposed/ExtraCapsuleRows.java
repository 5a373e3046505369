/*
 * Shared helpers for extra capsule rows: a dark pill background with a thin light stroke, and
 * conversion from dp to pixels.
 */
package com.example.dynamicislandxposed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public final class ExtraCapsuleRows {
    static final GradientDrawable capsuleBackground(Context ctx) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(ExtraRowStyle.BG));
        // Half the row height as the radius, so a 58dp row gets 29dp corners and fully round ends.
        bg.setCornerRadius(dpExtra(ctx, ExtraRowStyle.HEIGHT_DP / 2));
        bg.setStroke(dpExtra(ctx, 1), Color.parseColor(ExtraRowStyle.STROKE));
        return bg;
    }

    /** Converts a dp value to pixels, truncating the result. */
    static final int dpExtra(Context context, Number n) {
        // At density 2.75, 58dp becomes 159.5 and is stored as 159. At density 0.75, a 1dp stroke
        // becomes 0 px.
        return (int) (n.floatValue() * context.getResources().getDisplayMetrics().density);
    }
}
