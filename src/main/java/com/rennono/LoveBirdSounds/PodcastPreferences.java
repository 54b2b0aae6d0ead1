package com.rennono.LoveBirdSounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * @return the stored player type, or PlayerType.STREAM when none is stored. A stored value
     * must be a PlayerType name.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, null);
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
