package com.pelmetro.inplay.sceneSeek.previewseekbar.base;

/**
 * Loads the preview frame for a scrub position of a preview time bar.
 */
public interface PreviewLoader {

    /** Called while the user scrubs, with the position and the bar's maximum, in milliseconds. */
    void loadPreview(long currentPosition, long max);
}
