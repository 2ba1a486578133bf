/*
 * Switches an activity's window between immersive full-screen and normal system UI by setting
 * visibility flags on its decor view; fullScreen picks the helper, and both helpers ignore a null
 * activity.
 */
package com.pelmetro.inplay.utils;

import android.app.Activity;
import android.view.View;

public class DisplayUtils {

    public static void fullScreen(Activity activity, boolean showFullscreen) {
        if(showFullscreen) {
            hideSystemUI(activity);
        } else {
            showSystemUI(activity);
        }
    }

    public static void hideSystemUI(Activity activity) {
        if(activity == null) return;
        View decorView = activity.getWindow().getDecorView();
        // Hides the status and navigation bars; IMMERSIVE keeps them hidden during interaction
        // until the user swipes from an edge, and LAYOUT_FULLSCREEN lays content out beneath the
        // status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    public static void showSystemUI(Activity activity) {
        if(activity == null) return;
        View decorView = activity.getWindow().getDecorView();
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag hideSystemUI set.
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
