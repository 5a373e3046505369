/*
 * Routes call audio to the speaker or the earpiece by trying three mechanisms in turn, and returns
 * a short status string describing each outcome. It first calls the hidden AudioSystem.setForceUse
 * by reflection. On Android 12 and later it then selects a communication device of the matching
 * built-in type. Finally it toggles speakerphone and reads the state back. Each step's failure is
 * caught and recorded, so one failing step does not stop the later ones.
 */
package com.example.dynamicislandxposed;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import kotlin.text.StringsKt;

import kotlin.Result;
import kotlin.ResultKt;

public final class CallAudioRoute {
    public static final CallAudioRoute INSTANCE;
    /**
     * Usage and config arguments passed to setForceUse; FOR_COMMUNICATION and FORCE_NONE share the
     * value 0.
     */
    private static final int FOR_COMMUNICATION = 0;
    private static final int FORCE_NONE = 0;
    private static final int FORCE_SPEAKER = 1;

    private CallAudioRoute() {}

    /**
     * A null context still allows the forceUse attempt; the status then records that no
     * AudioManager was found, and the other steps are skipped.
     */
    public static final String apply(Context context, boolean speakerOn) {
        StringBuilder d = new StringBuilder();
        boolean forced = true;
        Object forceUseResult;
        try {
            // AudioSystem.setForceUse(FOR_COMMUNICATION, FORCE_SPEAKER / FORCE_NONE)
            Method m = Class.forName("android.media.AudioSystem").getDeclaredMethod("setForceUse", Integer.TYPE, Integer.TYPE);
            // Lifts the reflective access check so invoking the hidden method is not blocked.
            m.setAccessible(true);
            m.invoke(null, FOR_COMMUNICATION, speakerOn ? FORCE_SPEAKER : FORCE_NONE);
            forceUseResult = Boolean.TRUE;
        } catch (Throwable e) {
            forceUseResult = ResultKt.createFailure(e);
        }
        // Only the exception's simple class name goes into the status, marking which step failed
        // and how.
        Throwable t = forceUseResult instanceof Result.Failure ? ((Result.Failure) forceUseResult).exception : null;
        if (t != null) {
            d.append("forceUse不可用(" + t.getClass().getSimpleName() + ") ");
            forced = false;
        }
        if (forced) {
            d.append("forceUse=OK ");
        }
        // "audio" is the audio service key; any object that is not an AudioManager is treated as
        // absent.
        Object audioService = context != null ? context.getSystemService("audio") : null;
        AudioManager am = (AudioManager)((audioService instanceof AudioManager) ? audioService : null);
        if (am == null) {
            d.append("无AudioManager");
        } else {
            // getAvailableCommunicationDevices and setCommunicationDevice exist only from API 31,
            // so older devices skip straight to the speakerphone step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // TYPE_BUILTIN_SPEAKER or TYPE_BUILTIN_EARPIECE
                int targetType = speakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                Object commDeviceResult;
                try {
                    List<AudioDeviceInfo> list = am.getAvailableCommunicationDevices();
                    Intrinsics.checkNotNullExpressionValue(list, "getAvailableCommunicationDevices(...)");
                    Iterator<AudioDeviceInfo> iterator = list.iterator();
                    Object match = null;
                    // Takes the first available device whose type equals the target; if none
                    // matches, dev stays null.
                    while (iterator.hasNext()) {
                        Object candidate = iterator.next();
                        if (((AudioDeviceInfo)candidate).getType() == targetType) {
                            match = candidate;
                            break;
                        }
                    }
                    AudioDeviceInfo dev = (AudioDeviceInfo)match;
                    // The refusal status covers both cases: no matching device, or
                    // setCommunicationDevice returning false.
                    String status = (dev != null && am.setCommunicationDevice(dev)) ? "commDev=OK " : "commDev=拒绝 ";
                    d.append(status);
                    commDeviceResult = d;
                } catch (Throwable e1) {
                    commDeviceResult = ResultKt.createFailure(e1);
                }
                Throwable e = commDeviceResult instanceof Result.Failure ? ((Result.Failure) commDeviceResult).exception : null;
                if (e != null) {
                    d.append("commDev抛" + e.getClass().getSimpleName() + " ");
                }
            }
            Object speakerResult;
            try {
                am.setSpeakerphoneOn(speakerOn);
                // Reads the state back after setting it, so the status shows the value the system
                // actually kept.
                d.append("spkOn读回=" + am.isSpeakerphoneOn() + " ");
                speakerResult = d;
            } catch (Throwable e1) {
                speakerResult = ResultKt.createFailure(e1);
            }
            Throwable e2 = speakerResult instanceof Result.Failure ? ((Result.Failure) speakerResult).exception : null;
            if (e2 != null) {
                d.append("spkOn抛" + e2.getClass().getSimpleName() + " ");
            }
        }
        // Every status ends with a space, so the final text is passed through StringsKt.trim before
        // returning.
        return StringsKt.trim(d.toString()).toString();
    }

    static {
        INSTANCE = new CallAudioRoute();
    }
}
