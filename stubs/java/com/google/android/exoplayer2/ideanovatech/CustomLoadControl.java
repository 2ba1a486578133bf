/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.ideanovatech;

import com.google.android.exoplayer2.LoadControl;

/** The fork's load control: a max buffer set by the user (forced or not) or by the MPD. */
public class CustomLoadControl implements LoadControl {
    public enum BufferType { FROM_USER, FROM_MPD }

    public static final int DEFAULT_MAX_BUFFER_MS = 30000;

    private long maxBufferMs = DEFAULT_MAX_BUFFER_MS;
    private boolean forced;

    /** A forced value stays until another forced one; an unforced one gives way to later ones. */
    public void setMaxBufferMs(int maxBufferMs, boolean isForced, BufferType bufferType) {
        if (forced && !isForced) return;
        this.maxBufferMs = maxBufferMs;
        this.forced = isForced;
    }

    @Override
    public long getMaxBufferMs() {
        return maxBufferMs;
    }
}
