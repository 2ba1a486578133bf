/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.text;

import android.graphics.Color;
import android.graphics.Typeface;

/** The fork's caption style, with an opacity per colour. */
public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_NONE = 0;

    public static final CaptionStyleCompat DEFAULT = new CaptionStyleCompat(Color.WHITE, 1f, Color.BLACK, 1f,
            Color.TRANSPARENT, 1f, EDGE_TYPE_NONE, Color.WHITE, null);

    public final int foregroundColor;
    public final float fontOpacity;
    public final int backgroundColor;
    public final float backgroundOpacity;
    public final int windowColor;
    public final float windOpacity;
    public final int edgeType;
    public final int edgeColor;
    public final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, float fontOpacity, int backgroundColor, float backgroundOpacity,
                              int windowColor, float windOpacity, int edgeType, int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.fontOpacity = fontOpacity;
        this.backgroundColor = backgroundColor;
        this.backgroundOpacity = backgroundOpacity;
        this.windowColor = windowColor;
        this.windOpacity = windOpacity;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.typeface = typeface;
    }
}
