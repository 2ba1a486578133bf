/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    /**
     * ExoPlayer builds these only through static factory methods and also records a renderer
     * index.
     */
    public ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }
}
