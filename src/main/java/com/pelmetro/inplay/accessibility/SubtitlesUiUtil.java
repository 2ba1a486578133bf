package com.pelmetro.inplay.accessibility;

import android.graphics.Color;
import android.graphics.Typeface;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.pelmetro.inplay.utils.SystemFontManager;

/**
 * Support class, contains methods to help create CaptionStyleCompat instance to render subtitles with required style.
 *
 */
public class SubtitlesUiUtil {

    /**
     * Create CaptionStyleCompat instance, which is required for media player
     */
    public static CaptionStyleCompat prepareCaptionStyle(String fontFamily, String fontColor, String fontOpacity,
                                                         String bgColor, String bgOpacity,
                                                         String winColor, String winOpacity, int edgeStyle) {
        // Each color name is paired with its own opacity scale. Color.WHITE is always passed after
        // edgeStyle, so only the other values follow the user's settings.
        return new CaptionStyleCompat(getColorByName(fontColor), getScaleByPercentage(fontOpacity),
                                      getColorByName(bgColor), getScaleByPercentage(bgOpacity),
                                      getColorByName(winColor), getScaleByPercentage(winOpacity),
                                      edgeStyle, Color.WHITE, getTypeFace(fontFamily));
    }

    /**
     * Provide scale for given percentage string.
     */
    public static float getScaleByPercentage(String percentage) {
        // Matching is exact and case-sensitive. Null or any unlisted string, such as "60%" or
        // "50", falls back to 1.0. Values above 100%, up to "400%" giving 4.0, are also accepted.
        float scale = 1.0f;
        if (percentage != null) {
            switch (percentage) {
                case "0%":
                    scale = 0.0f;
                    break;
                case "25%":
                    scale = 0.25f;
                    break;
                case "50%":
                    scale = 0.50f;
                    break;
                case "75%":
                    scale = 0.75f;
                    break;
                case "100%":
                    scale = 1.0f;
                    break;
                case "150%":
                    scale = 1.5f;
                    break;
                case "200%":
                    scale = 2.0f;
                    break;
                case "300%":
                    scale = 3.0f;
                    break;
                case "400%":
                    scale = 4.0f;
                    break;
            }
        }
        return scale;
    }

    /**
     * Provide color integer value by color name.
     * @param colorName Color name string.
     */
    private static int getColorByName(String colorName) {
        // Null and unlisted names, including "Black" and lowercase "white", all yield Color.BLACK.
        int color = Color.BLACK;
        if (colorName != null) {
            switch (colorName) {
                case "White":
                    color = Color.WHITE;
                    break;
                case "Red":
                    color = Color.RED;
                    break;
                case "Green":
                    color = Color.GREEN;
                    break;
                case "Blue":
                    color = Color.BLUE;
                    break;
                case "Yellow":
                    color = Color.YELLOW;
                    break;
                case "Magenta":
                    color = Color.MAGENTA;
                    break;
                case "Cyan":
                    color = Color.CYAN;
                    break;
            }
        }
        return color;
    }

    /**
     * Helper function, allows to find Typeface instance related to particular font family name.
     * @param fontFamily Font family name.
     * @return Typeface instance if name is not null, and null otherwise.
     */
    private static Typeface getTypeFace(String fontFamily) {
        // The font is looked up by family name in the system font map. Typeface.create with NORMAL
        // accepts a null family and then uses the default typeface, so an unknown name still gives
        // a font.
        return (fontFamily != null) ? Typeface.create(SystemFontManager.getSystemFontManager()
                                                                       .getSSystemFontMap().get(fontFamily), Typeface.NORMAL) : null;
    }
}
