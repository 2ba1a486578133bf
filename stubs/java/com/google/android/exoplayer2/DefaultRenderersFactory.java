/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;

public class DefaultRenderersFactory implements RenderersFactory {
    final DrmSessionManager<?> drmSessionManager;

    /**
     * Ignores the context; ExoPlayer's factory uses it to build renderers, which this one never
     * does.
     */
    public DefaultRenderersFactory(Context context, DrmSessionManager<?> drmSessionManager) {
        this.drmSessionManager = drmSessionManager;
    }
}
