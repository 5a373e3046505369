/*
 * Keeps one process-wide MediaIslandView, created lazily with double-checked locking. obtain reads
 * the volatile field without locking and, only on a miss, locks INSTANCE, checks again and builds
 * the view from the application context when one exists. peek returns the current view, or null,
 * without creating one.
 */
package com.example.dynamicislandxposed;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class BigCapsulePanelHost {
    public static final BigCapsulePanelHost INSTANCE;
    private static volatile MediaIslandView view;

    private BigCapsulePanelHost() {}

    public static final MediaIslandView obtain(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        MediaIslandView cached = view;
        if (cached != null) {
            return cached;

        }
        MediaIslandView result;
        // The second read under the lock stops two threads that both missed from each creating a
        // view.
        synchronized (INSTANCE) {
            result = view;
            if (result == null) {
                MediaIslandView.Companion companion = MediaIslandView.Companion;
                Context appCtx = context.getApplicationContext();
                Context baseContext = appCtx != null ? appCtx : context;
                result = new MediaIslandView(baseContext);
                BigCapsulePanelHost.view = result;
            }
        }

        return result;
    }

    public static final MediaIslandView peek() {
        return view;
    }

    static {
        INSTANCE = new BigCapsulePanelHost();
    }
}
