/*
 * Diagnoses the on-screen view hierarchy. scanNow() reads every window root attached in this
 * process by reflection, walks each tree depth-first with scanWalk(), and turns what it finds into
 * one labelled text line. The walk skips the subtree under the module's own root view and measures
 * the children of any group whose id name holds liveIdName. It also fills capped lists of
 * top-of-screen texts, wide containers, count-like texts and class names, kept in accumulators
 * that scan() owns. scoreOf() ranks each line, scanNow() keeps the latest and the best-scoring one
 * in static volatile fields that summary() and best() read, and scanAsync() runs the same scan on
 * the main looper.
 */
package com.example.dynamicislandxposed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Nearly all state and methods are static; INSTANCE serves the instance methods bestImproved() and
 * scanAsync().
 */
public final class IslandStackProbe {
    /**
     * Number of ancestor levels appended to each count-like text's chain in scanWalk().
     */
    private static final int MAX_CHAIN = 5;
    /**
     * Most count-like texts recorded in one whole scan.
     */
    private static final int MAX_HITS = 6;

    /**
     * Score of the text held in best; a later scan replaces best only with a strictly higher
     * score, unless forceNext is set.
     */
    private static volatile int bestScore = 0;
    /**
     * Live-container counters are written by measureLiveContainer() and reset by scan(), so they
     * describe the last container measured in the most recent walk.
     */
    private static volatile int liveRows = 0;
    private static volatile int liveHeightPx = 0;
    private static volatile String liveDetail = "";
    /**
     * Unlike the other live fields, scan() never clears liveBest, so it keeps the last measurement
     * that had at least one shown child, prefixed with its time.
     */
    private static volatile String liveBest = "";
    private static volatile int liveKids = 0;
    private static volatile int liveKidsShown = 0;
    private static final String liveIdName = "live_notification_capsule";
    /**
     * last is the newest scan text, lastAt is its HH:mm:ss time, best is the best-scoring text
     * with a time prefix, and lastScore is the score of last.
     */
    private static volatile String last = "";
    private static volatile String lastAt = "";
    private static volatile String best = "";
    private static volatile int lastScore = 0;
    /**
     * Set by forceNextSnapshot() and consumed by the next scanNow(), which then stores its result
     * as best whatever its score.
     */
    private static volatile boolean forceNext = false;
    public static final IslandStackProbe INSTANCE = new IslandStackProbe();
    /**
     * Matches the whole text: a multiplication sign or letter x, optional spaces, then one to
     * three digits, e.g. "×12" or "x 3"; "x1234" fails the three-digit limit.
     */
    private static final Regex countText = new Regex("^[×xX]\\s*\\d{1,3}$");
    /**
     * Case-insensitive and unanchored, so any simple name containing one of these words matches,
     * e.g. FloatingStackView through both float and stack.
     */
    private static final Regex suspicious = new Regex("(?i)(stack|capsule|float|notice|notif|hun|headup|live|pill|island)");

    private IslandStackProbe() {
    }

    /**
     * Returns the bare id entry name. For "com.pkg:id/foo", the part after ':' is "id/foo" and the
     * part after '/' is "foo"; each substringAfter keeps its input when the delimiter is missing.
     * A view with no id, or one unknown to its resources, makes getResourceName throw, and the
     * result is "-".
     */
    private static String idName(View v) {
        try {
            String resourceName = v.getResources().getResourceName(v.getId());
            String afterPkg = StringsKt.substringAfter(resourceName, ':', resourceName);
            return StringsKt.substringAfter(afterPkg, '/', afterPkg);
        } catch (Throwable th) {
            return "-";
        }
    }

    /**
     * True only for a ViewGroup whose id name contains liveIdName, matched case-sensitively; a
     * plain View never qualifies, even with that id.
     */
    private static boolean isLiveContainer(View v) {
        // Only groups with an assigned id can match.
        if ((v instanceof ViewGroup) && ((ViewGroup) v).getId() != View.NO_ID && StringsKt.contains(idName(v), liveIdName, false)) {
            return true;
        }
        return false;
    }

