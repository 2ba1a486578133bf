/*
 * Stores, reads and removes string values in the private "UnifiedPlayer" SharedPreferences file,
 * keyed by IDs the callers choose.
 */
package com.pelmetro.inplay.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class ResumptionManagement {
    private static final String preferenceName = "UnifiedPlayer";
    private static final String defaultEntry = "";

    /**
     * commit() writes synchronously on the calling thread before this method returns.
     */
    public static void storeState(String id, String state, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id, state);
        editor.commit();
    }

    /**
     * Absent keys return an empty string rather than null.
     */
    public static String getState(String id, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        return preferences.getString(id, defaultEntry);
    }

    public static void clearState(String id, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(id);
        editor.commit();
    }
}
