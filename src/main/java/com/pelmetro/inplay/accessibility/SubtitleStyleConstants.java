package com.pelmetro.inplay.accessibility;

/**
 * Class contains Subtitles settings constants
 */
public class SubtitleStyleConstants {
    /**
     * Default subtitles size, will be used in case if it is not set by user
     */
    public static final String DEFAULT_FONT_SIZE="100%";

    /**
     * Default font face, will be used in case if it is not set by user
     */
    public static final String DEFAULT_FONT_FAMILY="";

    /**
     * Default font color, will be used in case if it is not set by user
     */
    public static final String DEFAULT_FONT_COLOR="White";

    /**
     * Default font opacity, will be used in case if it is not set by user
     */
    public static final String DEFAULT_FONT_OPACITY = "100%";

    /**
     * Default background color, will be used in case if it is not set by user
     */
    public static final String DEFAULT_BACKGROUND_COLOR = "Black";

    /**
     * Default background opacity, will be used in case if it is not set by user
     */
    public static final String DEFAULT_BACKGROUND_OPACITY = "100%";

    /**
     * Default window color, will be used in case if it is not set by user
     */
    public static final String DEFAULT_WINDOW_COLOR="Black";

    /**
     * Default window opacity, will be used in case if it is not set by user
     */
    public static final String DEFAULT_WINDOW_OPACITY = "100%";

    /**
     * Default edge style, will be used in case if it is not set by user
     */
    public static final String DEFAULT_EDGE_STYLE = "None";
}
