/*
 * Wraps the given context's default preferences so the filter id survives restarts, with
 * loadFilterId reading what storeFilterId last wrote.
 */
package com.sydalin.vhs.camcorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the camcorder's filter id in the default shared preferences.
 */
public class RDStorageUtil {

    private static final String FILTER_ID = "filterId";
    private SharedPreferences sharedPreferences;

    public RDStorageUtil(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Defaults to 1, the interference filter.
     */
    public int loadFilterId() {
        return sharedPreferences.getInt(FILTER_ID, 1);
    }

    public void storeFilterId(int filterId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(FILTER_ID, filterId);
        // commit writes synchronously, so a loadFilterId call right after, even from a new
        // instance, sees the new id.
        editor.commit();
    }
}
