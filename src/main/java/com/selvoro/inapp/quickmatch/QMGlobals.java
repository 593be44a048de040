package com.selvoro.inapp.quickmatch;

import android.content.Context;

/**
 * State shared by the level screen and the game.
 */
public class QMGlobals {
    /**
     * Levels are 0 to 19.
     */
    public static final int max_levels = 20;
    /**
     * 0-based level being played.
     */
    public static int currentLevel;

    public static void init(Context context) {
        // The level starts at 0 again on every init.
        currentLevel = 0;
    }
}
