/*
 * Decides whether a notification comes from a navigation app and is still navigating, and turns
 * its visible text into two short lines and a progress value. Every check starts from body, which
 * joins the trimmed extras text fields with the strings pulled from the custom RemoteViews by
 * remoteTexts. matches, isEnded, lines and pctOf each rebuild that text on every call, so no state
 * is shared between calls. dump writes the raw fields to the log for diagnosis and reports
 * progress through pctOf.
 */
package com.example.dynamicislandxposed;

import android.app.Notification;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.ranges.RangesKt;

/**
 * 导航类通知识别：按包名、导航词与结束词判断是否处于导航中，并给出灵动岛两行文案。
 */
public final class NavNotify {
    private NavNotify() {}
    private static final String TAG = "IslandNav";
    public static final NavNotify INSTANCE = new NavNotify();
    /**
     * The only package that matches and isNavPkg accept.
     */
    private static final Set<String> NAV_PKGS = SetsKt.setOf("com.autonavi.minimap");

    /**
     * One hit anywhere in the body is enough. A body with an end phrase also contains the arrival
     * word from this set, so matches has to check END_WORD first.
     */
    private static final Regex NAV_WORD = new Regex(
        "导航|开始导航|正在导航|继续导航|到达|前往|去往|目的地|剩余|距目的地");
    private static final Regex END_WORD = new Regex(
        "导航结束|已到达|到达终点|已结束|已退出导航|退出导航");

    /**
     * Accepts either a half-width or a full-width colon. The hour may have one or two digits and
     * is padded to two digits in lines.
     */
    private static final Regex ETA_WORD = new Regex("预计\\s*(\\d{1,2})[:：](\\d{2})\\s*到达");
    private static final Regex ETA_MIN = new Regex("预计\\s*(\\d{1,3})\\s*分钟后?到达");
    /**
     * The unit is matched case-insensitively, and only the first number-and-unit pair in the body
     * is used.
     */
    private static final Regex DIST = new Regex("(\\d+(?:\\.\\d+)?)\\s*(km|公里|千米|m|米)", RegexOption.IGNORE_CASE);
    /**
     * Matches any number followed by the minutes word, including the number inside an ETA_MIN
     * phrase.
     */
    private static final Regex LEFT_MIN = new Regex("(\\d{1,3})\\s*分钟");
    private static final Regex PERCENT = new Regex("(\\d{1,3})\\s*%");
    /**
     * lines uses this only when the body also contains the arrival word, so a clock time alone
     * does not become an arrival time.
     */
    private static final Regex BARE_TIME = new Regex("(\\d{1,2})[:：](\\d{2})");

    /** 是否满足条件（包名 + 导航词 + 不含结束词）。 */
    public boolean matches(Notification n, String pkg) {
        // The cheap package check runs before the body is built. The end check runs before the
        // navigation check, so ended text is rejected even though it also holds navigation words.
        if (!NAV_PKGS.contains(pkg)) return false;
        String body = body(n);
        if (END_WORD.containsMatchIn(body)) return false;
        return NAV_WORD.containsMatchIn(body);
    }

    /** 结束态：文案含结束词。 */
    public boolean isEnded(Notification n) {
        return END_WORD.containsMatchIn(body(n));
    }

    /** 是否为导航应用的包名。 */
    public boolean isNavPkg(String pkg) {
        return NAV_PKGS.contains(pkg);
    }

    /**
     * 聚合可见文案，供导航解析：extras 中 title/text/bigText/subText/infoText
     * 去空白后的非空值，再加上 {@link #remoteTexts} 的文本，以空格拼接。
     */
    public String body(Notification n) {
        ArrayList<String> parts = new ArrayList<>(6);
        Bundle e = n.extras;
        if (e != null) {
            // This key order sets the order of the pieces in the joined body. Missing, null or
            // blank values are skipped.
            for (String key : CollectionsKt.listOf(new String[]{"android.title", "android.text",
                    "android.bigText", "android.subText", "android.infoText"})) {
                CharSequence cs = e.getCharSequence(key);
                if (cs != null) {
                    String v = StringsKt.trim(cs.toString()).toString();
                    if (!v.isEmpty()) parts.add(v);
                }
            }
        }
        // 自定义 RemoteViews 中的文本
        parts.addAll(remoteTexts(n));
        // A limit of -1 means the text is never cut short. With no pieces at all the result is an
        // empty string.
        return CollectionsKt.joinToString(parts, " ", "", "", -1, "...", null);
    }

