package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored PlaybackType, STREAM when none is stored.
     */
    public static PlaybackType getPlayerType(Context context) {
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlaybackType.STREAM.name()));
    }
}
