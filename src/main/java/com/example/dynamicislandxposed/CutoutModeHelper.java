/*
 * Writes the given cutout mode into the window layout parameters and changes nothing else.
 */
package com.example.dynamicislandxposed;

import android.view.WindowManager;

public abstract class CutoutModeHelper {
    public static void applyDisplayCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }
}
