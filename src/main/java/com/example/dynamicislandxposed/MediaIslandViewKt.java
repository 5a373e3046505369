package com.example.dynamicislandxposed;

public final class MediaIslandViewKt {

    /**
     * Value in milliseconds: 300 ms.
     */
    private static final long REVOKE_MS = 300;
}
