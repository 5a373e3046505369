/*
 * Decides whether a notification is an active phone or VoIP call and finds its answer, hang-up and
 * speaker buttons by matching action titles and text against keyword regexes. matches weighs text
 * extras, category, action labels and a set of dialer package names. fire sends a chosen action's
 * PendingIntent, or opens the fallback package through IslandLaunch when there is no intent. The
 * regexes and package set are built once in the static initializer and shared by every method.
 */
package com.example.dynamicislandxposed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.collections.SetsKt;

public final class CallNotify {
    private static final Regex ANSWER_WORD;
    private static final Regex CALL_WORD;
    private static final Set<String> DIALER_PKGS;
    private static final Regex END_WORD;
    private static final Regex ENDED_WORD;
    public static final CallNotify INSTANCE;
    private static final Regex MISSED_WORD;
    private static final Regex SPEAKER_WORD;
    private static final String TAG = "IslandCall";

    private CallNotify() {}

    /**
     * Returns the first action whose title matches ANSWER_WORD; a null actions array counts as
     * empty, and null actions or titles become "", which never matches.
     */
    public final Notification.Action answerAction(Notification n) {
        Intrinsics.checkNotNullParameter(n, "n");
        Notification.Action[] actions = n.actions;
        Notification.Action[] actionArray = actions != null ? actions : new Notification.Action[0];
        for (Notification.Action action : actionArray) {
            if (ANSWER_WORD.containsMatchIn(action != null && action.title != null ? action.title.toString() : "")) {
                return action;
            }
        }
        return null;
    }

    /**
     * Same scan as answerAction but with END_WORD; the first matching action wins.
     */
    public final Notification.Action endAction(Notification n) {
        Intrinsics.checkNotNullParameter(n, "n");
        Notification.Action[] actions = n.actions;
        Notification.Action[] actionArray = actions != null ? actions : new Notification.Action[]{};
        for (Notification.Action action : actionArray) {
            if (END_WORD.containsMatchIn(action != null && action.title != null ? action.title.toString() : "")) {
                return action;
            }
        }
        return null;
    }

