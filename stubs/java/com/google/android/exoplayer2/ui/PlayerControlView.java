/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.LinearLayout;

/** The controller bar: the fork's audio, subtitle and subtitle-setting buttons. */
public class PlayerControlView extends LinearLayout {
    /**
     * An empty bar: no play, pause or seek controls.
     */
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    public PlayerControlView(Context context) {
        super(context);
    }
}