    /**
     * 诊断：把通知的原始文本字段、类别、渠道、进度、动作标题与 RemoteViews 文本拼成一行，
     * 写入日志并返回。
     */
    public String dump(Notification n) {
        Bundle e = n.extras;
        String title = e != null ? stringOf(e.getCharSequence("android.title")) : null;
        String text = e != null ? stringOf(e.getCharSequence("android.text")) : null;
        String big = e != null ? stringOf(e.getCharSequence("android.bigText")) : null;
        String sub = e != null ? stringOf(e.getCharSequence("android.subText")) : null;
        String info = e != null ? stringOf(e.getCharSequence("android.infoText")) : null;

        Notification.Action[] actions = n.actions;
        // A notification without actions gives an empty list of action titles.
        if (actions == null) actions = new Notification.Action[0];
        ArrayList<String> actTitles = new ArrayList<>();
        for (Notification.Action a : actions) {
            String t = a != null && a.title != null ? a.title.toString() : null;
            if (t != null) actTitles.add(t);
        }
        String rv = CollectionsKt.joinToString(remoteTexts(n), " / ", "", "", -1, "...", null);

        // Fields that are absent show up as the text null, so a missing field can be told apart
        // from an empty one.
        String summary = "T=「" + title + "」 X=「" + text + "」 BIG=「" + big + "」"
            + " SUB=「" + sub + "」 INFO=「" + info + "」"
            + " cat=" + n.category + " ch=" + n.getChannelId()
            + " prog=" + pctOf(n) + " 动作=" + actTitles
            + " RV=[" + rv + "]";
        Log.d(TAG, "nav dump: " + summary);
        return summary;
    }

    private String stringOf(CharSequence cs) {
        return cs != null ? cs.toString() : null;
    }

    /**
     * 双行文案。
     * 行1：预计到达时间（无则用标题，再无则用正文）；
     * 行2：距目的地距离与剩余分钟（无则用正文，再无则用标题）；都为空时为「正在导航」。
     */
    public Pair<String, String> lines(Notification n) {
        String body = body(n);
        Bundle e = n.extras;
        String title = "";
        if (e != null) {
            CharSequence t = e.getCharSequence("android.title");
            if (t != null) title = StringsKt.trim(t.toString()).toString();
        }
        String detail = "";
        if (e != null) {
            CharSequence b = e.getCharSequence("android.bigText");
            // The big text is preferred over the normal text. Whichever is chosen becomes the
            // fallback for both lines.
            detail = b != null ? b.toString() : (e.getCharSequence("android.text") != null ? e.getCharSequence("android.text").toString() : "");
        }
        detail = StringsKt.trim(detail != null ? detail : "").toString();

        // 行1 预计到达
        String line1 = null;
        // For example, a body holding "预计 9:05 到达" gives "预计 09:05 到达".
        MatchResult m = ETA_WORD.find(body, 0);
        if (m != null) {
            line1 = "预计 " + StringsKt.padStart(m.getGroupValues().get(1), 2, '0') + ":" + m.getGroupValues().get(2) + " 到达";
        }
        if (line1 == null) {
            MatchResult m2 = ETA_MIN.find(body, 0);
            if (m2 != null) line1 = "预计 " + m2.getGroupValues().get(1) + " 分钟后到达";
        }
        // 无「预计」时：文案含「到达」则取其中的裸时间
        if (line1 == null && StringsKt.contains(body, "到达", false)) {
            MatchResult m3 = BARE_TIME.find(body, 0);
            if (m3 != null) line1 = "预计 " + StringsKt.padStart(m3.getGroupValues().get(1), 2, '0') + ":" + m3.getGroupValues().get(2) + " 到达";
        }

        // 行2 距离 / 剩余分钟
        String distPart = null;
        MatchResult dm = DIST.find(body, 0);
        if (dm != null) {
            String num = dm.getGroupValues().get(1);
            // The unit is lower-cased so that "KM" counts as km. For example, "2.5公里" gives "2.5
            // km" and "800米" gives "800 m".
            String unit = dm.getGroupValues().get(2).toLowerCase(java.util.Locale.ROOT);
            boolean km = unit.equals("km") || unit.equals("公里") || unit.equals("千米");
            distPart = num + (km ? " km" : " m");
        }
        String leftMin = null;
        MatchResult lm = LEFT_MIN.find(body, 0);
        if (lm != null) leftMin = lm.getGroupValues().get(1);

        List<String> row2 = CollectionsKt.createListBuilder();
        if (distPart != null) row2.add("距目的地 " + distPart);
        // line1 已是「N分钟后到达」时不再单独追加「N 分钟」，防止两行重复同一数字。
        boolean line1HasMin = line1 != null && StringsKt.contains(line1, "分钟后到达", false);
        if (leftMin != null && !line1HasMin) row2.add(leftMin + " 分钟");
        String row2String = CollectionsKt.joinToString(CollectionsKt.build(row2), " · ", "", "", -1, "...", null);

        if (line1 == null) {
            line1 = !StringsKt.isBlank(title) ? title : detail;
            if (StringsKt.isBlank(line1)) line1 = "正在导航";
        }
        if (StringsKt.isBlank(row2String)) {
            row2String = !StringsKt.isBlank(detail) ? detail : title;
            if (StringsKt.isBlank(row2String)) row2String = "正在导航";
        }
        return TuplesKt.to(line1, row2String);
    }

