/*
 * Counts the active notifications that are live capsules and exposes that count as rows. px turns
 * the count into a pixel height to reserve. refresh recounts from a notification array and
 * notifies registered listeners only when the count changes.
 */
package com.example.dynamicislandxposed;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CopyOnWriteArrayList;

public final class LiveReserve {

    private LiveReserve() {}

    public static final LiveReserve INSTANCE = new LiveReserve();

    private static final String TAG = "DynamicIsland";

    private static final String KEY_LIVE_BUNDLE = "notification.live.capsule";

    private static final String KEY_CAPSULE_STATUS = "notification.live.capsuleStatus";

    /**
     * Volatile, so a count written by refresh is seen by px and getRows on other threads.
     */
    private static volatile int rows = 0;

    private static final CopyOnWriteArrayList<Function0<Unit>> listeners = new CopyOnWriteArrayList<>();

    public final int getRows() {
        return rows;
    }

    public static int px(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int r = rows;
        // Example: 2 rows, a liveAvoidDp of 20 and density 2.5 give 2 * 20 * 2.5 = 100 px. Zero
        // rows or a non-positive setting give 0.
        if (r <= 0) return 0;
        int avoid = IslandPrefs.INSTANCE.liveAvoidDp(context);
        if (avoid <= 0) return 0;
        return (int) (r * avoid * context.getResources().getDisplayMetrics().density);
    }

    public final void refresh(Context context, StatusBarNotification[] active) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (active == null) return;
        int n = 0;
        for (StatusBarNotification sbn : active) {
            Notification notif = sbn.getNotification();
            if (!INSTANCE.isLiveCapsule(notif)) continue;
            n++;
        }
        // An unchanged count ends here, so listeners fire only on a real change.
        if (n == rows) return;
        Log.d(TAG, "live reserve rows: " + rows + " -> " + n);
        rows = n;
        notifyChanged();
    }

    private final boolean isLiveCapsule(Notification n) {
        Bundle extras = n != null ? n.extras : null;
        if (extras == null) return false;
        Bundle bundle = extras.getBundle(KEY_LIVE_BUNDLE);
        // A notification counts only when its nested bundle holds a status of exactly 1; a missing
        // status reads as 0.
        return bundle != null && bundle.getInt(KEY_CAPSULE_STATUS, 0) == 1;
    }

    public static void notifyChanged() {
        // The copy-on-write list lets listeners observe or unobserve during this loop, and a
        // throwing listener does not stop the rest.
        for (Function0<Unit> listener : listeners) {
            try {
                listener.invoke();
            } catch (Throwable th) {
                // discarded
            }
        }
    }

    public static void observe(Function0<Unit> block) {
        Intrinsics.checkNotNullParameter(block, "block");
        // Duplicates are matched by equals, so passing the same function object twice registers it
        // once. unobserve must receive that same object.
        if (!listeners.contains(block)) {
            listeners.add(block);
        }
    }

    public static void unobserve(Function0<Unit> block) {
        Intrinsics.checkNotNullParameter(block, "block");
        listeners.remove(block);
    }
}
