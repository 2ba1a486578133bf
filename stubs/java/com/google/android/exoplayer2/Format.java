/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;

public final class Format {
    public final String id;
    public final String label;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;
    public final String baseUrl;
    public final DrmInitData drmInitData;

    public Format(String id, String label, String containerMimeType, String sampleMimeType, String codecs,
                  int bitrate, int width, int height, String language, String baseUrl, DrmInitData drmInitData) {
        this.id = id;
        this.label = label;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
        this.baseUrl = baseUrl;
        this.drmInitData = drmInitData;
    }
}
