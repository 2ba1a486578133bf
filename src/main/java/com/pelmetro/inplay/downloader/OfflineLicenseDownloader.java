/*
 * Fetches and stores offline Widevine licenses for DASH content through ExoPlayer's
 * OfflineLicenseHelper, and looks them up again for playback. acquireOfflineKey loads a remote
 * manifest, downloads a license through MWVMediaDrmCallback and saves the returned key set ID in
 * the "LSKey" SharedPreferences file, keyed by the Base64 of the content's Widevine PSSH data.
 * getOfflineLicenseKeySetId reads a local copy of the manifest, derives the same key and returns
 * the saved ID, and isOfflineKeyAvailable only tests that result. LaunchProvision runs a throwaway
 * license request and judges the outcome from the exception text. The two methods that open a
 * MediaDrm release it before returning, so calls share only the stored preferences and the HTTP
 * factory.
 */
package com.pelmetro.inplay.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.pelmetro.inplay.mwv.MWVMediaDrmCallback;
import com.pelmetro.inplay.utils.SecurityUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public class OfflineLicenseDownloader {

    /**
     * Also the tag checked by isDebugOn; Log.isLoggable rejects tags longer than 23 characters on
     * older platforms, so any new tag must stay that short.
     */
    public final static String LOG_TAG = "OfflineLSDownloader";

    private static final String PROVISION_VALUE = "provision";
    private static final String USER_AGENT      = "INPLAYOffline";
    /**
     * Sent when the caller passes null or an empty string, so MWVMediaDrmCallback always gets
     * non-empty custom data from acquireOfflineKey.
     */
    private static final String EMPTY_CUSTOM_DATA = "[]";

    /**
     * Shared by every acquireOfflineKey call; each call asks it for a fresh HttpDataSource that
     * sends USER_AGENT.
     */
    private static DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(USER_AGENT);

    /**
     * Returns true only when the license download fails with a message containing "key"; any other
     * failure, or a download that returns normally, yields false. The callback is built without a
     * security token URL, so its key request skips the security init step and posts straight to
     * the license server.
     */
    public static boolean LaunchProvision(String licenseServerUrl){
        boolean response = false;

        MWVMediaDrmCallback callback = new MWVMediaDrmCallback(licenseServerUrl);
        FrameworkMediaDrm mediaDrm;
        OfflineLicenseHelper<FrameworkMediaCrypto> offlineLicenseHelper;

        try {
            // If the device has no Widevine support, nothing has been created yet, so the method
            // returns false without releasing anything.
            mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            offlineLicenseHelper = new
                    OfflineLicenseHelper<>(C.WIDEVINE_UUID, mediaDrm, callback, null);
        } catch (UnsupportedDrmException exc){
            if (isDebugOn()) {
                Log.e(LOG_TAG, "Error doProvision: " + exc);
            }
            return response;
        }

        // The scheme data holds the bytes of "provision" instead of real PSSH data; the request is
        // only meant to drive the DRM through provisioning, and its failure is expected.
        DrmInitData.SchemeData schemeData = new DrmInitData.SchemeData(C.WIDEVINE_UUID, MimeTypes.VIDEO_H264, PROVISION_VALUE.getBytes(), true);
        DrmInitData dataProvision = new DrmInitData(schemeData);
        try {
            offlineLicenseHelper.downloadLicense(dataProvision);
        } catch (DrmSession.DrmSessionException exc){
            if (isDebugOn()) {
                Log.d(LOG_TAG, "When doProvision: " + exc);
            }
            // A key error means the provisioning step itself went through
            if(exc.getMessage().contains("key")){
                response = true;
            } else if (exc.getMessage().contains(PROVISION_VALUE)){
                Log.i(LOG_TAG, exc.getMessage());
            }
        } finally {
            offlineLicenseHelper.release();
            mediaDrm.release();
        }

        return response;
    }

    /**
     * Downloads an offline license for the DASH content at manifestUrl and saves its key set ID,
     * returning true only once the ID is stored. Failures from DRM support, networking,
     * interruption or the DRM session are logged and yield false.
     */
    public static boolean acquireOfflineKey(String manifestUrl, String licenseServerUrl, Context context, String customData) {
        boolean result = false;
        FrameworkMediaDrm mediaDrm = null;
        OfflineLicenseHelper<FrameworkMediaCrypto> offlineLicenseHelper = null;

        // MediaDrm needs API level 18, so older devices get false before any object is created.
        if(Util.SDK_INT < 18) {
            return result;
        }

        try {
            if(customData == null || customData.isEmpty()) {
                customData = EMPTY_CUSTOM_DATA;
            }

            // Everything from the first "?" on is dropped, then "/init" with client ID and version
            // parameters is added, so base?query becomes base/init?clientid=<device
            // id>&ver=<version>. A "?" at index 0 is kept because the test is greater than 0.
            String securityTokenUrl = licenseServerUrl;
            if(securityTokenUrl != null && securityTokenUrl.indexOf("?") > 0) {
                securityTokenUrl = securityTokenUrl.substring(0, securityTokenUrl.indexOf("?"));
            }
            securityTokenUrl += "/init?clientid=" + SecurityUtils.getDeviceId(context) + "&ver=" + SecurityUtils.getINPLAYVer();

            // The three-argument constructor gives the callback a token URL, which enables the
            // security init step in executeKeyRequest.
            MWVMediaDrmCallback callback = new MWVMediaDrmCallback(licenseServerUrl, securityTokenUrl, customData);

            mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            offlineLicenseHelper =
                    new OfflineLicenseHelper<>(C.WIDEVINE_UUID, mediaDrm, callback, null);

            HttpDataSource dataSource = httpDataSourceFactory.createDataSource();

            DashManifest dashManifest = DashUtil.loadManifest(dataSource, Uri.parse(manifestUrl));
            // Only the first period is read, so DRM data in later periods is not considered.
            Period period = dashManifest.getPeriod(0);
            DrmInitData drmInitData = DashUtil.loadDrmInitData(dataSource, period);

            byte[] keySetId = offlineLicenseHelper.downloadLicense(drmInitData);

            // An empty key set ID is treated like failure and nothing is stored.
            if(keySetId == null || keySetId.length == 0) {
                return result;
            }

            byte[] psshValue = drmInitData.get(C.WIDEVINE_UUID).data;
            if (Util.SDK_INT < 21) {
                // Prior to L the Widevine CDM required data to be extracted from the PSSH atom.
                byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(psshValue, C.WIDEVINE_UUID);
                if (psshData != null) {
                    psshValue = psshData;
                }
            }

            // Base64.DEFAULT wraps lines. Removing the newlines keeps the preference key stable.
            // getOfflineLicenseKeySetId must derive the key the same way, including the SDK 21
            // check, or the lookup misses.
            String encodedPSSH = Base64.encodeToString(psshValue, Base64.DEFAULT).replace("\n", "");
            // Unlike the key, the value keeps its line breaks; it is stored as is and decoded by
            // getOfflineLicenseKeySetId with the same Base64.DEFAULT flag.
            String encodedKeySetId = Base64.encodeToString(keySetId, Base64.DEFAULT);

            // Same file name that getOfflineLicenseKeySetId reads. apply() updates the in-memory
            // preferences at once and writes to disk in the background, so a lookup right after
            // this call already sees the entry.
            SharedPreferences pref = context.getSharedPreferences("LSKey", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = pref.edit();
            // A second license for the same PSSH overwrites the earlier key set ID.
            editor.putString(encodedPSSH, encodedKeySetId);
            editor.apply();

            result = true;
        } catch (UnsupportedDrmException e) {
            Log.e(LOG_TAG, "Error acquireOfflineKey: " + e);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Error acquireOfflineKey: " + e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error acquireOfflineKey: " + e);
        } catch (DrmSession.DrmSessionException e) {
            Log.e(LOG_TAG, "Error acquireOfflineKey: " + e);
        } finally {
            // mediaDrm is assigned before offlineLicenseHelper, so a non-null helper means
            // mediaDrm is non-null too.
            if (offlineLicenseHelper != null) {
                offlineLicenseHelper.release();
                mediaDrm.release();
            }
        }

        return result;
    }

    /**
     * True when a non-empty key set ID is stored for the manifest's PSSH; since
     * getOfflineLicenseKeySetId returns an empty array on every handled error, such errors also
     * give false.
     */
    public static boolean isOfflineKeyAvailable(String manifestUrl, Context context) {
        byte[] keySetId = getOfflineLicenseKeySetId(manifestUrl, context);
        if(keySetId == null || keySetId.length == 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns the stored key set ID for a locally saved manifest, or an empty array when there is
     * no Widevine data, no stored entry or a handled error.
     */
    public static byte[] getOfflineLicenseKeySetId(String manifestUrl, Context context) {
        byte[] result = new byte[0];

        try {
            DataSource dataSource = new FileDataSourceFactory().createDataSource();
            Period offlinePeriod = DashUtil.loadManifest(dataSource, Uri.parse(manifestUrl.replace("file://", ""))).getPeriod(0);
            DrmInitData drmInitData = DashUtil.loadDrmInitData(dataSource, offlinePeriod);
            if(drmInitData == null || drmInitData.get(C.WIDEVINE_UUID) == null) {
                return result;
            }

            byte[] psshValue = drmInitData.get(C.WIDEVINE_UUID).data;
            if(Util.SDK_INT < 21) {
                // Prior to L the Widevine CDM required data to be extracted from the PSSH atom.
                byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(psshValue, C.WIDEVINE_UUID);
                if (psshData != null) {
                    psshValue = psshData;
                }
            }
            String encodedPSSH = Base64.encodeToString(psshValue, Base64.DEFAULT).replace("\n", "");


            if(isDebugOn()) {
                Log.d(LOG_TAG, "Checking Offline DRM key status for " + manifestUrl);
            }

            SharedPreferences pref = context.getSharedPreferences("LSKey", Context.MODE_MULTI_PROCESS);

            // An absent entry comes back as "", which leaves result as the empty array.
            String encodedKeySetId = pref.getString(encodedPSSH, "");
            if( !"".equals(encodedKeySetId) ) {
                if(isDebugOn()) {
                    Log.i(LOG_TAG, "Found the offline key!");
                }
                result = Base64.decode(encodedKeySetId, Base64.DEFAULT);
            }
        } catch (FileNotFoundException ex){
            Log.e(LOG_TAG, "EXCEPTION while retrieving file '" + manifestUrl + "'", ex.getCause());
        } catch (IndexOutOfBoundsException ex) {
            Log.e(LOG_TAG, "EXCEPTION while retrieving file '" + manifestUrl + "'", ex.getCause());
        } catch (IOException ex) {
            // Other IO errors are logged only when debug logging is on.
            if(isDebugOn()) {
                Log.d(LOG_TAG, "DASH rethrowing " + ex.getCause());
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Error getOfflineLicenseKeySetId: " + e);
        }

        return result;
    }

    /**
     * Reads the DRM data of the first representation of an adaptation set; any exception, such as
     * one from an empty representation list, becomes null.
     */
    private DrmInitData getDrmInitData(AdaptationSet adaptationSet) {
        try {
            return adaptationSet.representations.get(0).format.drmInitData;
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * True when the MIME type starts with the video, audio or application WebM type; a prefix test
     * also accepts types followed by parameters.
     */
    private static boolean mimeTypeIsWebm(String mimeType) {
        return mimeType.startsWith(MimeTypes.VIDEO_WEBM) || mimeType.startsWith(MimeTypes.AUDIO_WEBM)
                || mimeType.startsWith(MimeTypes.APPLICATION_WEBM);
    }

    /**
     * Debug messages in this class are written only when this returns true, while most error
     * messages are written regardless.
     */
    private static boolean isDebugOn() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }
}
