/*
 * Central ROM compatibility point. prop reads system properties by reflection. Three lazies, each
 * built from a provider singleton, cache the Harmony check, the platform label and the
 * disabled-feature list, and each is computed only on first access.
 */
package com.example.dynamicislandxposed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;

/**
 * 华为 HarmonyOS / EMUI 与其余 ROM 的兼容分流。
 * 所有系统属性通过 android.os.SystemProperties 反射读取。
 */
public final class RomCompat {
    public static final RomCompat INSTANCE = new RomCompat();

    private RomCompat() {
    }

    /** 读取系统属性；读取失败、为空或为 "unknown" 时返回 null。 */
    final String prop(String key) {
        try {
            // SystemProperties is not in the public SDK, so it is looked up by name.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // get is static, so the call passes a null receiver.
            Object result = clazz.getMethod("get", String.class).invoke(null, key);
            String value = result instanceof String ? (String) result : null;
            String v = value == null ? null : StringsKt.trim(value).toString();
            // The value is trimmed first, so " unknown " and "   " both give null.
            return (v == null || v.length() <= 0 || Intrinsics.areEqual(v, "unknown")) ? null : v;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still run each provider
     * only once.
     */
    private static final Lazy isHarmonyOsLazy = LazyKt.lazy(HarmonyOsProvider.INSTANCE);
    private static final Lazy platformLabelLazy = LazyKt.lazy(PlatformLabelProvider.INSTANCE);
    private static final Lazy disabledFeaturesLazy = LazyKt.lazy(DisabledFeaturesProvider.INSTANCE);

    /** true = 华为 HarmonyOS / EMUI。 */
    public static boolean isHarmonyOS() {
        return ((Boolean) isHarmonyOsLazy.getValue()).booleanValue();
    }

    /** 当前 ROM 标签。 */
    public String getPlatformLabel() {
        return (String) platformLabelLazy.getValue();
    }

    /**
     * 在当前 ROM 上被禁用的功能列表（仅华为为非空）。
     */
    public List<String> getDisabledFeatures() {
        return (List) disabledFeaturesLazy.getValue();
    }
}
