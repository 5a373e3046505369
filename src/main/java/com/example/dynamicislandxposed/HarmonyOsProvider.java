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
        // The three version keys are tried in order, and the first non-null value is used.
        String prop = romCompat.prop("hw_sc.build.platform.version");
        if (prop == null) {
            prop = romCompat.prop("ro.build.harmony.version");
            if (prop == null) {
                prop = romCompat.prop("ro.build.version.harmony");
            }
        }
        String prop2 = romCompat.prop("ro.build.version.emui");
        String display = Build.DISPLAY;
        // Null build fields become "" so the checks below never receive null.
        if (display == null) {
            display = "";
        }
        String brand = Build.BRAND;
        String str = brand != null ? brand : "";
        boolean result = true;
        // result stays true unless the version property, the emui property and both DISPLAY checks
        // all come back negative.
        if (prop == null && prop2 == null && !StringsKt.contains(display, "Harmony", true) && !StringsKt.contains(display, "EMUI", true)) {
            // 品牌比对的结果不参与判定
            StringsKt.equals(str, "HUAWEI", true);
            result = false;
        }
        return Boolean.valueOf(result);
    }

    public HarmonyOsProvider() {
        super(0);
    }
}
