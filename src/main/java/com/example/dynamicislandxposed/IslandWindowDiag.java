/*
 * Builds a comma-joined failure log in the volatile string lastFailure. Each record call appends
 * kind:SimpleClassName(first 40 chars of message), and clear empties it.
 */
package com.example.dynamicislandxposed;

import kotlin.text.StringsKt;

public final class IslandWindowDiag {

    private IslandWindowDiag() {}

    public static final IslandWindowDiag INSTANCE = new IslandWindowDiag();

    public static volatile String lastFailure = "";

    public final String getLastFailure() {
        return lastFailure;
    }

    public final void clear() {
        lastFailure = "";
    }

    public static void record(int kind, Throwable t) {
        String cls = t != null ? t.getClass().getSimpleName() : null;
        if (cls == null) {
            cls = "unknown";
        }
        String msg = t != null ? t.getMessage() : null;
        String shortMsg = StringsKt.take(msg != null ? msg : "", 40);
        String msgPart = !StringsKt.isBlank(shortMsg) ? "(" + shortMsg + ")" : "";
        // Example: kind 2 with IllegalStateException("boom") gives
        // "2:IllegalStateException(boom)". A null throwable gives "2:unknown", and a blank message
        // drops the parentheses.
        String entry = kind + ":" + cls + msgPart;
        String next = lastFailure;
        lastFailure = !StringsKt.isBlank(next) ? (lastFailure + "," + entry) : entry;
    }
}
