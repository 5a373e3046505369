/*
 * Decides whether the device runs HarmonyOS or EMUI by checking several system properties and
 * Build.DISPLAY. The result is true if any Harmony version property or the EMUI property is set,
 * or if DISPLAY contains "Harmony" or "EMUI" in any letter case. RomCompat wraps it in a lazy, so
 * the checks run only once.
 */
package com.example.dynamicislandxposed;

import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class HarmonyOsProvider extends Lambda implements Function0 {
    public static final HarmonyOsProvider INSTANCE = new HarmonyOsProvider();

    @Override
    public final Boolean invoke() {
        RomCompat romCompat = RomCompat.INSTANCE;
        // Each later key is read only when the one before it gave null. prop already turns blank
        // and "unknown" values into null.
        String harmonyVersion = romCompat.prop("hw_sc.build.platform.version");
        if (harmonyVersion == null) {
            harmonyVersion = romCompat.prop("ro.build.harmony.version");
            if (harmonyVersion == null) {
                harmonyVersion = romCompat.prop("ro.build.version.harmony");
            }
        }
        String emuiVersion = romCompat.prop("ro.build.version.emui");
        String display = Build.DISPLAY;
        if (display == null) {
            display = "";
        }
        String brand = Build.BRAND;
        String brandName = brand != null ? brand : "";
        // Starts as true, and only the case where every signal is missing sets it to false. For
        // example, no properties and a DISPLAY of "emui 12" still gives true.
        boolean result = true;
        if (harmonyVersion == null && emuiVersion == null && !StringsKt.contains(display, "Harmony", true) && !StringsKt.contains(display, "EMUI", true)) {
            // 品牌比对的结果不参与判定
            StringsKt.equals(brandName, "HUAWEI", true);
            result = false;
        }
        return Boolean.valueOf(result);
    }

    public HarmonyOsProvider() {
        super(0);
    }
}
