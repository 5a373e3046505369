/*
 * Holds the timing and distance constants for capsule swipe, expand, collapse and cascade
 * animations, plus one process-wide switch for turning animations off. Durations are in
 * milliseconds and sizes in dp, while the fractions and the ratio have no unit.
 */
package com.example.dynamicislandxposed;

public final class CapsuleSwipe {
    public static final long AUTO_COLLAPSE_MS = 3000;
    public static final long CASCADE_LEAD_MS = 90;
    public static final long CASCADE_STAGGER_MS = 70;
    public static final long COLLAPSE_MS = 230;
    public static final int ENTER_FROM_GAP_DP = 16;
    public static final long ENTER_MS = 260;
    public static final long EXIT_MS = 230;
    public static final long EXPAND_MS = 260;
    public static final int H_DISMISS_DP = 96;
    public static final float H_DISMISS_FRACTION = 0.35f;
    public static final int H_DISMISS_MAX_DP = 120;
    public static final int H_DISMISS_MIN_DP = 48;
    public static final float H_EXIT_FRACTION = 0.9f;
    public static final int H_FOLLOW_FADE_DP = 160;
    public static final CapsuleSwipe INSTANCE = new CapsuleSwipe();
    public static final long H_SPRING_MS = 220;
    public static final long H_SWIPE_MS = 280;
    public static final long JELLY_MS = 230;
    public static final long SPRING_BACK_MS = 140;
    public static final float UP_DISMISS_RATIO = 0.4f;
    public static final int VERTICAL_FADE_DP = 110;
    public static final long Y_SHIFT_MS = 190;
    /**
     * Volatile, so a change made on one thread is seen by readers on other threads. Both getters
     * below return this same flag; Kotlin callers also read and write it directly.
     */
    public static volatile boolean animationsEnabled = true;

    private CapsuleSwipe() {
    }

    public static void getANIMATIONS_ENABLED$annotations() {
    }

    public final boolean getANIMATIONS_ENABLED() {
        return animationsEnabled;
    }

    public final boolean getAnimationsEnabled() {
        return animationsEnabled;
    }

    public static void setAnimationsEnabled(boolean enabled) {
        animationsEnabled = enabled;
    }
}
