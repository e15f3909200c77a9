package com.mirator.ThahaAlJunayd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback preferences shared by the audio screens.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "PodcastPreferences";

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player type, or STREAM when none or an unknown one
     * is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        PlayerType result = PlayerType.STREAM;

        if (context == null) {
            return result;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            try {
                String name = preferences.getString(KEY_PLAYER_TYPE, null);
                if (name != null) {
                    result = PlayerType.valueOf(name);
                }
            } catch (IllegalArgumentException | ClassCastException e) {
                // Unknown name or a value of another type.
                result = PlayerType.STREAM;
            }
        }

        return result;
    }
}