    /**
     * Tells whether v is the module's own root view or lies at most eleven parent steps below it,
     * by walking up the parent chain; with no own root it is always false.
     */
    private static boolean isOurs(View v) {
        View our = IslandSystemUiHost.INSTANCE.islandRootView();
        if (our == null) {
            return false;
        }
        int d = 0;
        View view = v;
        while (true) {
            if (view == null) {
                break;
            }
            int d2 = d;
            d = d2 + 1;
            // d2 is the depth before the increment, so views at depths 0 through 11 are compared
            // and the loop stops there.
            if (d2 >= 12) {
                break;
            }
            if (view == our) {
                return true;
            }
            ViewParent parent = view.getParent();
            // A parent that is not a View ends the walk at the top of the window.
            view = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * The counters are reset for each live container found; scan() also resets them before each
     * walk, so a scan without one reports zero.
     */
    private static void measureLiveContainer(View c) {
        liveRows = 0;
        liveHeightPx = 0;
        liveKids = 0;
        liveKidsShown = 0;
        StringBuilder detail = new StringBuilder();
        if (!(c instanceof ViewGroup)) {
            return;
        }
        // Children are read by index, and null slots are skipped without being counted.
        int n = ((ViewGroup) c).getChildCount();
        int i = 0;
        while (i < n) {
            View child = ((ViewGroup) c).getChildAt(i);
            if (child == null) {
                i++;
            } else {
                liveKids++;
                // A child counts as shown only if it is VISIBLE, isShown() holds for it and its
                // ancestors, and it is at least 30 px tall. Rows need 40 px, so a shown 35 px
                // child adds to liveKidsShown but not to liveRows.
                boolean shown = child.getVisibility() == View.VISIBLE && child.isShown() && child.getHeight() >= 30;
                if (shown) {
                    liveKidsShown++;
                    if (child.getHeight() >= 40) {
                        liveRows++;
                    }
                    // liveHeightPx ends as the height of the tallest shown child, not a sum.
                    if (child.getHeight() > liveHeightPx) {
                        liveHeightPx = child.getHeight();
                    }
                }
                // The 300-character cap is checked before appending, so the last entry can push
                // detail past it; zero-width children are counted but not described.
                if (detail.length() < 300 && child.getWidth() > 0) {
                    if (detail.length() > 0) {
                        detail.append(" ／ ");
                    }
                    detail.append(child.getClass().getSimpleName());
                    detail.append("#").append(idName(child));
                    detail.append("[").append(child.getWidth()).append("x").append(child.getHeight()).append(shown ? " 显]" : " 隐]");
                }
                i++;
            }
        }
        liveDetail = detail.toString();
        // liveBest changes only when some child is shown, so a container whose children are all
        // hidden leaves the previous liveBest in place.
        if (liveKidsShown > 0) {
            String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            liveBest = ts + " 子=" + liveKidsShown + "/" + liveKids + " 高=" + liveHeightPx + " " + liveDetail;
        }
    }

    // Root views of all windows attached in this process.
    private static List<View> roots() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        // Reads the WindowManagerGlobal singleton and its private mViews list by reflection; any
        // lookup or access failure propagates as an exception, which scanNow() turns into failure
        // text.
        Class wgClass = Class.forName("android.view.WindowManagerGlobal");
        Method getInstance = wgClass.getMethod("getInstance", new Class[0]);
        Object wm = getInstance.invoke(null, new Object[0]);
        Field fViews = wgClass.getDeclaredField("mViews");
        fViews.setAccessible(true);
        Object views = fViews.get(wm);
        // A field value that is not a List yields an empty list, so the scan reports zero windows
        // instead of failing.
        List viewsList = views instanceof List ? (List) views : null;
        return viewsList == null ? CollectionsKt.emptyList() : viewsList;
    }

    /**
     * The accumulators are shared by every recursive scanWalk() call across all roots, so caps
     * such as ten text hits or six count hits apply to the whole scan, not to each window. The
     * window, view, count-hit, row and live counters are always written, while other sections
     * appear only when non-empty; scoreOf() depends on the 通知行= and 顶部文字= labels.
     */
    private static String scan() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        List list = roots();
        StringBuilder countNodes = new StringBuilder();
        LinkedHashSet suspiciousClasses = new LinkedHashSet();
        LinkedHashSet flymeClasses = new LinkedHashSet();
        StringBuilder topTextLines = new StringBuilder();
        LinkedHashSet seenTexts = new LinkedHashSet();
        IntRef textHits = new IntRef();
        StringBuilder topContainers = new StringBuilder();
        IntRef containerHits = new IntRef();
        StringBuilder topTexts = new StringBuilder();
        IntRef notifRows = new IntRef();
        IntRef countHits = new IntRef();
        IntRef visitedCount = new IntRef();
        IntRef oursCount = new IntRef();
        // Names only the first eight roots; the full root count is written separately.
        String rootNames = CollectionsKt.joinToString(CollectionsKt.take(list, 8), "、", "", "", -1, "...", new Function1() {
            @Override
            public Object invoke(Object it) {
                return ((View) it).getClass().getSimpleName();
            }
        });
        // A scan that finds no live container reports none.
        liveRows = 0; liveHeightPx = 0; liveKids = 0; liveKidsShown = 0; liveDetail = "";
        Iterator it = list.iterator();
        while (it.hasNext()) {
            View root = (View) it.next();
            String rootName = root.getClass().getSimpleName();
            // rootName is passed down unchanged so each top-text entry can say which window root
            // it came from.
            scanWalk(oursCount, visitedCount, flymeClasses, notifRows, textHits, seenTexts, topTextLines, containerHits, topContainers, topTexts, suspiciousClasses, countHits, countNodes, root, rootName);
        }
        String countNodeSeq = countNodes.toString();
        String topTextNodeSeq = topTexts.toString();
        String topTextSeq = topTextLines.toString();
        String topContainerSeq = topContainers.toString();
        StringBuilder describe = new StringBuilder();
        describe.append("窗口=").append(list.size()).append("(");
        describe.append(rootNames).append(")").append("｜视图=").append(visitedCount.element);
        if (oursCount.element > 0) {
            describe.append("｜本模块=").append(oursCount.element);
        }
        describe.append("｜×计数命中=").append(countHits.element);
        if (countNodeSeq.length() > 0) {
            describe.append("｜").append(countNodeSeq);
        }
        if (!suspiciousClasses.isEmpty()) {
            describe.append("｜可疑类=");
            describe.append(CollectionsKt.joinToString(suspiciousClasses, "、", "", "", -1, "...", null));
        }
        if (!flymeClasses.isEmpty()) {
            describe.append("｜Flyme类=");
            describe.append(CollectionsKt.joinToString(flymeClasses, "、", "", "", -1, "...", null));
        }
        describe.append("｜通知行=").append(notifRows.element);
        if (topContainerSeq.length() > 0) {
            describe.append("｜顶部容器=").append(topContainerSeq);
        }
        if (topTextNodeSeq.length() > 0) {
            describe.append("｜顶部文字节点=").append(topTextNodeSeq);
        }
        // The live fields are read after the walk, so they hold this scan's measurement, or zero
        // when no container was found.
        describe.append("｜实况胶囊=").append(liveRows);
        describe.append("｜实况子=").append(liveKidsShown).append("/").append(liveKids);
        describe.append("｜胶囊高=").append(liveHeightPx);
        if (liveDetail.length() > 0) {
            describe.append("｜实况明细=").append(liveDetail);
        }
        if (liveBest.length() > 0) {
            describe.append("｜实况最佳=").append(liveBest);
        }
        if (topTextSeq.length() > 0) {
            describe.append("｜顶部文字=").append(topTextSeq);
        }
        return describe.toString();
    }

