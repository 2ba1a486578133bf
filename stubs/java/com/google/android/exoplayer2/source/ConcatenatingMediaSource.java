/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;

import java.io.IOException;

/** The sources one after the other: durations add up; tracks, manifest and DRM data of the first. */
public final class ConcatenatingMediaSource implements MediaSource {
    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public LoadedMedia load() throws IOException {
        LoadedMedia first = null;
        long durationMs = 0;
        boolean seekable = true;
        for (MediaSource mediaSource : mediaSources) {
            LoadedMedia media = mediaSource.load();
            if (first == null) first = media;
            // Unlike the library, which keeps one timeline window per source with its own duration
            // and seekability, this stub merges them into one, so a single unknown duration makes
            // the total unknown.
            durationMs = durationMs == C.TIME_UNSET || media.durationMs == C.TIME_UNSET ? C.TIME_UNSET : durationMs + media.durationMs;
            seekable &= media.seekable;
        }
        if (first == null) throw new IOException("No media source");
        return new LoadedMedia(first.manifest, durationMs, seekable, first.rendererTrackGroups, first.drmInitData);
    }
}
