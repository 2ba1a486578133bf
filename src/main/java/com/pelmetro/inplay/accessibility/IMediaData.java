/*
 * Declares the operations an implementer provides for caption text size and style, saving a
 * renderer and group selection, and storing or reading a named subtitles option.
 */
package com.pelmetro.inplay.accessibility;

public interface IMediaData {
    void setTextSize(String textSize);

    void setCaptionStyle(String fontFamily, String fontColor, String fontOpacity,
                         String backgroundColor, String backgroundOpacity,
                         String windowColor, String windowOpacity, int edgeStyle);

    /**
     * Save the selection
     */
    void saveSelection(int rendererIndex, int groupIndex);

    void setSelectedSubtitlesOption(String customTrackName, String track);

    String getSelectedSubtitlesOption(String customTrackName);
}
