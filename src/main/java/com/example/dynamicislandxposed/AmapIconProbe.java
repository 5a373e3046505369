package com.example.dynamicislandxposed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.util.Log;

import j1.h_2;
import j1.q_2;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import n1.u_2;
import n1.v_2;

import v0.f_2;
import v0.g_2;

import w0.b0_2;
import w0.l_2;
import w0.t_2;

public final class AmapIconProbe {
    public static final AmapIconProbe INSTANCE;
    public static final String MAP_PKG = "com.autonavi.minimap";
    private static Map<Integer, Integer> ids;
    private static String diag;
    private static boolean probed;
    private static final String TAG = "IslandAmapIcon";

    private AmapIconProbe() {}

    private final void ensureProbed(Context context) {
        if (probed) return;
        // Set before any work, so the probe runs at most once per process. A missing package or an
        // empty scan is never retried, and later calls see the first result.
        probed = true;
        Context appCtx = context.getApplicationContext();
        // Some contexts return null here, so fall back to the given one.
        if (appCtx == null) appCtx = context;
        PackageManager pm = appCtx.getPackageManager();
        Object v;
        try {
            v = f_2.b(pm.getResourcesForApplication("com.autonavi.minimap"));
        } catch (Throwable e) {
            v = f_2.b(g_2.a(e));
        }
        Resources res = (Resources)(f_2.f(v) ? null : v);
        if (res == null) {
            diag = "高德未安装或资源不可读";
            return;
        }

        // Candidate name patterns, tried in this order for each maneuver number. "%02d" pads, so 5
        // gives "navi_maneuver_icon_05" as well as "navi_maneuver_icon_5".
        String[] prefixes = new String[]{
                "navi_maneuver_icon_%d", "navi_maneuver_icon_%02d",
                "maneuver_icon_%d", "maneuver_icon_%02d",
                "amap_navi_maneuver_%d", "navi_icon_%d",
                "guide_maneuver_%d", "turn_icon_%d",
                "c_maneuver_icon_%d", "navi_maneuver_%d"};
        Map<Integer, Integer> hits = new LinkedHashMap<Integer, Integer>();
        String sampleName = "";
        // Only maneuver types 0 to 40 are probed; any other type never gets an icon.
        for (int a = 0; a < 41; a++) {
            for (String p : prefixes) {
                q_2 qq = q_2.a;
                // Locale.US keeps the digits ASCII so the names match resource names on any device
                // locale.
                String qqs = String.format(Locale.US, p, Arrays.copyOf(new Object[] {a}, 1));
                h_2.d(qqs, "format(...)");
                String name = qqs;
                Object vId;
                try {
                    vId = f_2.b(res.getIdentifier(name, "drawable", "com.autonavi.minimap"));
                } catch (Throwable e) {
                    vId = f_2.b(g_2.a(e));
                }
                int id = f_2.f(vId) ? 0 : ((Number)vId).intValue();
                // getIdentifier returns 0 when no drawable has that name.
                if (id == 0) continue;
                hits.put(a, id);
                if (sampleName.length() == 0) sampleName = name;
                // The first pattern that resolves wins for this number; later patterns are not
                // tried.
                break;
            }
        }

        // Published only after the full scan. Until then, and after an unreadable package, ids
        // stays the empty map from the static block.
        ids = hits;

        Object vDraws;
        try {
            vDraws = f_2.b(INSTANCE.listDrawables(appCtx));
        } catch (Throwable e) {
            vDraws = f_2.b(g_2.a(e));
        }
        // The drawable listing feeds only the diag text. Any failure there leaves an empty list
        // and does not affect ids.
        List<String> draws = l_2.g();
        List<String> drawablesSafe = (List<String>)(f_2.f(vDraws) ? draws : vDraws);
        List<String> maneuverLike000 = new ArrayList<String>();
        for (String s : drawablesSafe) {
            String ls = s.toLowerCase(Locale.ROOT);
            h_2.d(ls, "toLowerCase(...)");
            boolean hit = v_2.w(ls, "maneuver", false, 2, null)
                    || v_2.w(ls, "turn", false, 2, null)
                    || v_2.w(ls, "guide", false, 2, null)
                    || v_2.w(ls, "navi", false, 2, null);
            if (hit) {
                maneuverLike000.add(s);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("命中=" + hits.size() + " 个");
        if (sampleName.length() > 0) sb.append("（如 " + sampleName + "）");
        sb.append(" ｜ drawable 样本=" + drawablesSafe.size() + " 条");
        // Shows at most the first 6 matching names, joined with commas.
        sb.append(!maneuverLike000.isEmpty() ? (" ｜ 含 maneuver/turn 的前 6 个：" + t_2.C(t_2.J(maneuverLike000, 6), ",", null, null, 0, null, null, 62, null)) : " ｜ 未见 maneuver/turn 命名（大概率混淆）");
        diag = sb.toString();
        Log.d(TAG, diag);
    }

    private final List<String> listDrawables(Context ctx) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        PackageManager pm = ctx.getPackageManager();
        Object vInfo;
        try {
            vInfo = f_2.b(pm.getApplicationInfo("com.autonavi.minimap", 0));
        } catch (Throwable e) {
            vInfo = f_2.b(g_2.a(e));
        }
        ApplicationInfo info = (ApplicationInfo)(f_2.f(vInfo) ? null : vInfo);
        if (info == null) {
            return l_2.g();
        }

        // The other app's APK is opened through a reflected AssetManager constructor and
        // addAssetPath. Exceptions from these calls leave this method and are caught by the
        // caller.
        AssetManager am = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, info.sourceDir);

        List<String> out = new ArrayList<String>(64);
        Object vTop;
        try {
            String[] top = am.list("res");
            List<String> tops0;
            if (top != null) {
                tops0 = new ArrayList<String>();
                // only the drawable* resource folders
                for (String dir : top) {
                    if (u_2.r(dir, "drawable", false, 2, null)) {
                        tops0.add(dir);
                    }
                }
            } else {
                tops0 = null;
            }
            vTop = f_2.b(tops0);
        } catch (Throwable e) {
            vTop = f_2.b(g_2.a(e));
        }
        List<String> tops = (List<String>)(f_2.f(vTop) ? null : vTop);
        if (tops == null) {
            return l_2.g();
        }

        for (String d : tops) {
            Object vSub;
            try {
                vSub = f_2.b(am.list("res/" + d));
            } catch (Throwable e) {
                vSub = f_2.b(g_2.a(e));
            }
            if (f_2.f(vSub)) vSub = null;
            String[] sub = (String[])vSub;
            if (sub == null) continue;
            for (String f : sub) {
                h_2.b(f);
                // Only .png, .webp and .xml files are counted as drawables.
                if (u_2.i(f, ".png", false, 2, null) || u_2.i(f, ".webp", false, 2, null) || u_2.i(f, ".xml", false, 2, null)) {
                    out.add(f);
                }
                // Caps the whole listing at 400 names across all folders, not per folder.
                if (out.size() >= 400) return out;
            }
        }
        return out;
    }

    /**
     * Returns null for a null type, a type with no probed id, or an Icon that cannot be created.
     * The icon names the map app's package, so the drawable loads from that package.
     */
    public final Icon iconFor(Context context, Integer maneuverType) {
        h_2.e(context, "context");
        if (maneuverType == null) return null;
        AmapIconProbe.INSTANCE.ensureProbed(context);
        Integer id = AmapIconProbe.ids.get(maneuverType);
        if (id == null) return null;
        Object v;
        try {
            v = f_2.b(Icon.createWithResource("com.autonavi.minimap", id.intValue()));
        } catch (Throwable e) {
            v = f_2.b(g_2.a(e));
        }
        return f_2.f(v) ? null : (Icon)v;
    }

    public final String diagText(Context context) {
        h_2.e(context, "context");
        INSTANCE.ensureProbed(context);
        return diag;
    }

    static {
        AmapIconProbe amapIconProbe = new AmapIconProbe();
        INSTANCE = amapIconProbe;
        ids = b0_2.d();
        diag = "未探测";
    }
}
