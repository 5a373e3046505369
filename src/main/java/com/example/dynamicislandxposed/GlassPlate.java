/*
 * Holds the fixed colors used by the widget's hub and badge. It also builds an oval, top-to-bottom
 * gradient drawable with a 1 dp outline for round backgrounds, and a single shared instance is
 * reached through INSTANCE.
 */
package com.example.dynamicislandxposed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public final class GlassPlate {
   /**
    * The TOP, MID and BOTTOM packed ARGB ints are the three gradient stops in top-to-bottom order;
    * STROKE is the outline color.
    */
   private static final int TOP = -1711276033;
   private static final int MID = 1943856366;
   private static final int BOTTOM = 1724503266;
   private static final int STROKE = -1711276033;
   private static final int hubColor = -419430401;
   private static final int hubRimColor = 637534208;
   private static final int badgeTextColor = Color.parseColor("#1A1C22");
   public static final GlassPlate INSTANCE = new GlassPlate();

   private GlassPlate() {
   }

   private final int dp(Context context, int v) {
      // Scales by display density and truncates toward zero, so 1 dp at density 2.75 becomes 2 px.
      return (int)((float)v * context.getResources().getDisplayMetrics().density);
   }

   public final int getBadgeTextColor() {
      return badgeTextColor;
   }

   public final int getHubColor() {
      return hubColor;
   }

   public final int getHubRimColor() {
      return hubRimColor;
   }

   public final GradientDrawable round(Context context) {
      // A new drawable on every call, so callers can change it without affecting others.
      GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{TOP, MID, BOTTOM});
      drawable.setShape(GradientDrawable.OVAL);
      drawable.setStroke(this.dp(context, 1), STROKE);
      return drawable;
   }
}
