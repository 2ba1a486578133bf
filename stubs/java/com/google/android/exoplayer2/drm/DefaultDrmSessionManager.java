/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.drm;

import android.media.NotProvisionedException;
import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

/**
 * Gets the keys for a stream: opens a session on the CDM, provisions it through the callback when
 * the CDM asks for it, then sends the key request through the callback and hands the answer to
 * the CDM. Each request is tried once plus initialDrmRequestRetryCount more times.
 */
public class DefaultDrmSessionManager<T extends ExoMediaCrypto> implements DrmSessionManager<T> {
    public interface EventListener {
    }

    public static final int MODE_PLAYBACK = 0;
    public static final int MODE_DOWNLOAD = 2;

    private final UUID uuid;
    private final ExoMediaDrm<T> mediaDrm;
    private final MediaDrmCallback callback;
    private final HashMap<String, String> optionalKeyRequestParameters;
    private final int retryCount;
    private volatile int mode = MODE_PLAYBACK;
    private volatile byte[] offlineLicenseKeySetId;

    public DefaultDrmSessionManager(UUID uuid, ExoMediaDrm<T> mediaDrm, MediaDrmCallback callback,
                                    HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
                                    EventListener eventListener, boolean multiSession,
                                    int initialDrmRequestDelayMs, int initialDrmRequestRetryCount) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
        // The eventHandler, eventListener, multiSession and initialDrmRequestDelayMs arguments are
        // dropped. So no DRM events reach a listener and retries follow one another with no delay,
        // unlike ExoPlayer's manager, which reports key loads and errors to its listener.
        this.retryCount = Math.max(0, initialDrmRequestRetryCount);
    }

    /** MODE_PLAYBACK with a key set id plays with the stored offline keys, asking nothing. */
    public void setMode(int mode, byte[] offlineLicenseKeySetId) {
        this.mode = mode;
        this.offlineLicenseKeySetId = offlineLicenseKeySetId;
    }

    /** Returns the key set id of offline keys (MODE_DOWNLOAD or restored ones), else an empty array. */
    @Override
    public byte[] acquireKeys(DrmInitData drmInitData) throws DrmSession.DrmSessionException {
        // Runs the whole flow synchronously on the caller's thread. ExoPlayer instead opens a
        // DrmSession through acquireSession and loads keys asynchronously.
        DrmInitData.SchemeData schemeData = drmInitData == null ? null : drmInitData.get(uuid);
        if (schemeData == null) {
            throw new DrmSession.DrmSessionException(new IllegalStateException("Media does not support uuid: " + uuid));
        }
        byte[] sessionId = null;
        try {
            sessionId = openSession();
            byte[] keySetId = offlineLicenseKeySetId;
            if (keySetId != null && mode != MODE_DOWNLOAD) {
                mediaDrm.restoreKeys(sessionId, keySetId);
                return keySetId;
            }
            int keyType = mode == MODE_DOWNLOAD ? FrameworkMediaDrm.KEY_TYPE_OFFLINE : FrameworkMediaDrm.KEY_TYPE_STREAMING;
            ExoMediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, schemeData.data, schemeData.mimeType,
                    keyType, optionalKeyRequestParameters);
            byte[] response = null;
            Exception failure = null;
            for (int attempt = 0; attempt <= retryCount && response == null; attempt++) {
                try {
                    response = callback.executeKeyRequest(uuid, request);
                } catch (Exception e) {
                    failure = e;
                }
            }
            if (response == null && failure != null) {
                throw new IllegalStateException("License key request failed: " + failure, failure);
            }
            return mediaDrm.provideKeyResponse(sessionId, response);
        } catch (Exception e) {
            if (sessionId != null) mediaDrm.closeSession(sessionId);
            throw new DrmSession.DrmSessionException(e);
        }
    }

    private byte[] openSession() throws Exception {
        try {
            return mediaDrm.openSession();
        } catch (NotProvisionedException e) {
            provision();
            return mediaDrm.openSession();
        }
    }

    private void provision() throws Exception {
        ExoMediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
        byte[] response = null;
        Exception failure = null;
        for (int attempt = 0; attempt <= retryCount && response == null; attempt++) {
            try {
                response = callback.executeProvisionRequest(uuid, request);
            } catch (Exception e) {
                failure = e;
            }
        }
        if (response == null) {
            throw new IllegalStateException("Device provisioning failed: no provision response"
                    + (failure == null ? "" : " (" + failure + ")"), failure);
        }
        mediaDrm.provideProvisionResponse(response);
    }
}