    /**
     * Visits one view and then its children depth-first in child order, adding to the caller's
     * accumulators. Each check is independent, so one TextView can land in the top-text,
     * top-text-node and count lists at once, and each check reads and trims the text again.
     */
    private static final void scanWalk(IntRef oursCount, IntRef visitedCount, LinkedHashSet flymeClasses, IntRef notifRows, IntRef textHits, LinkedHashSet seenTexts, StringBuilder topTextLines, IntRef containerHits, StringBuilder topContainers, StringBuilder topTexts, LinkedHashSet suspiciousClasses, IntRef countHits, StringBuilder countNodes, View v, String rootName) {
        boolean isCountLike;
        // Returning here prunes the module's own views: the first such view met is counted once,
        // and none of its descendants are visited or added to visitedCount.
        if (isOurs(v)) {
            oursCount.element++;
            return;
        }
        visitedCount.element++;
        // Each matching container met during the walk is measured, and each measurement overwrites
        // the previous one, so the last in walk order wins.
        if (isLiveContainer(v)) {
            measureLiveContainer(v);
        }
        String simpleName = v.getClass().getSimpleName();
        String className = v.getClass().getName();
        // Collects at most 24 distinct simple-name#id entries whose fully qualified class name
        // contains the substring, ignoring case.
        if (flymeClasses.size() < 24) {
            if (StringsKt.contains(className, "flyme", true)) {
                flymeClasses.add(simpleName + "#" + idName(v));
            }
        }
        if (Intrinsics.areEqual(simpleName, "ExpandableNotificationRow")) {
            notifRows.element++;
        }
        boolean isTextView = v instanceof TextView;
        if (isTextView && textHits.element < 10) {
            CharSequence charSequenceText = ((TextView) v).getText();
            String txt = charSequenceText != null ? charSequenceText.toString() : null;
            String trimmed = txt != null ? StringsKt.trim(txt).toString() : null;
            String t = trimmed != null ? trimmed : "";
            // Texts of 1 to 24 characters after trimming qualify; a null text becomes empty and is
            // skipped.
            if (t.length() > 0 && t.length() <= 24) {
                TextView tv = (TextView) v;
                int[] loc = new int[2];
                try {
                    v.getLocationOnScreen(loc);
                } catch (Throwable th) {
                    // location stays at its defaults
                }
                // If getLocationOnScreen throws, loc stays {0, 0} and passes the y test.
                // seenTexts.add runs last, so a class-and-text pair is marked only once the other
                // tests pass; two TextViews both showing "12:00" give one entry.
                if (loc[1] >= 0 && loc[1] < 360 && tv.isShown() && seenTexts.add(simpleName + "|" + t)) {
                    textHits.element++;
                    StringBuilder chain = new StringBuilder();
                    chain.append(simpleName).append("#").append(INSTANCE.idName(v));
                    View view = v;
                    int d = 0;
                    while (true) {
                        if (view == null) {
                            break;
                        }
                        int d2 = d;
                        d = d2 + 1;
                        // Appends at most seven ancestors after the view itself, stopping early at
                        // the top of the window.
                        if (d2 >= 7) {
                            break;
                        }
                        ViewParent parent = view.getParent();
                        View anc = parent instanceof View ? (View) parent : null;
                        if (anc == null) {
                            break;
                        }
                        chain.append("<").append(anc.getClass().getSimpleName()).append("#").append(INSTANCE.idName(anc));
                        view = anc;
                    }
                    if (topTextLines.length() > 0) {
                        topTextLines.append(" ｜ ");
                    }
                    topTextLines.append("「").append(t).append("」");
                    topTextLines.append(chain.toString());
                    topTextLines.append("[y=").append(loc[1]).append(" ").append(tv.getWidth()).append("x").append(tv.getHeight());
                    topTextLines.append(" 根=").append(rootName).append("]");
                }
            }
        }
        boolean isViewGroup = v instanceof ViewGroup;
        // A container needs a free slot under 24 hits, must be shown and at least 200 px wide
        // before its position is read. Its y range reaches below 520, wider than the 360 limit for
        // top texts.
        if (isViewGroup && containerHits.element < 24 && ((ViewGroup) v).isShown() && ((ViewGroup) v).getWidth() >= 200) {
            int[] loc2 = new int[2];
            try {
                v.getLocationOnScreen(loc2);
            } catch (Throwable th2) {
                // location stays at its defaults
            }
            // Height must be 30 to 620 px inclusive, so a group 10 px tall at y=0 is skipped.
            if (loc2[1] >= 0 && loc2[1] < 520 && ((ViewGroup) v).getHeight() >= 30 && ((ViewGroup) v).getHeight() <= 620) {
                containerHits.element++;
                if (topContainers.length() > 0) {
                    topContainers.append(" ／ ");
                }
                topContainers.append(simpleName).append("#").append(INSTANCE.idName(v));
                topContainers.append("[y=").append(loc2[1]).append(" ").append(((ViewGroup) v).getWidth()).append("x").append(((ViewGroup) v).getHeight()).append(((ViewGroup) v).getVisibility() == View.VISIBLE ? " 显]" : " 隐]");
            }
        }
        // This list has no dedup and is bounded by length rather than count; the 600-character
        // check runs before each append, so the list can end somewhat longer.
        if (isTextView && topTexts.length() < 600 && ((TextView) v).isShown()) {
            CharSequence charSequenceText2 = ((TextView) v).getText();
            String txt2 = charSequenceText2 != null ? charSequenceText2.toString() : null;
            String trimmed2 = txt2 != null ? StringsKt.trim(txt2).toString() : null;
            String t2 = trimmed2 != null ? trimmed2 : "";
            if (t2.length() > 0 && t2.length() <= 30) {
                TextView tv2 = (TextView) v;
                int[] loc3 = new int[2];
                try {
                    v.getLocationOnScreen(loc3);
                } catch (Throwable th3) {
                    // location stays at its defaults
                }
                if (loc3[1] >= 0 && loc3[1] < 520) {
                    if (topTexts.length() > 0) {
                        topTexts.append(" ／ ");
                    }
                    // Only the first 12 characters of texts up to 30 characters long are shown.
                    topTexts.append("「").append(StringsKt.take(t2, 12)).append("」");
                    topTexts.append(simpleName).append("#").append(INSTANCE.idName(v));
                    topTexts.append("[y=").append(loc3[1]).append(" ").append(tv2.getWidth()).append("x").append(tv2.getHeight()).append("]");
                }
            }
        }
        if (isViewGroup) {
            // Only ViewGroups are matched, and the set stops growing at ten distinct names.
            if (suspicious.containsMatchIn(simpleName) && suspiciousClasses.size() < 10) {
                suspiciousClasses.add(simpleName);
            }
        }
        // isCountLike marks count-like text. That is text matching countText,
        // text containing ×, or text of at most 6 characters containing 条.
        if (!isTextView) {
            isCountLike = false;
        } else {
            CharSequence charSequenceText3 = ((TextView) v).getText();
            String txt3 = charSequenceText3 != null ? charSequenceText3.toString() : null;
            String trimmed3 = txt3 != null ? StringsKt.trim(txt3).toString() : null;
            String text = trimmed3 != null ? trimmed3 : "";
            if (text.length() > 0) {
                isCountLike = false;
                // countText must match the whole trimmed text. The fallbacks accept any text
                // containing ×, and "3条" through the 条 test, while a seven-character text
                // containing 条 fails the length limit.
                if (countText.matches(text)) {
                    isCountLike = true;
                } else if (StringsKt.contains(text, "×", false) || (text.length() <= 6 && StringsKt.contains(text, "条", false))) {
                    isCountLike = true;
                }
            } else {
                isCountLike = false;
            }
            // Only the first MAX_HITS count-like texts of the whole scan are recorded; later ones
            // are not counted, so countHits tops out at 6.
            if (isCountLike && countHits.element < MAX_HITS) {
                countHits.element++;
                StringBuilder chain2 = new StringBuilder();
                chain2.append(simpleName);
                View node = v;
                int d3 = 0;
                while (true) {
                    if (node == null) {
                        break;
                    }
                    int i = d3;
                    d3 = i + 1;
                    // MAX_CHAIN limits this chain to five ancestors, and unlike the top-text chain
                    // it leaves out id names.
                    if (i >= MAX_CHAIN) {
                        break;
                    }
                    ViewParent parent2 = node.getParent();
                    View anc2 = parent2 instanceof View ? (View) parent2 : null;
                    if (anc2 == null) {
                        break;
                    }
                    chain2.append("<").append(anc2.getClass().getSimpleName());
                    node = anc2;
                }
                if (countNodes.length() > 0) {
                    countNodes.append(" ｜ ");
                }
                countNodes.append("「").append(text).append("」");
                countNodes.append(chain2.toString());
                countNodes.append("[").append(((TextView) v).getWidth()).append("x").append(((TextView) v).getHeight()).append("]");
            }
        }
        // Recursion depth equals tree depth, and null children are skipped.
        if (isViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int n = group.getChildCount();
            for (int i = 0; i < n; i++) {
                View child = group.getChildAt(i);
                if (child != null) {
                    scanWalk(oursCount, visitedCount, flymeClasses, notifRows, textHits, seenTexts, topTextLines, containerHits, topContainers, topTexts, suspiciousClasses, countHits, countNodes, child, rootName);
                }
            }
        }
    }

