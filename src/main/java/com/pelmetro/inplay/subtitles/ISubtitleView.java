/*
 * Captions are bound together with the VideoView they follow; start and stop then control
 * updating, and setEnabled controls whether anything shows.
 */
package com.pelmetro.inplay.subtitles;

import android.widget.VideoView;

import java.util.List;

/**
 * A view that shows the caption whose time covers the video's current position.
 */
public interface ISubtitleView {
    /**
     * @param offset milliseconds added to every caption time
     */
    void setCaptions(List<TimedTextElement> captions, int offset, VideoView videoView);

    void start();

    void stop();

    void setEnabled(boolean enabled);
}
