/*
 * Builds the list of feature labels to switch off. The list is empty unless RomCompat reports a
 * HarmonyOS/EMUI device; on such a device it holds three fixed labels.
 */
package com.example.dynamicislandxposed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;

import java.util.List;

final class DisabledFeaturesProvider extends Lambda implements Function0 {
    /**
     * The single shared instance, passed to LazyKt.lazy in RomCompat so the list is built only
     * once.
     */
    public static final DisabledFeaturesProvider INSTANCE = new DisabledFeaturesProvider();

    @Override
    public final List<String> invoke() {
        if (!RomCompat.INSTANCE.isHarmonyOS()) {
            return CollectionsKt.emptyList();
        }
        return CollectionsKt.listOf("Flyme 实况胶囊", "接管状态栏（SystemUI 注入）", "高德 Link 导航取数");
    }

    public DisabledFeaturesProvider() {
        super(0);
    }
}
