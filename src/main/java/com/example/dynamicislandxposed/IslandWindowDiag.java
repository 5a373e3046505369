package com.example.dynamicislandxposed;

import n1.StringBlankCheck;
import n1.StringTruncate;

public final class IslandWindowDiag {

    private IslandWindowDiag() {}

    public static final IslandWindowDiag INSTANCE = new IslandWindowDiag();

    private static volatile String lastFailure = "";

    public final String getLastFailure() {
        return lastFailure;
    }

    public final void clear() {
        lastFailure = "";
    }

    /**
     * Appends entries of the form "kind:SimpleName(message)", separated by commas. The message is
     * cut to 40 characters and dropped when blank. A null throwable is recorded as "unknown".
     */
    public final void record(int kind, Throwable t) {
        String cls = t != null ? t.getClass().getSimpleName() : null;
        if (cls == null) {
            cls = "unknown";
        }
        String msg = t != null ? t.getMessage() : null;
        String shortMsg = StringTruncate.take(msg != null ? msg : "", 40);
        String msgPart = !StringBlankCheck.isBlank(shortMsg) ? "(" + shortMsg + ")" : "";
        String entry = kind + ":" + cls + msgPart;
        String next = lastFailure;
        lastFailure = !StringBlankCheck.isBlank(next) ? (lastFailure + "," + entry) : entry;
    }
}
