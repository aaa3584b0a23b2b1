/*
 * Keeps one shared counter; because it is atomic, concurrent callers never get the same code.
 */
package com.valdedex.mp3dangdutnellakharisma;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, for PendingIntents that must not be merged.
 */
public class RequestCodes {
    /**
     * Starts at 1000, so the first call returns 1001.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
