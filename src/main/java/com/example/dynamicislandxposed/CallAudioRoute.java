package com.example.dynamicislandxposed;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import j1.h_2;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import n1.v_2;

import v0.f_2;
import v0.g_2;

public final class CallAudioRoute {
    public static final CallAudioRoute INSTANCE;
    private static final int FOR_COMMUNICATION = 0;
    private static final int FORCE_NONE = 0;
    private static final int FORCE_SPEAKER = 1;

    private CallAudioRoute() {}

    /**
     * Three independent routing attempts. The failure of one never stops the others. Each step
     * appends its status to the returned text instead of throwing, and a null context skips the
     * AudioManager steps.
     */
    public final String apply(Context context, boolean speakerOn) {
        StringBuilder d = new StringBuilder();
        boolean forced = true;
        Object vFS;
        try {
            // AudioSystem.setForceUse(FOR_COMMUNICATION, FORCE_SPEAKER / FORCE_NONE)
            Method m = Class.forName("android.media.AudioSystem").getDeclaredMethod("setForceUse", Integer.TYPE, Integer.TYPE);
            m.setAccessible(true);
            m.invoke(null, 0, Integer.valueOf(speakerOn ? 1 : 0));
            vFS = f_2.b(Boolean.TRUE);
        } catch (Throwable e) {
            vFS = f_2.b(g_2.a(e));
        }
        Throwable t = f_2.d(vFS);
        if (t != null) {
            d.append("forceUse不可用(" + t.getClass().getSimpleName() + ") ");
            forced = false;
        }
        if (forced) {
            d.append("forceUse=OK ");
        }
        Context safeContext = context;
        Object vAM = safeContext != null ? safeContext.getSystemService("audio") : null;
        AudioManager am = (AudioManager)((vAM instanceof AudioManager) ? vAM : null);
        if (am == null) {
            d.append("无AudioManager");
        } else {
            // The communication device API exists only from API 31, so older devices rely on the
            // force-use and speakerphone steps.
            if (Build.VERSION.SDK_INT >= 31) {
                // TYPE_BUILTIN_SPEAKER or TYPE_BUILTIN_EARPIECE
                int targetType = speakerOn ? 2 : 1;
                Object vComm;
                try {
                    List<AudioDeviceInfo> list = am.getAvailableCommunicationDevices();
                    h_2.d(list, "getAvailableCommunicationDevices(...)");
                    Iterator<AudioDeviceInfo> iterator = list.iterator();
                    Object obj = null;
                    while (iterator.hasNext()) {
                        Object s = iterator.next();
                        if (((AudioDeviceInfo)s).getType() == targetType) {
                            obj = s;
                            break;
                        }
                    }
                    AudioDeviceInfo dev = (AudioDeviceInfo)obj;
                    // Reports a refusal both when no device of the wanted type is available and
                    // when setCommunicationDevice returns false.
                    String status = (dev != null && am.setCommunicationDevice(dev)) ? "commDev=OK " : "commDev=拒绝 ";
                    d.append(status);
                    vComm = f_2.b(d);
                } catch (Throwable e1) {
                    vComm = f_2.b(g_2.a(e1));
                }
                Throwable e = f_2.d(vComm);
                if (e != null) {
                    d.append("commDev抛" + e.getClass().getSimpleName() + " ");
                }
            }
            Object vBool;
            try {
                // Always attempted. The read-back shows the state the system actually kept.
                am.setSpeakerphoneOn(speakerOn);
                d.append("spkOn读回=" + am.isSpeakerphoneOn() + " ");
                vBool = f_2.b(d);
            } catch (Throwable e1) {
                vBool = f_2.b(g_2.a(e1));
            }
            Throwable e2 = f_2.d(vBool);
            if (e2 != null) {
                d.append("spkOn抛" + e2.getClass().getSimpleName() + " ");
            }
        }
        // Every status ends with a space, so the final text is passed through v_2.j0 before
        // returning.
        return v_2.j0(d.toString()).toString();
    }

    static {
        CallAudioRoute callAudioRoute = new CallAudioRoute();
        INSTANCE = callAudioRoute;
    }
}
