/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2;

/** One window: the loaded media, seekable when its duration is known. */
public final class Timeline {
    public static final class Window {
        public boolean isSeekable;
        public long durationMs = C.TIME_UNSET;
    }

    private final boolean seekable;
    private final long durationMs;

    public Timeline(boolean seekable, long durationMs) {
        this.seekable = seekable;
        this.durationMs = durationMs;
    }

    public Window getWindow(int windowIndex, Window window) {
        if (windowIndex != 0) throw new IndexOutOfBoundsException("window " + windowIndex);
        window.isSeekable = seekable;
        window.durationMs = durationMs;
        return window;
    }
}
