/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.util.Assertions;

import java.util.HashMap;
import java.util.UUID;

/** Downloads offline keys through a DefaultDrmSessionManager in MODE_DOWNLOAD. */
public final class OfflineLicenseHelper<T extends ExoMediaCrypto> {
    private final DefaultDrmSessionManager<T> drmSessionManager;

    public OfflineLicenseHelper(UUID uuid, ExoMediaDrm<T> mediaDrm, MediaDrmCallback callback,
                                HashMap<String, String> optionalKeyRequestParameters) {
        // Unlike the library, which starts its own handler thread here, listens for DRM events on
        // it and quits it in release(), this stub starts no thread and passes no handler or
        // listener.
        drmSessionManager = new DefaultDrmSessionManager<>(uuid, mediaDrm, callback, optionalKeyRequestParameters,
                null, null, false, 0, 0);
    }

    /** Returns the key set id of the offline keys the licence server gave for the DRM data. */
    public synchronized byte[] downloadLicense(DrmInitData drmInitData) throws DrmSession.DrmSessionException {
        Assertions.checkArgument(drmInitData != null);
        drmSessionManager.setMode(DefaultDrmSessionManager.MODE_DOWNLOAD, null);
        return drmSessionManager.acquireKeys(drmInitData);
    }

    /** Releases the helper; here it holds no thread of its own. */
    public void release() {
    }
}
