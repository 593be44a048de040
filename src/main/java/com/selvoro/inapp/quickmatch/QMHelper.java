/*
 * Stores the highest open level as an int in the app's package-named preferences file, where
 * getMaxLevel reads 0 until setMaxLevel writes a value.
 */
package com.selvoro.inapp.quickmatch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the highest open level (0-based) across runs.
 */
public class QMHelper {
    private static final String PREFERENCES_MAX_LEVEL = "QuickMatch_MaxLevel";
    private SharedPreferences preferences;

    public QMHelper(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public int getMaxLevel() {
        return preferences.getInt(PREFERENCES_MAX_LEVEL, 0);
    }

    public void setMaxLevel(int level) {
        // commit writes synchronously; its result is ignored.
        preferences.edit().putInt(PREFERENCES_MAX_LEVEL, level).commit();
    }
}
