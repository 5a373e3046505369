/*
 * Style values shared by extra capsule rows. Colors are #AARRGGBB strings for Color.parseColor,
 * text sizes are in sp and dimensions in dp.
 */
package com.example.dynamicislandxposed;

public final class ExtraRowStyle {
    public static final String ACCENT = "#FF5AC8FA";
    public static final String BG = "#F20A0A0C";
    public static final int GAP_DP = 6;
    public static final int HEIGHT_DP = 58;
    public static final ExtraRowStyle INSTANCE = new ExtraRowStyle();
    public static final String STROKE = "#26FFFFFF";
    public static final float SUB_SP = 11.5f;
    public static final float TITLE_SP = 15.0f;

    private ExtraRowStyle() {
    }
}
