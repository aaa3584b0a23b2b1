/*
 * Reads the player type from the private "PodcastPreferences" store.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.content.Context;

public class PodcastPreferences {
    /**
     * The player type stored under PLAYER_TYPE, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored text is not a PlayerType name.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
