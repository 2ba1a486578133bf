/*
 * Checks whether the device's MediaDrm accepts the Widevine scheme from ExoPlayer's
 * C.WIDEVINE_UUID. It requests provisioning through OfflineLicenseDownloader, and it can reset
 * provisioning by feeding a fixed response back to MediaDrm. provisioning() wraps the support
 * check and the provisioning call in a task posted to the main looper, and returns both outcomes
 * as a WidevineCapability. Each MediaDrm-based method does nothing, or returns false, below API
 * 18, where MediaDrm is not available.
 */
package com.pelmetro.inplay.utils;

import android.annotation.SuppressLint;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.pelmetro.inplay.downloader.OfflineLicenseDownloader;

public class ProvisionUtil {

    public static final String LOG_TAG = "ProvisionUtil";

    private static final String MODULAR_DRM_SERVER = "https://widevine-proxy.appspot.com/proxy?provider=widevine_test";
    /**
     * Passed as a provisioning response to MediaDrm in revokeProvision and isProvisioned, as its
     * platform-default-charset bytes.
     */
    private static final String UNPROVISION_VALUE = "unprovision";

    public static WidevineCapability provisioning(){
        // Provisioning runs on the main looper; the caller blocks until the result is available
        return (WidevineCapability) ProvisioningHandler.post(new Handler(Looper.getMainLooper()), new ProvisioningHandler.RunnableValue<WidevineCapability>() {
            @Override
            public void run() {

                // Both flags start false, so an exception keeps only what was reached before it; a
                // throw from LaunchProvision gives supported true and provisioned false.
                boolean success = false;
                boolean isSupported = false;

                try {
                    isSupported = isWidevineSupported();

                    if (isSupported) {
                        // Provisioning is attempted only when the scheme check passed, and the
                        // downloader's boolean becomes the provisioned flag.
                        success = OfflineLicenseDownloader.LaunchProvision(MODULAR_DRM_SERVER);

                        if (success) {
                            Log.d(LOG_TAG, "Application has been provisioned!");
                        } else {
                            Log.d(LOG_TAG, "Application provisioning failed!");
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Application provisioning failed: " + e.getMessage());
                }

                // The result is handed back through value, which the cast after get() expects to
                // hold a WidevineCapability; it is set even when an exception was caught.
                value = new WidevineCapability(isSupported, success);
            }
        }).get();
    }

    /**
     * Returns true once a Widevine MediaDrm can be constructed; the instance is released at once
     * and is not used for anything else.
     */
    public static boolean isWidevineSupported(){
        boolean isSupport = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            MediaDrm mediaDrm = null;
            try {
                mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
                isSupport = true;
                // isSupport is set before release, so a throw from release is caught and still
                // reports support.
                mediaDrm.release();
            } catch (UnsupportedSchemeException e) {
                Log.e(LOG_TAG, "Error when revoking provision: " + e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error when revoking provision: " + e);
            }
        }

        return isSupport;
    }

    /**
     * Feeds the fixed unprovision bytes to a fresh Widevine MediaDrm; every exception is logged
     * and swallowed, so callers get no signal of failure.
     */
    public static void revokeProvision() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            MediaDrm mediaDrm = null;
            try {
                mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
                // This will revoke the current provision
                mediaDrm.provideProvisionResponse(UNPROVISION_VALUE.getBytes());
                // The success message is written only when LOG_TAG is loggable at DEBUG.
                if (isDebugOn()) {
                    Log.d(LOG_TAG, "Application has been unprovisioned!");
                }
            } catch (UnsupportedSchemeException e) {
                Log.e(LOG_TAG, "Error when revoking provision: " + e);
            } catch (DeniedByServerException e) {
                Log.e(LOG_TAG, "Error when revoking provision: " + e);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error when revoking provision: " + e);
            } finally {
                // mediaDrm is null when the constructor itself threw, so there is nothing to
                // release.
                if (mediaDrm != null) {
                    mediaDrm.release();
                }
            }
        }
    }

    /**
     * Can reset provisioning first, then logs the device unique id and the appId and origin
     * properties. It reports provisioned when the provisioningUniqueId property is a non-empty
     * byte array. Only the two checked MediaDrm exceptions are caught, so any other exception
     * reaches the caller.
     */
    @SuppressLint("WrongConstant")
    private boolean isProvisioned(boolean unprovisionFirst) {
        boolean provisioned = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            MediaDrm mediaDrm = null;
            try {
                mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
                if (unprovisionFirst) {
                    mediaDrm.provideProvisionResponse(UNPROVISION_VALUE.getBytes());
                }
                Log.d(LOG_TAG, Base64.encodeToString(mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID), Base64.DEFAULT));
                Log.d(LOG_TAG, mediaDrm.getPropertyString("appId"));
                Log.d(LOG_TAG, mediaDrm.getPropertyString("origin"));
                byte[] provisioningUniqueId = mediaDrm.getPropertyByteArray("provisioningUniqueId");
                // A null or empty id counts as not provisioned.
                if (provisioningUniqueId != null && provisioningUniqueId.length > 0) {
                    Log.d(LOG_TAG, Base64.encodeToString(provisioningUniqueId, Base64.DEFAULT));
                    provisioned = true;
                }
            } catch (UnsupportedSchemeException e) {
                e.printStackTrace();
            } catch (DeniedByServerException e) {
                e.printStackTrace();
            }
        }
        return provisioned;
    }

    private static boolean isDebugOn() {
        // Log.isLoggable checks the level set for this tag, which defaults to INFO, so DEBUG
        // output stays off unless that level is lowered.
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }
}
