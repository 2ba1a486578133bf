/*
 * FrameLayout, built through the two-argument constructor that layout inflation uses, that creates
 * one VideoViewPlayer filling the frame and hands it out as a BasicVideoPlayer.
 */
package com.pelmetro.inplay.vast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * The ad's view in fragment_video: a frame holding the player the ad plays in.
 */
public class VideoPlayerWithAdPlayback extends FrameLayout {

    private final VideoViewPlayer videoPlayer;

    public VideoPlayerWithAdPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoPlayer = new VideoViewPlayer(context);
        videoPlayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(videoPlayer);
    }

    /**
     * Returns the same player on every call, so callbacks and settings made through it persist.
     */
    public BasicVideoPlayer getVideoPlayer() {
        return videoPlayer;
    }
}
