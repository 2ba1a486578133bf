/*
 * Supplies the HTTP requests ExoPlayer's DRM layer needs: device provisioning and license key
 * exchange. A key request may first call a security init endpoint and add the returned token to
 * the license URL before posting the DRM request body through HttpUtils.
 */
package com.pelmetro.inplay.mwv;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.pelmetro.inplay.utils.HttpUtils;

import java.util.UUID;

@TargetApi(18)
public class MWVMediaDrmCallback implements MediaDrmCallback{

    String TAG = "MWVMediaDrmCallback";

    /**
     * Passed to HttpUtils.executePost as the timeout argument for key requests; PROVISION_TIME_OUT
     * passes 3000 for provisioning.
     */
    private final int KEY_TIME_OUT = -1;
    private final int PROVISION_TIME_OUT = 3 * 1000;

    private String mWvBaseUri;
    private String mSecurityTokenUrl;
    private final String mCustomData;

    public MWVMediaDrmCallback(String wvBaseUri) {
        mWvBaseUri = wvBaseUri;
        mSecurityTokenUrl = null;
        mCustomData = null;
    }

    public MWVMediaDrmCallback(String wvBaseUri, String securityTokenUrl) {
        mWvBaseUri = wvBaseUri;
        mSecurityTokenUrl = securityTokenUrl;
        mCustomData = null;
    }

    public MWVMediaDrmCallback(String wvBaseUri, String securityTokenUrl, String customData) {
        mWvBaseUri = wvBaseUri;
        mSecurityTokenUrl = securityTokenUrl;
        mCustomData = customData;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
        // The provisioning payload travels as a query parameter appended to the default URL, so no
        // POST body is sent.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return HttpUtils.executePost(url, null, null, PROVISION_TIME_OUT, false);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        // The security init step runs only when a token URL was given and HttpUtils.executeGet on
        // the base URI returns at least 4. The token is appended only if the base URI already has
        // a query, and it is written into the field, so later requests through this callback keep
        // it.
        if(mSecurityTokenUrl != null && Double.compare(HttpUtils.executeGet(mWvBaseUri), 4) >= 0) {
            String securityInitToken = HttpUtils.executeSecurityInit(mSecurityTokenUrl, mCustomData == null ? null : mCustomData.getBytes(), null);
            if(mWvBaseUri.contains("?")) {
                mWvBaseUri += "&it=" + securityInitToken;
            }
        }

        String url = request.getDefaultUrl();

        // The base URI is a fallback used only when the DRM request carries no URL of its own, so
        // a token added above affects only that case.
        if (TextUtils.isEmpty(url)) {
            url = mWvBaseUri;
        }

        if (isDebugOn()) {
            Log.d(TAG, "License Server Url: " + url);
        }

        // Response headers are requested only for license URLs containing a fixed substring.
        boolean needResponseHeaders = false;
        if(url != null && url.contains("skylinkair"))
            needResponseHeaders = true;

        return HttpUtils.executePost(url, request.getData(), null, KEY_TIME_OUT, needResponseHeaders);
    }

    private boolean isDebugOn() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
