/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

public class DashManifest {
    public final long durationMs;
    private final List<Period> periods;
    private final String sceneSeekThumbsUrl;
    private final long bufferDuration;

    public DashManifest(long durationMs, List<Period> periods, String sceneSeekThumbsUrl, long bufferDuration) {
        this.durationMs = durationMs;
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
