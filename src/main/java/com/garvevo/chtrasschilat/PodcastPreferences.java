package com.garvevo.chtrasschilat;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    /**
     * The stored player type, or STREAM when none is stored. A stored value that is not a
     * PlayerType name makes valueOf throw.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