    /**
     * Ranks a report as four points per notification row plus one per 「 after the top-text label.
     * A report with 通知行=2 and three 「 after 顶部文字= scores 2*4+3 = 11. A missing value, or digits
     * too long for toIntOrNull, counts as 0 rows.
     */
    private static int scoreOf(String s) {
        int bracketHits = 0;
        Regex regex = new Regex("通知行=(\\d+)");
        MatchResult matchResult = regex.find(s, 0);
        List groups = matchResult != null ? matchResult.getGroupValues() : null;
        String digits = groups != null ? (String) groups.get(1) : null;
        int rows = 0;
        if (digits != null) {
            Integer parsed = StringsKt.toIntOrNull(digits);
            if (parsed != null) {
                rows = parsed.intValue();
            }
        }
        MatchResult marker = new Regex("顶部文字=").find(s, 0);
        if (marker != null) {
            int hits = 0;
            // getRange().getLast() is the index of the label's last character, so counting starts
            // just after it.
            for (int i = marker.getRange().getLast() + 1; i < s.length(); i++) {
                // Only the characters with code 12300 after the marker count; count nodes and top
                // text node entries before it use the same bracket.
                if (s.charAt(i) == 12300) {
                    hits++;
                }
            }
            bracketHits = hits;
        }
        return (rows * 4) + bracketHits;
    }

