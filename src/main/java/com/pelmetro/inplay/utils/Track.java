/*
 * Holds a media track's id and language and, for the longer constructors, its MIME types, codecs,
 * bitrate and base URL. Each constructor first maps bibliographic ISO 639-2 codes to terminology
 * codes. It then uses Locale to derive a display name written in the track's own language. A
 * caller-supplied name replaces that display name when no real name was found.
 */
package com.pelmetro.inplay.utils;

import java.util.Locale;

public class Track {
    private String id;
    private String language;
    private String languageName;
    private String containerMimeType;
    private String sampleMimeType;
    private String codecs;
    private int bitrate;
    private String baseUrl;

    public Track(String id, String language) {
        this(id, language, null);
    }

    /**
     * This path leaves the MIME types, codecs and baseUrl null and the bitrate 0.
     */
    public Track(String id, String language, String overrideWithDisplayLanguageName) {
        super();

        this.id = id;

        this.language = iso6392bToIso6392t(language);

        if (this.language != null && this.language.length() > 0)
        {
            // The locale uses the normalized code, and getDisplayLanguage(locale) names the
            // language in itself: "fre" becomes "fra" and then "français".
            Locale locale = new Locale(this.language);
            // The fallback, if the lookup throws, is the caller's raw code, not the normalized
            // one.
            this.languageName = language;

            try {
                this.languageName = locale.getDisplayLanguage(locale);
            }
            catch (Exception e) {
                this.languageName = language;
            }
        } else
        {
            // A null or empty language leaves the name null or empty as well.
            this.languageName = this.language;
        }

        // For a code Locale doesn't know, the display name is the code itself, so it equals
        // getLanguage(); only then does the override apply, e.g. "xyz" is replaced by the given
        // name.
        if(overrideWithDisplayLanguageName != null && this.languageName != null)
            if(this.languageName.equals(this.getLanguage()))
                this.languageName = overrideWithDisplayLanguageName;
    }

    public Track(String id, String language, String containerMimeType, String sampleMimeType, String codecs, int bitrate, String baseUrl) {
        this(id, language, containerMimeType, sampleMimeType, codecs, bitrate, baseUrl, null);
    }

    /**
     * Uses the same language and display-name steps as the three-argument constructor, so a change
     * to one must be repeated in the other.
     */
    public Track(String id, String language, String containerMimeType, String sampleMimeType, String codecs, int bitrate, String baseUrl, String overrideWithDisplayLanguageName) {
        super();

        this.id = id;
        this.language = iso6392bToIso6392t(language);
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.baseUrl = baseUrl;

        if (this.language != null && this.language.length() > 0)
        {
            Locale locale = new Locale(this.language);
            this.languageName = language;

            try {
                this.languageName = locale.getDisplayLanguage(locale);
            }
            catch (Exception e) {
                this.languageName = language;
            }
        } else
        {
            this.languageName = this.language;
        }

        if(overrideWithDisplayLanguageName != null && this.languageName != null)
            if(this.languageName.equals(this.getLanguage()))
                this.languageName = overrideWithDisplayLanguageName;
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getContainerMimeType() {
        return containerMimeType;
    }

    public String getSampleMimeType() {
        return sampleMimeType;
    }

    public String getCodecs() {
        return codecs;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Maps 20 ISO 639-2 bibliographic codes to terminology codes, e.g. "ger" to "deu". Null, any
     * other string, any length other than three, and other casing such as "GER" are returned
     * unchanged.
     */
    private String iso6392bToIso6392t(String language) {

        if(language != null)
        {
            if(language.length() == 3)
            {
                switch(language) {
                    case "alb": language = "sqi"; break;
                    case "arm": language = "hye"; break;
                    case "baq": language = "eus"; break;
                    case "bur": language = "mya"; break;
                    case "chi": language = "zho"; break;
                    case "cze": language = "ces"; break;
                    case "dut": language = "nld"; break;
                    case "fre": language = "fra"; break;
                    case "geo": language = "kat"; break;
                    case "ger": language = "deu"; break;
                    case "gre": language = "ell"; break;
                    case "ice": language = "isl"; break;
                    case "mac": language = "mkd"; break;
                    case "may": language = "msa"; break;
                    case "mao": language = "mri"; break;
                    case "per": language = "fas"; break;
                    case "rum": language = "ron"; break;
                    case "slo": language = "slk"; break;
                    case "tib": language = "bod"; break;
                    case "wel": language = "cym"; break;
                }
            }
        }

        return language;
    }
}
