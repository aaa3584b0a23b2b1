package com.valdedex.mp3dangdutnellakharisma;

/**
 * Whether queued downloads are fetched again ahead of playback. Nothing in this app turns it on.
 */
public class PrefetchState {
    /**
     * Volatile, so a read from any thread sees the latest value; it starts false.
     */
    private static volatile boolean active;

    public static boolean isActive() {
        return active;
    }
}