    /**
     * Returns the best-scoring report with its time prefix, or an empty string when none is stored
     * or it is only whitespace.
     */
    public static String best() {
        String best2 = best;
        if (!StringsKt.isBlank(best2)) {
            return best2;
        }
        return "";
    }

    /**
     * Returns true once best holds non-blank text, that is after the first scan that set it; no
     * scores are compared here.
     */
    public final boolean bestImproved() {
        String best2 = best;
        boolean hasBest = true;
        if (StringsKt.isBlank(best2)) {
            hasBest = false;
        }
        return hasBest;
    }

    /**
     * Makes the next scanNow() store its result as best, even if it scores lower than the current
     * best.
     */
    public static void forceNextSnapshot() {
        forceNext = true;
    }

    /**
     * Posts scanNow() to the main looper, so it runs later on the UI thread, and the caller does
     * not wait for it.
     */
    public final void scanAsync() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public final void run() {
                INSTANCE.scanNow();
            }
        });
    }

    /**
     * Runs scan() on the calling thread and records the result; a Throwable from scan() is wrapped
     * as a kotlin Result failure and reported as text with the 失败= label instead of being thrown.
     */
    public static void scanNow() {
        Object result;
        try {
            result = scan();
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Object obj = result;
        // Only a Failure holds a throwable; a successful result is the report String itself, which
        // the cast below relies on.
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            obj = "失败=" + error.getClass().getSimpleName() + ":" + error.getMessage();
        }
        String out = (String) obj;
        last = out;
        // Each scan, failed or not, updates last, lastScore and lastAt before best is considered.
        lastScore = scoreOf(out);
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        lastAt = ts;
        // A forced snapshot sets bestScore to this score, which may lower it so that later scans
        // beat it more easily; this branch writes no log line.
        if (forceNext) {
            forceNext = false;
            bestScore = lastScore;
            best = ts + "（手动抓帧）｜ " + out;
        } else if (lastScore > bestScore) {
            bestScore = lastScore;
            best = ts + " ｜ " + out;
            Hooks.INSTANCE.log("stack probe best(" + lastScore + "): " + out);
        } else {
            Hooks.INSTANCE.log("stack probe: " + out);
        }
    }

    /**
     * Returns the latest report, or the 未探测 placeholder before the first scan or when the last
     * report is blank.
     */
    public static String summary() {
        String last2 = last;
        if (StringsKt.isBlank(last2)) {
            return "未探测";
        }
        return last2;
    }
}
