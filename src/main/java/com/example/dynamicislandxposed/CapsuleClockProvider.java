/*
 * Accepts capsule countdown events from another process through the provider call interface and
 * replays them on the main thread against CapsuleCountdown. The caller passes the event method
 * name and a Bundle of extras. The values are read on the calling binder thread, and a posted task
 * then picks the CapsuleCountdown action. The query, getType, insert, update and delete methods
 * hold no data and return only null or 0.
 */
package com.example.dynamicislandxposed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/** Receives capsule countdown events through {@link #call} and forwards them to
 *  {@link CapsuleCountdown} on the main thread.
 *
 * <p>Contract (hook side & app side must match):
 * <ul>
 *   <li>Provider authority: {@link #AUTHORITY}</li>
 *   <li>METHOD_EVENT = "event"; extras: int EXTRA_EVENT (1 show, 2 touch down, 3 touch up,
 *       4 collapse), long EXTRA_DURATION (default 3000), long EXTRA_DEADLINE (default 0).</li>
 * </ul> */
public final class CapsuleClockProvider extends ContentProvider {

    public static final String METHOD_EVENT = "event";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_DEADLINE = "deadline";
    public static final String PATH = "event";
    /**
     * Gives callers access to the private AUTHORITY constant and to URI through its getters.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        public final String getAUTHORITY() {
            return CapsuleClockProvider.AUTHORITY;
        }

        public final Uri getURI() {
            return CapsuleClockProvider.URI;
        }
    }

    private static final String AUTHORITY = "com.example.bubblecapsule.capsuletimer";
    public static final Uri URI;
    /**
     * Bound to the main looper, so every CapsuleCountdown call runs on the UI thread no matter
     * which binder thread delivered the event.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    static {
        // Built once when the class loads. The result is a content URI with the authority and no
        // path, so PATH is not part of it.
        Uri parse = Uri.parse("content://" + AUTHORITY);
        Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
        URI = parse;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Intrinsics.checkNotNullParameter(method, "method");
        if (Intrinsics.areEqual(method, METHOD_EVENT)) {
            // A null extras Bundle gets the same defaults as missing keys: event 0, duration 3000
            // ms and deadline 0. Event 0 matches no branch below and does nothing.
            int event = extras != null ? extras.getInt(EXTRA_EVENT, 0) : 0;
            long duration = extras != null ? extras.getLong(EXTRA_DURATION, 3000L) : 3000L;
            long deadline = extras != null ? extras.getLong(EXTRA_DEADLINE, 0L) : 0L;

            // The values are copied into locals before posting, so the task never reads the
            // caller's Bundle later.
            this.main.post(() -> {
                if (event == IslandBridge.CAPSULE_EVENT_SHOW) {
                    CapsuleCountdown.INSTANCE.remoteShow(duration, deadline);
                }
                if (event == IslandBridge.CAPSULE_EVENT_DOWN) {
                    CapsuleCountdown.INSTANCE.remoteTouchDown();
                }
                // Touch up returns early while the other branches fall through. Event holds a
                // single value, so at most one branch runs either way.
                if (event == IslandBridge.CAPSULE_EVENT_UP) {
                    CapsuleCountdown.INSTANCE.remoteTouchUp(duration, deadline);
                    return;
                }
                if (event == IslandBridge.CAPSULE_EVENT_COLLAPSE) {
                    CapsuleCountdown.INSTANCE.remoteCollapse();
                }
            });
        }
        // Every call answers with the shared empty Bundle, including one with an unknown method
        // name, so the caller cannot tell whether the event was acted on.
        return Bundle.EMPTY;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }
}
