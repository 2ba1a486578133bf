/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

/**
 * A parsed MPD. Fork additions: {@link #getSceneSeekThumbsUrl()} is the resolved absolute
 * BaseURL of the AdaptationSet with contentType="image" (the WebVTT thumbnail track), null when
 * the MPD has none; {@link #getBufferDuration()} is the MPD element's minBufferTime attribute in
 * ms, C.TIME_UNSET when absent.
 */
public class DashManifest {
    /** mediaPresentationDuration in ms, C.TIME_UNSET when absent. */
    public final long durationMs;
    /** True for type="dynamic". */
    public final boolean dynamic;
    private final List<Period> periods;
    private final String sceneSeekThumbsUrl;
    private final long bufferDuration;

    public DashManifest(long durationMs, boolean dynamic, List<Period> periods, String sceneSeekThumbsUrl, long bufferDuration) {
        this.durationMs = durationMs;
        this.dynamic = dynamic;
        this.periods = periods;
        this.sceneSeekThumbsUrl = sceneSeekThumbsUrl;
        this.bufferDuration = bufferDuration;
    }

    public Period getPeriod(int index) {
        return periods.get(index);
    }

    public String getSceneSeekThumbsUrl() {
        return sceneSeekThumbsUrl;
    }

    public long getBufferDuration() {
        return bufferDuration;
    }
}
