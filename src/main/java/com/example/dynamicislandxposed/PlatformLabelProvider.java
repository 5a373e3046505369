/*
 * Builds a readable ROM label from two Harmony version keys, the EMUI property, and the Build
 * brand, model and display. The richest available form is chosen, and the result is cached through
 * RomCompat's lazy.
 */
package com.example.dynamicislandxposed;

import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlatformLabelProvider extends Lambda implements Function0 {
    public static final PlatformLabelProvider INSTANCE = new PlatformLabelProvider();

    @Override
    public final String invoke() {
        RomCompat romCompat = RomCompat.INSTANCE;
        String harmonyVersion = romCompat.prop("hw_sc.build.platform.version");
        if (harmonyVersion == null) {
            harmonyVersion = romCompat.prop("ro.build.harmony.version");
        }
        String emuiVersion = romCompat.prop("ro.build.version.emui");
        String brand = Build.BRAND;
        if (brand == null) {
            brand = "";
        }
        String model = Build.MODEL;
        // A null brand or model becomes empty, so brand "B" with no model gives "B " with a
        // trailing space.
        String device = brand + " " + (model != null ? model : "");
        // For example, Harmony "4.0", EMUI "E14", brand B and model M give "HarmonyOS 4.0（E14）· B
        // M".
        if (harmonyVersion != null && emuiVersion != null) {
            return "HarmonyOS " + harmonyVersion + "（" + emuiVersion + "）· " + device;
        }
        if (harmonyVersion != null) {
            return "HarmonyOS " + harmonyVersion + " · " + device;
        }
        if (emuiVersion != null) {
            return emuiVersion + "（EMUI 底）· " + device;
        }
        // Reached only when both the Harmony and EMUI values are null, so the label falls back to
        // the build display string.
        String display = Build.DISPLAY;
        return device + " · " + (display != null ? display : "");
    }

    public PlatformLabelProvider() {
        super(0);
    }
}
