package com.example.dynamicislandxposed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import j1.h_2;

import java.util.Set;

import n1.i_2;
import n1.k_2;
import n1.v_2;

import v0.f_2;
import v0.g_2;
import v0.l_2;

import w0.d0_2;

public final class CallNotify {
    private static final i_2 ANSWER_WORD;
    private static final i_2 CALL_WORD;
    private static final Set<String> DIALER_PKGS;
    private static final i_2 END_WORD;
    private static final i_2 ENDED_WORD;
    public static final CallNotify INSTANCE;
    private static final i_2 MISSED_WORD;
    private static final i_2 SPEAKER_WORD;
    private static final String TAG = "IslandCall";

    private CallNotify() {}

    public final Notification.Action answerAction(Notification n) {
        h_2.e(n, "n");
        Notification.Action[] actions = n.actions;
        Notification.Action[] actionArray = actions != null ? actions : new Notification.Action[0];
        for (Notification.Action action : actionArray) {
            // A null action or title becomes an empty string and is tested like any other label.
            if (ANSWER_WORD.a(action != null && action.title != null ? action.title.toString() : "")) {
                return action;
            }
        }
        return null;
    }

    public final Notification.Action endAction(Notification n) {
        h_2.e(n, "n");
        Notification.Action[] actions = n.actions;
        Notification.Action[] actionArray = actions != null ? actions : new Notification.Action[]{};
        for (Notification.Action action : actionArray) {
            if (END_WORD.a(action != null && action.title != null ? action.title.toString() : "")) {
                return action;
            }
        }
        return null;
    }

    public final void fire(Context context, Notification.Action action, String fallbackPkg) {
        h_2.e(context, "context");
        h_2.e(fallbackPkg, "fallbackPkg");
        PendingIntent pi = action != null ? action.actionIntent : null;
        if (pi == null) {
            Log.d(TAG, "没有可发的通话动作，fallback=" + fallbackPkg);
            // With no PendingIntent to send, the fallback package is opened instead.
            IslandLaunch.INSTANCE.open(context, null, fallbackPkg, true);
            return;
        }
        Object vSend;
        try {
            pi.send(context, 0, null);
            vSend = f_2.b(l_2.a);
        } catch (Throwable e) {
            vSend = f_2.b(g_2.a(e));
        }
        Throwable e2 = f_2.d(vSend);
        // A failed send is only logged. There is no fallback launch on this path.
        if (e2 == null) return;
        Log.d(TAG, "通话动作发送失败: " + e2.getMessage());
    }

    public final boolean isCallPkg(String pkg) {
        h_2.e(pkg, "pkg");
        // Exact package match only.
        return DIALER_PKGS.contains(pkg);
    }

    public final boolean isEnded(Notification n) {
        h_2.e(n, "n");
        // Title and text are joined so an end phrase in either one counts.
        return ENDED_WORD.a(title(n) + " " + text(n));
    }

    public final boolean matches(Notification n, String pkg) {
        h_2.e(n, "n");
        h_2.e(pkg, "pkg");
        Bundle extras = n.extras;
        if (extras == null) {
            return false;
        }
        CharSequence charSequence = extras.getCharSequence("android.title");
        String titleRaw = charSequence != null ? charSequence.toString() : null;
        String titleText = titleRaw == null ? "" : titleRaw;
        CharSequence charSequence2 = extras.getCharSequence("android.text");
        String textRaw = charSequence2 != null ? charSequence2.toString() : null;
        String bodyText = textRaw == null ? "" : textRaw;
        CharSequence charSequence3 = extras.getCharSequence("android.bigText");
        String bigRaw = charSequence3 != null ? charSequence3.toString() : null;
        String bigText = bigRaw == null ? "" : bigRaw;
        String blob = titleText + ' ' + bodyText + ' ' + bigText;
        // Missed and ended phrases are checked before any positive signal. A leftover notification
        // that still carries an answer button is then not taken as a live call.
        if (MISSED_WORD.a(blob)) {
            return false;
        }
        if (ENDED_WORD.a(blob)) {
            return false;
        }
        if (this.answerAction(n) != null) {
            return true;
        }
        // "call" is the value of Notification.CATEGORY_CALL.
        if (h_2.a(n.category, "call")) {
            return true;
        }
        Notification.Action end = this.endAction(n);
        // Dialer packages need only a call phrase or a hang-up action. Any other package needs
        // both.
        if (DIALER_PKGS.contains(pkg) && (CALL_WORD.a(blob) || end != null)) {
            return true;
        }
        return CALL_WORD.a(blob) && end != null;
    }

    public final Notification.Action speakerAction(Notification n) {
        h_2.e(n, "n");
        Notification.Action[] actions = n.actions;
        Notification.Action found = null;
        Notification.Action[] actionArray = actions != null ? actions : new Notification.Action[]{};
        for (Notification.Action action : actionArray) {
            String actionTitle = action != null && action.title != null ? action.title.toString() : null;
            String label = actionTitle != null ? actionTitle : "";
            // Skips labels that also match the answer or end words, so a combined button is never
            // picked as the speaker toggle.
            if (!(SPEAKER_WORD.a(label) && !ANSWER_WORD.a(label) && !END_WORD.a(label))) continue;
            found = action;
            break;
        }
        return found;
    }

    public final String text(Notification n) {
        h_2.e(n, "n");
        Bundle extras = n.extras;
        if (extras == null) {
            return "";
        }
        // The expanded bigText is preferred, and plain text is used only when bigText is absent.
        CharSequence charSequence = extras.getCharSequence("android.bigText");
        String value = charSequence != null ? charSequence.toString() : null;
        if (value == null) {
            CharSequence charSequence2 = extras.getCharSequence("android.text");
            value = charSequence2 != null ? charSequence2.toString() : null;
        }
        String result = value != null ? value : "";
        return v_2.j0(result).toString();
    }

    public final String title(Notification n) {
        h_2.e(n, "n");
        Bundle extras = n.extras;
        CharSequence charSequence = extras != null ? extras.getCharSequence("android.title") : null;
        String value = charSequence != null ? charSequence.toString() : null;
        String title = value == null ? "" : value;
        return v_2.j0(title).toString();
    }

    static {
        CallNotify callNotify = new CallNotify();
        INSTANCE = callNotify;
        // Exact names checked by isCallPkg and matches; other dialer packages go through the
        // stricter non-dialer rule.
        DIALER_PKGS = d0_2.e(new String[]{"com.android.dialer", "com.android.incallui", "com.google.android.dialer", "com.android.telecom", "com.meizu.phone", "com.meizu.telecom", "com.flyme.phone", "com.flyme.dialer", "com.android.phone"});
        // No IGNORE_CASE here, unlike the other patterns; these phrases are all Chinese.
        CALL_WORD = new i_2("来电|通话中|正在通话|语音通话|视频通话|邀请你(视频|语音)?通话|响铃中|正在呼叫|等待对方接听|对方忙|通话邀请");
        MISSED_WORD = new i_2("未接|未接来电|missed call", k_2.IGNORE_CASE);
        ENDED_WORD = new i_2("已结束|已挂断|通话结束|通话已结束", k_2.IGNORE_CASE);
        ANSWER_WORD = new i_2("接听|接起|answer|accept", k_2.IGNORE_CASE);
        // Shared by endAction and speakerAction, so widening it also narrows which buttons count
        // as the speaker toggle.
        END_WORD = new i_2("挂断|拒接|结束|拒绝|hang|decline|end|reject", k_2.IGNORE_CASE);
        SPEAKER_WORD = new i_2("免提|扬声器|外放|听筒|speaker", k_2.IGNORE_CASE);
    }
}
