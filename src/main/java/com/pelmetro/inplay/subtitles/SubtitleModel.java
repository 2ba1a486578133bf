/*
 * Immutable value with public final fields and no validation; because it is Serializable, it can
 * go into a Bundle or an Intent extra as it is.
 */
package com.pelmetro.inplay.subtitles;

import java.io.Serializable;

/**
 * One entry of a subtitle list: the name shown to the user, its language and the SRT file's URL.
 */
public class SubtitleModel implements Serializable {
    public final String name;
    public final String lang;
    public final String url;

    public SubtitleModel(String name, String lang, String url) {
        this.name = name;
        this.lang = lang;
        this.url = url;
    }
}
