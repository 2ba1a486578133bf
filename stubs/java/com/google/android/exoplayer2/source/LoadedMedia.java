/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.drm.DrmInitData;

/** Stand-in plumbing: what a media source loaded, as the engine reads it. */
public final class LoadedMedia {
    /** The DashManifest for DASH, else null. */
    public final Object manifest;
    /** C.TIME_UNSET when unknown (live or not told). */
    public final long durationMs;
    public final boolean seekable;
    /** Per renderer: 0 video, 1 audio, 2 text. */
    public final TrackGroupArray[] rendererTrackGroups;
    /** Null for clear content. */
    public final DrmInitData drmInitData;

    public LoadedMedia(Object manifest, long durationMs, boolean seekable, TrackGroupArray[] rendererTrackGroups, DrmInitData drmInitData) {
        this.manifest = manifest;
        this.durationMs = durationMs;
        this.seekable = seekable;
        this.rendererTrackGroups = rendererTrackGroups;
        this.drmInitData = drmInitData;
    }
}
