/*
 * Reads the player type from the default shared preferences by turning the stored enum name back
 * into a PlayerType.
 */
package com.mivorio.dev675887.app760143;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's stored playback preferences. */
public final class PodcastPreferences {
    /**
     * Private because the class holds only static readers and is not meant to be instantiated.
     */
    private PodcastPreferences() {
    }

    /** The "player_type" preference; STREAM when none or not a known type. */
    public static PlayerType getPlayerType(Context context) {
        // A missing key gives null, so the null check sends it straight to STREAM without calling
        // valueOf.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        if (value != null) {
            try {
                return PlayerType.valueOf(value);
            } catch (IllegalArgumentException e) {
                // An unknown stored name falls back to streaming.
            }
        }
        return PlayerType.STREAM;
    }
}