    /**
     * With no action or no PendingIntent, it logs and opens fallbackPkg instead. A send that
     * throws is only logged, and no fallback is opened.
     */
    public final void fire(Context context, Notification.Action action, String fallbackPkg) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fallbackPkg, "fallbackPkg");
        PendingIntent pi = action != null ? action.actionIntent : null;
        if (pi == null) {
            Log.d(TAG, "没有可发的通话动作，fallback=" + fallbackPkg);
            IslandLaunch.INSTANCE.open(context, null, fallbackPkg, true);
            return;
        }
        Object sendResult;
        try {
            // Request code 0 and no fill-in intent, so the PendingIntent fires as built.
            pi.send(context, 0, null);
            sendResult = Unit.INSTANCE;
        } catch (Throwable e) {
            sendResult = ResultKt.createFailure(e);
        }
        Throwable sendError = sendResult instanceof Result.Failure ? ((Result.Failure) sendResult).exception : null;
        if (sendError == null) return;
        Log.d(TAG, "通话动作发送失败: " + sendError.getMessage());
    }

    public final boolean isCallPkg(String pkg) {
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        return DIALER_PKGS.contains(pkg);
    }

    /**
     * Checks the trimmed title and text (bigText preferred) joined by a space.
     */
    public final boolean isEnded(Notification n) {
        Intrinsics.checkNotNullParameter(n, "n");
        return ENDED_WORD.containsMatchIn(title(n) + " " + text(n));
    }

    /**
     * Order of checks matters: missed or ended wording rejects first, even when an answer button
     * exists. Then an answer action or the "call" category accepts. Dialer packages accept on call
     * wording or a hang-up action. Any other package needs both, e.g. call wording without a
     * hang-up button gives false for a chat app but true for a dialer package.
     */
    public final boolean matches(Notification n, String pkg) {
        Intrinsics.checkNotNullParameter(n, "n");
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Bundle extras = n.extras;
        if (extras == null) {
            return false;
        }
        CharSequence titleSeq = extras.getCharSequence("android.title");
        String titleRaw = titleSeq != null ? titleSeq.toString() : null;
        String titleText = titleRaw == null ? "" : titleRaw;
        CharSequence textSeq = extras.getCharSequence("android.text");
        String textRaw = textSeq != null ? textSeq.toString() : null;
        String bodyText = textRaw == null ? "" : textRaw;
        CharSequence bigTextSeq = extras.getCharSequence("android.bigText");
        String bigRaw = bigTextSeq != null ? bigTextSeq.toString() : null;
        String bigText = bigRaw == null ? "" : bigRaw;
        // Unlike text(), this joins title, text and bigText, so a keyword in any field counts.
        String blob = titleText + ' ' + bodyText + ' ' + bigText;
        if (MISSED_WORD.containsMatchIn(blob)) {
            return false;
        }
        if (ENDED_WORD.containsMatchIn(blob)) {
            return false;
        }
        if (this.answerAction(n) != null) {
            return true;
        }
        // "call" is the value of Notification.CATEGORY_CALL.
        if (Intrinsics.areEqual(n.category, "call")) {
            return true;
        }
        Notification.Action end = this.endAction(n);
        if (DIALER_PKGS.contains(pkg) && (CALL_WORD.containsMatchIn(blob) || end != null)) {
            return true;
        }
        return CALL_WORD.containsMatchIn(blob) && end != null;
    }

    /**
     * Returns the first action with speaker wording whose title holds neither answer nor hang-up
     * wording, so a combined label is not taken as the speaker toggle.
     */
    public final Notification.Action speakerAction(Notification n) {
        Intrinsics.checkNotNullParameter(n, "n");
        Notification.Action[] actions = n.actions;
        Notification.Action found = null;
        Notification.Action[] actionArray = actions != null ? actions : new Notification.Action[]{};
        for (Notification.Action action : actionArray) {
            String actionTitle = action != null && action.title != null ? action.title.toString() : null;
            String label = actionTitle != null ? actionTitle : "";
            if (!(SPEAKER_WORD.containsMatchIn(label) && !ANSWER_WORD.containsMatchIn(label) && !END_WORD.containsMatchIn(label))) continue;
            found = action;
            break;
        }
        return found;
    }

    /**
     * Prefers bigText over text and trims the result; returns "" when extras are null or both
     * entries are missing.
     */
    public final String text(Notification n) {
        Intrinsics.checkNotNullParameter(n, "n");
        Bundle extras = n.extras;
        if (extras == null) {
            return "";
        }
        CharSequence bigTextSeq = extras.getCharSequence("android.bigText");
        String value = bigTextSeq != null ? bigTextSeq.toString() : null;
        if (value == null) {
            CharSequence textSeq = extras.getCharSequence("android.text");
            value = textSeq != null ? textSeq.toString() : null;
        }
        String result = value != null ? value : "";
        return StringsKt.trim(result).toString();
    }

    /**
     * Trimmed title, or "" when extras or the title entry is missing.
     */
    public final String title(Notification n) {
        Intrinsics.checkNotNullParameter(n, "n");
        Bundle extras = n.extras;
        CharSequence titleSeq = extras != null ? extras.getCharSequence("android.title") : null;
        String value = titleSeq != null ? titleSeq.toString() : null;
        String title = value == null ? "" : value;
        return StringsKt.trim(title).toString();
    }

    static {
        INSTANCE = new CallNotify();
        // Package names that matches and isCallPkg treat as dialers.
        DIALER_PKGS = SetsKt.setOf(new String[]{"com.android.dialer", "com.android.incallui", "com.google.android.dialer", "com.android.telecom", "com.meizu.phone", "com.meizu.telecom", "com.flyme.phone", "com.flyme.dialer", "com.android.phone"});
        // CALL_WORD is matched case-sensitively, while the other regexes use IGNORE_CASE.
        CALL_WORD = new Regex("来电|通话中|正在通话|语音通话|视频通话|邀请你(视频|语音)?通话|响铃中|正在呼叫|等待对方接听|对方忙|通话邀请");
        MISSED_WORD = new Regex("未接|未接来电|missed call", RegexOption.IGNORE_CASE);
        ENDED_WORD = new Regex("已结束|已挂断|通话结束|通话已结束", RegexOption.IGNORE_CASE);
        ANSWER_WORD = new Regex("接听|接起|answer|accept", RegexOption.IGNORE_CASE);
        END_WORD = new Regex("挂断|拒接|结束|拒绝|hang|decline|end|reject", RegexOption.IGNORE_CASE);
        SPEAKER_WORD = new Regex("免提|扬声器|外放|听筒|speaker", RegexOption.IGNORE_CASE);
    }
}
