/*
 * Saves, reads and deletes one string of playback state per content id in a private
 * SharedPreferences file, with the content id as the key.
 */
package com.pelmetro.inplay.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ResumptionManagement {

    private static final String preferenceName = "INPLAY";

    public static void storeState(String contentId, String state, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(contentId, state);

        // commit writes synchronously, so the value is persisted when this returns.
        editor.commit();
    }

    public static String getState(String contentId, Context context) {

        if(contentId != null && context != null) {

            SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

            // A content id with nothing stored yields an empty string, while a null id or context
            // yields null, so callers must handle both.
            return preferences.getString(contentId, "");
        }

        else {
            return null;
        }
    }

    public static void clearState(String contentId, Context context) {

        SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(contentId);
        editor.commit();
    }

}
