/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * The library's interface is asynchronous (prepareSource, createPeriod, releasePeriod,
 * releaseSource); this stub has only a blocking load().
 */
public interface MediaSource {
    /** Stand-in plumbing (blocking, called off the main thread): loads what the source names. */
    LoadedMedia load() throws IOException;
}
