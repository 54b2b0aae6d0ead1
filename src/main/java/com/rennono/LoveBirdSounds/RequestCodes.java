package com.rennono.LoveBirdSounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes (for PendingIntents and the like) that differ on each call.
 */
public final class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
