package com.example.dynamicislandxposed;

import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlatformLabelProvider extends Lambda implements Function0 {
    public static final PlatformLabelProvider INSTANCE = new PlatformLabelProvider();

    @Override
    public final String invoke() {
        RomCompat romCompat = RomCompat.INSTANCE;
        // Only two version keys are tried here, unlike the three in HarmonyOsProvider.
        String prop = romCompat.prop("hw_sc.build.platform.version");
        if (prop == null) {
            prop = romCompat.prop("ro.build.harmony.version");
        }
        String prop2 = romCompat.prop("ro.build.version.emui");
        String str = Build.BRAND;
        if (str == null) {
            str = "";
        }
        String str2 = Build.MODEL;
        // Brand "X" and model "Y" give "X Y"; a null model leaves a trailing space.
        String device = str + " " + (str2 != null ? str2 : "");
        // Order: both versions, then the platform version alone, then emui alone, then DISPLAY.
        if (prop != null && prop2 != null) {
            return "HarmonyOS " + prop + "（" + prop2 + "）· " + device;
        }
        if (prop != null) {
            return "HarmonyOS " + prop + " · " + device;
        }
        if (prop2 != null) {
            return prop2 + "（EMUI 底）· " + device;
        }
        String str3 = Build.DISPLAY;
        return device + " · " + (str3 != null ? str3 : "");
    }

    public PlatformLabelProvider() {
        super(0);
    }
}
