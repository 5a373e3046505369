/*
 * Looks up turn-by-turn maneuver drawables inside the installed map package and wraps them as
 * Icons. The first call to iconFor or diagText runs ensureProbed. That probe builds a map from
 * maneuver number to drawable resource id by trying naming patterns. It then lists drawable file
 * names from the package's APK to build a diagnostic summary. Both results live in static fields
 * shared by all callers, and the probe runs at most once per process.
 */
package com.example.dynamicislandxposed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class AmapIconProbe {
    public static final AmapIconProbe INSTANCE;
    public static final String MAP_PKG = "com.autonavi.minimap";
    /**
     * Maneuver number (0 to 40) mapped to a drawable resource id in the map package; stays the
     * empty map until a probe finds resources.
     */
    private static Map<Integer, Integer> ids;
    /**
     * Human-readable probe summary; starts as a "not probed" marker and is replaced by the probe's
     * outcome.
     */
    private static String diag;
    private static boolean probed;
    private static final String TAG = "IslandAmapIcon";

    private AmapIconProbe() {}

    private final void ensureProbed(Context context) {
        if (probed) return;
        // The flag is set before any work, so a probe that finds nothing or throws partway is
        // never retried by later calls.
        probed = true;
        // Prefers the application context and uses the given context only when
        // getApplicationContext returns null.
        Context appCtx = context.getApplicationContext();
        if (appCtx == null) appCtx = context;
        PackageManager pm = appCtx.getPackageManager();
        Object v;
        try {
            // Any exception, such as the package not being installed, becomes a failure marker
            // that the next line maps to null.
            v = pm.getResourcesForApplication("com.autonavi.minimap");
        } catch (Throwable e) {
            v = ResultKt.createFailure(e);
        }
        Resources res = (Resources)(v instanceof Result.Failure ? null : v);
        if (res == null) {
            // ids keeps its empty initial map here, so iconFor returns null for every maneuver.
            diag = "高德未安装或资源不可读";
            return;
        }

        // Ten candidate patterns, tried in this order; %02d pads single digits, e.g. maneuver 3
        // yields "navi_maneuver_icon_3" from the first pattern and "navi_maneuver_icon_03" from
        // the second.
        String[] prefixes = new String[]{
                "navi_maneuver_icon_%d", "navi_maneuver_icon_%02d",
                "maneuver_icon_%d", "maneuver_icon_%02d",
                "amap_navi_maneuver_%d", "navi_icon_%d",
                "guide_maneuver_%d", "turn_icon_%d",
                "c_maneuver_icon_%d", "navi_maneuver_%d"};
        Map<Integer, Integer> hits = new LinkedHashMap<Integer, Integer>();
        String sampleName = "";
        // For each maneuver 0 to 40, the first pattern that resolves to a nonzero id wins and
        // break skips the rest; a maneuver with no match gets no entry.
        for (int maneuver = 0; maneuver < 41; maneuver++) {
            for (String p : prefixes) {
                String name = String.format(Locale.US, p, Arrays.copyOf(new Object[] {maneuver}, 1));
                Intrinsics.checkNotNullExpressionValue(name, "format(...)");
                Object vId;
                try {
                    // getIdentifier returns 0 for an unknown name, and an exception is also turned
                    // into 0 below, so both count as a miss.
                    vId = res.getIdentifier(name, "drawable", "com.autonavi.minimap");
                } catch (Throwable e) {
                    vId = ResultKt.createFailure(e);
                }
                int id = vId instanceof Result.Failure ? 0 : ((Number)vId).intValue();
                if (id == 0) continue;
                hits.put(maneuver, id);
                // Keeps the first name that resolved, used only in the diagnostic text.
                if (sampleName.length() == 0) sampleName = name;
                break;
            }
        }

        // The hits map replaces ids even when empty, and is stored before the drawable listing
        // runs.
        ids = hits;

        Object vDraws;
        try {
            // Reflection or listing errors from listDrawables become an empty list here rather
            // than escaping the probe.
            vDraws = INSTANCE.listDrawables(appCtx);
        } catch (Throwable e) {
            vDraws = ResultKt.createFailure(e);
        }
        List<String> draws = CollectionsKt.emptyList();
        List<String> drawablesSafe = (List<String>)(vDraws instanceof Result.Failure ? draws : vDraws);
        List<String> maneuverLike = new ArrayList<String>();
        for (String s : drawablesSafe) {
            String ls = s.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(ls, "toLowerCase(...)");
            // The name is lowercased with Locale.ROOT and then matched case-sensitively, which
            // gives a case-insensitive check for any of the four substrings.
            boolean hit = StringsKt.contains(ls, "maneuver", false)
                    || StringsKt.contains(ls, "turn", false)
                    || StringsKt.contains(ls, "guide", false)
                    || StringsKt.contains(ls, "navi", false);
            if (hit) {
                maneuverLike.add(s);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("命中=" + hits.size() + " 个");
        if (sampleName.length() > 0) sb.append("（如 " + sampleName + "）");
        sb.append(" ｜ drawable 样本=" + drawablesSafe.size() + " 条");
        // Joins at most the first six flagged names with commas, or appends a note that no such
        // names were seen.
        sb.append(!maneuverLike.isEmpty() ? (" ｜ 含 maneuver/turn 的前 6 个：" + CollectionsKt.joinToString(CollectionsKt.take(maneuverLike, 6), ",", "", "", -1, "...", null)) : " ｜ 未见 maneuver/turn 命名（大概率混淆）");
        diag = sb.toString();
        Log.d(TAG, diag);
    }

    /**
     * Opens a fresh AssetManager on the map package's APK path by reflection and collects file
     * names under every res/drawable* folder. Returns an empty list when package info or the
     * top-level res listing is unavailable, and stops at 400 names. Reflection exceptions
     * propagate to the caller, which wraps them.
     */
    private final List<String> listDrawables(Context ctx) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        PackageManager pm = ctx.getPackageManager();
        Object vInfo;
        try {
            vInfo = pm.getApplicationInfo("com.autonavi.minimap", 0);
        } catch (Throwable e) {
            vInfo = ResultKt.createFailure(e);
        }
        ApplicationInfo info = (ApplicationInfo)(vInfo instanceof Result.Failure ? null : vInfo);
        if (info == null) {
            return CollectionsKt.emptyList();
        }

        AssetManager am = AssetManager.class.getDeclaredConstructor().newInstance();
        // addAssetPath is called reflectively with the APK's sourceDir so this AssetManager reads
        // that package's files.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, info.sourceDir);

        List<String> out = new ArrayList<String>(64);
        Object vTop;
        try {
            // A null listing of "res" is treated like a failure, giving an empty result.
            String[] top = am.list("res");
            List<String> drawableDirs;
            if (top != null) {
                drawableDirs = new ArrayList<String>();
                // only the drawable* resource folders
                for (String dir : top) {
                    if (StringsKt.startsWith(dir, "drawable", false)) {
                        drawableDirs.add(dir);
                    }
                }
            } else {
                drawableDirs = null;
            }
            vTop = drawableDirs;
        } catch (Throwable e) {
            vTop = ResultKt.createFailure(e);
        }
        List<String> tops = (List<String>)(vTop instanceof Result.Failure ? null : vTop);
        if (tops == null) {
            return CollectionsKt.emptyList();
        }

        for (String d : tops) {
            Object vSub;
            try {
                vSub = am.list("res/" + d);
            } catch (Throwable e) {
                vSub = ResultKt.createFailure(e);
            }
            // A subfolder whose listing fails is skipped while the remaining folders are still
            // read.
            if (vSub instanceof Result.Failure) vSub = null;
            String[] sub = (String[])vSub;
            if (sub == null) continue;
            for (String f : sub) {
                Intrinsics.checkNotNull(f);
                // Keeps only .png, .webp and .xml names (case-sensitive suffixes); the same name
                // from several density folders is kept each time.
                if (StringsKt.endsWith(f, ".png", false) || StringsKt.endsWith(f, ".webp", false) || StringsKt.endsWith(f, ".xml", false)) {
                    out.add(f);
                }
                // Checked after every file, so the list never exceeds 400 names; reaching 400
                // returns at once without reading further folders.
                if (out.size() >= 400) return out;
            }
        }
        return out;
    }

    /**
     * Returns null for a null type, a maneuver with no resolved id, or when Icon creation throws;
     * otherwise an Icon that refers to the resource inside the map package. The first call
     * triggers the probe.
     */
    public static final Icon iconFor(Context context, Integer maneuverType) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (maneuverType == null) return null;
        AmapIconProbe.INSTANCE.ensureProbed(context);
        Integer id = AmapIconProbe.ids.get(maneuverType);
        if (id == null) return null;
        Object v;
        try {
            v = Icon.createWithResource("com.autonavi.minimap", id.intValue());
        } catch (Throwable e) {
            v = ResultKt.createFailure(e);
        }
        return v instanceof Result.Failure ? null : (Icon)v;
    }

    /**
     * Runs the probe if needed, then returns the current summary.
     */
    public static final String diagText(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        INSTANCE.ensureProbed(context);
        return diag;
    }

    static {
        INSTANCE = new AmapIconProbe();
        // Initial state before any probe: no ids and the "not probed" marker.
        ids = MapsKt.emptyMap();
        diag = "未探测";
    }
}