    /**
     * 导航进度 0~100；-1 表示无进度。
     * 优先取标准进度（{@code android.progress/progressMax}），否则从文案解析百分数。
     */
    public int pctOf(Notification n) {
        Bundle e = n.extras;
        if (e != null) {
            // Standard progress wins whenever max is positive. For example, progress 30 of max 120
            // gives 25.
            int max = e.getInt("android.progressMax", 0);
            int p = e.getInt("android.progress", 0);
            if (max > 0 && p >= 0) return RangesKt.coerceIn(p * 100 / max, 0, 100);
        }
        // For example, "40%" gives 40, "150%" is clamped to 100, and text with no percent sign
        // gives -1.
        MatchResult m = PERCENT.find(body(n), 0);
        if (m == null) return -1;
        Integer v = StringsKt.toIntOrNull(m.getGroupValues().get(1));
        return v != null ? RangesKt.coerceIn(v.intValue(), 0, 100) : -1;
    }

    /**
     * 收集通知自定义视图（contentView，无则 bigContentView）里的文本（反射，best-effort）。
     *
     * <p>读取 RemoteViews 的 mActions，取其中 ReflectionAction 的 setText 值
     * （CharSequence 或数字），去空白后非空的按顺序加入。</p>
     */
    public List<String> remoteTexts(Notification n) {
        ArrayList<String> out = new ArrayList<>(8);
        try {
            // contentView is read first. bigContentView is read only when there is no contentView.
            RemoteViews rv = n.contentView != null ? n.contentView : n.bigContentView;
            if (rv == null) return out;
            // This reads a private framework field. Any exception ends the search and returns only
            // the texts collected so far.
            java.lang.reflect.Field f = RemoteViews.class.getDeclaredField("mActions");
            f.setAccessible(true);
            Object actions = f.get(rv);
            if (!(actions instanceof ArrayList)) return out;
            for (Object action : (ArrayList<?>) actions) {
                if (action == null) continue;
                Class<?> cls = action.getClass();
                // Actions are filtered by their simple class name, because the action class is not
                // public.
                if (!"ReflectionAction".equals(cls.getSimpleName())) continue;
                java.lang.reflect.Field mn = cls.getDeclaredField("methodName");
                mn.setAccessible(true);
                Object mname = mn.get(action);
                if (!"setText".equals(mname instanceof String ? (String) mname : null)) continue;
                java.lang.reflect.Field vf = cls.getDeclaredField("value");
                vf.setAccessible(true);
                Object v = vf.get(action);
                // Number values such as an Integer are turned into text. Values of any other type
                // are skipped.
                String text = (v instanceof CharSequence || v instanceof Number) ? v.toString() : null;
                if (text != null) {
                    String tv = StringsKt.trim(text).toString();
                    if (!tv.isEmpty()) out.add(tv);
                }
            }
        } catch (Throwable ignored) {
            // 反射失败忽略，best-effort
        }
        return out;
    }
}
