/*
 * Acquires and checks playback rights for .wvm video through a DrmManagerClient and reports each
 * outcome to a DrmListener. Every constructor creates the client, registers this object for its
 * info, event and error callbacks and scans the installed engines to set isWidevineSupported.
 * Constructors given a video location then start a check if the engine is present. The check is
 * either a rights request to a server, answered later in onEvent or onError, or a query of rights
 * already stored on the device, run on a pool thread or the caller's thread. Those later callbacks
 * re-query status and constraints for the videoLocation field.
 */
package com.pelmetro.inplay.cwv;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.DrmRights;
import android.drm.DrmStore;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WidevineHandler implements DrmManagerClient.OnInfoListener, DrmManagerClient.OnEventListener,
        DrmManagerClient.OnErrorListener {
    private static final String WIDEVINE_PORTAL = "";
    private static final String WIDEVINE_SERVER = "";
    private static final String WIDEVINE_MIME_TYPE = "video/wvm";
    private static final String WIDEVINE_USER_DATA = ";";
    private static final String TAG = "DRM Manager";
    /**
     * Asset whose stored rights and constraints onEvent and onError query; set by the location
     * constructors, or by checkRights when it is still null.
     */
    private String videoLocation;
    private final DrmListener callback;
    private DrmManagerClient drmClient;
    /**
     * Set only by initDrm; when false, the location constructors report 'widevine_not_supported'
     * and send no request.
     */
    private boolean isWidevineSupported = false;

    /**
     * Only initializes the client; no rights check starts. videoLocation stays null until
     * checkRights names the asset that onEvent and onError then read.
     */
    public WidevineHandler(Context context, DrmListener callback) {
        videoLocation = null;
        this.callback = callback;

        initDrm(context);
    }

    /**
     * drmInfoLocal chooses a query of rights already on the device over a request to the server.
     * sync is read only in the local case, and it runs that query on the caller's thread instead
     * of a pool thread.
     */
    public WidevineHandler(Context context, String videoLocation, boolean drmInfoLocal, boolean sync, DrmListener callback) {
        this.videoLocation = videoLocation;
        this.callback = callback;

        initDrm(context);

        // The client is already created and listening at this point, so checkRights and the
        // removal methods can still be called on this handler.
        if (!isWidevineSupported) {
            callback.onError("widevine_not_supported");
            return;
        }

        if (drmInfoLocal) {
            if (sync) {
                checkDrmInfoLocalSync(this.videoLocation);
            } else {
                checkDrmInfoLocal(this.videoLocation);
            }
        } else {
            // Passes the parameter, which equals the field here; a refused submit or a file error
            // is reported inside checkDrmInfo, and other results arrive later.
            checkDrmInfo(videoLocation);
        }
    }

    /**
     * Defaults to the server request.
     */
    public WidevineHandler(Context context, String videoLocation, DrmListener callback) {
        this(context, videoLocation, false, callback);
    }

    /**
     * Defaults sync to false, so a local check runs on a pool thread and answers on the main
     * thread.
     */
    public WidevineHandler(Context context, String videoLocation, boolean drmInfoLocal, DrmListener callback) {
        this(context, videoLocation, drmInfoLocal, false, callback);
    }

    public static boolean isWidevine(Uri uri) {
        return isWidevine(uri.toString());
    }

    /**
     * Case-sensitive suffix test only: 'clip.WVM' and 'clip.wvm?x=1' both return false.
     */
    public static boolean isWidevine(String filePath) {
        return filePath.endsWith(".wvm");
    }

    public void removeAllRights() {
        drmClient.removeAllRights();
    }

    public void removeRights(String videoLocation) {
        drmClient.removeRights(videoLocation);
    }

    public void removeRights(Uri videoLocation) {
        drmClient.removeRights(videoLocation);
    }

    /**
     * assetUri goes in as the asset URI. The return value is only the submit result; the
     * outcome of processing arrives later through onEvent or onError.
     */
    public int checkRights(String deviceId, String portal, String appId, String drmServer, String assetUri) {
        // Unlike checkDrmInfo, the server, portal and device values come from the caller, and no
        // file is opened and no descriptor is attached.
        DrmInfoRequest request = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, WIDEVINE_MIME_TYPE);
        request.put("WVDRMServerKey", drmServer);
        request.put("WVAssetURIKey", assetUri);
        request.put("WVDeviceIDKey", deviceId);
        request.put("WVPortalKey", portal);

        // JSONObject.put only throws for a null key or a non-finite number, and neither is
        // possible with these literals, so the catch only logs.
        JSONObject userData = new JSONObject();
        try {
            userData.put("WVCustomUserToken", "WVCustomUserToken");
            userData.put("WVCustomProductId", "");
        } catch (JSONException e) {
            Log.wtf(TAG, "Failed to put custom parameters.", e);
        }

        request.put("WVCAUserDataKey", userData.toString());

        // Fills videoLocation only when it is empty, so a handler built with a location keeps
        // checking that asset in onEvent rather than assetUri.
        if (videoLocation == null) {
            videoLocation = assetUri;
        }
        return drmClient.acquireRights(request);
    }

    private void initDrm(Context context) {
        // Listeners are set before any request, which the constructors may send right after
        // initDrm returns.
        drmClient = new DrmManagerClient(context);
        drmClient.setOnInfoListener(this);
        drmClient.setOnEventListener(this);
        drmClient.setOnErrorListener(this);

        String[] plugins = drmClient.getAvailableDrmEngines();

        Log.d(TAG, "Available plugins:");
        for (String plugin : plugins) {
            logd(TAG, plugin);

            // Substring match on each engine description; one match sets the flag, and the loop
            // carries on only to log the rest.
            if (plugin.contains("Widevine DRM"))
                isWidevineSupported = true;
        }
    }

    /**
     * Sends a rights request for a local file using the fixed server, portal and user-data
     * constants. A submit result other than ERROR_NONE is reported at once; an accepted request is
     * answered later in onEvent or onError.
     */
    private void checkDrmInfo(String videoLocation) {
        DrmInfoRequest request = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, WIDEVINE_MIME_TYPE);
        request.put("WVAssetURIKey", videoLocation);
        request.put("WVDRMServerKey", WIDEVINE_SERVER);
        request.put("WVPortalKey", WIDEVINE_PORTAL);
        request.put("WVCAUserDataKey", WIDEVINE_USER_DATA);

        try {
            // A missing path throws FileNotFoundException, which is an IOException, so the catch
            // reports it and no request is sent. The stream is opened only to attach the string
            // form of its descriptor.
            FileInputStream inputStream = new FileInputStream(videoLocation);

            FileDescriptor fd = inputStream.getFD();
            if (fd.valid()) {
                request.put("FileDescriptorKey", fd.toString());
            }
            if (drmClient.acquireRights(request) != DrmManagerClient.ERROR_NONE) {
                callback.onError("Acquire rights failed.");
            }
            inputStream.close();
        } catch (IOException e) {
            final String errorMsg = "Unable to acquire rights for ‘" + videoLocation + "’: File I/O error";
            loge(TAG, errorMsg);
            callback.onError(errorMsg);
        }
    }

    private void checkDrmInfoLocal(String videoLocation) {
        // Runs the blocking status and constraint queries on the shared AsyncTask pool, then posts
        // the result to the main looper, so the listener is called on the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // videoLocation here is the method parameter captured by the inner class, which
                // shadows the field.
                final int res = drmClient.checkRightsStatus(videoLocation);
                final int lease = getLease(videoLocation);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        checkStatusAndExecuteCallback(res, lease);
                    }
                });
            }
        });
    }


    /**
     * Returns license_available_time from the constraints for action 0 (DrmStore.Action.DEFAULT),
     * in whatever unit the engine stores. It returns 0 when the key is absent or any step throws,
     * including a null constraint set at the first containsKey. Start and expiry times are read
     * but do not change the result.
     */
    private int getLease(String videoLocation) {
        int lease = 0;
        try {
            ContentValues singleConstraint = drmClient.getConstraints(videoLocation, 0);

            int starttime = 0;
            if (singleConstraint.containsKey("license_start_time")) {
                starttime = singleConstraint.getAsInteger("license_start_time");
            }

            if (singleConstraint.containsKey("license_available_time")) {
                lease = singleConstraint.getAsInteger("license_available_time");
            }

            int expiryTime = 0;
            if (singleConstraint.containsKey("license_expiry_time")) {
                expiryTime = singleConstraint.getAsInteger("license_expiry_time");
            }

            if (singleConstraint != null) {
                loge(TAG, "Constraints: " + singleConstraint.toString());
            } else {
                loge(TAG, "No Constraints");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lease;
    }

    /**
     * Runs the same queries as checkDrmInfoLocal but on the caller's thread, so when called from
     * the constructor the listener runs before the constructor returns.
     */
    private void checkDrmInfoLocalSync(String videoLocation) {
        final int res = drmClient.checkRightsStatus(videoLocation);
        final int lease = getLease(videoLocation);

        checkStatusAndExecuteCallback(res, lease);
    }

    private void checkStatusAndExecuteCallback(int res, int lease) {
        // Only RIGHTS_VALID reports success, along with the lease; invalid, expired and not
        // acquired each send their own message, and any other status leads to no callback at all.
        switch (res) {
            case DrmStore.RightsStatus.RIGHTS_VALID:
                loge(TAG, "Rights is valid");
                callback.onRightsAcquired(lease);
                break;
            case DrmStore.RightsStatus.RIGHTS_INVALID:
                loge(TAG, "Rights is not valid");
                callback.onError("Rights is not valid");
                break;
            case DrmStore.RightsStatus.RIGHTS_EXPIRED:
                loge(TAG, "Rights is expired");
                callback.onError("Rights is expired");
                break;
            case DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED:
                loge(TAG, "Rights is not acquired");
                callback.onError("Rights is not acquired");
                break;
        }
    }

    /**
     * Turns the error type into a short message for the listener. A TYPE_PROCESS_DRM_INFO_FAILED
     * whose WVLastErrorKey constraint reads 'ok' is only logged and not forwarded. Otherwise any
     * last-error text is appended, e.g. 'Process DRM info failed. text.'
     */
    @Override
    public void onError(DrmManagerClient drmManagerClient, DrmErrorEvent drmErrorEvent) {
        String info;
        switch (drmErrorEvent.getType()) {
            case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                info = "Rights not installed.";
                break;
            case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
                info = "Rights renewal not allowed.";
                break;
            case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                info = "Not supported.";
                break;
            case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
                info = "Out of memory.";
                break;
            case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                info = "No internet connection.";
                break;
            case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                info = "Process DRM info failed.";
                String err = null;
                try {
                    // Reads the constraints of the videoLocation field. Any exception here happens
                    // before err is assigned, so err stays null and the plain message is sent.
                    ContentValues singleConstraint = drmClient.getConstraints(videoLocation, 0);
                    loge(TAG, "Constraints: " + singleConstraint.toString());
                    if (singleConstraint.containsKey("WVLastErrorKey")) {
                        err = (String) singleConstraint.get("WVLastErrorKey");

                        if (err != null && err.equals("ok")) {
                            loge(TAG, "Error: " + info + ", " + drmErrorEvent.getMessage());
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (err != null) {
                    info += " " + err + ".";
                }
                break;
            case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
                info = "Remove rights failed.";
                break;
            case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                info = "DRM info processed.";
                break;
            case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
                info = "Acquire DRM info failed.";
                break;
            default:
                info = "Unknown.";
        }

        loge(TAG, "Error: " + info + ", " + drmErrorEvent.getMessage());
        callback.onError(info);
    }

    @Override
    public void onInfo(DrmManagerClient drmManagerClient, DrmInfoEvent drmInfoEvent) {
        logd(TAG, "Info");
    }

    /**
     * Reacts only to TYPE_DRM_INFO_PROCESSED. For a rights acquisition, the stored status of
     * videoLocation decides the outcome. Valid rights are saved from the processed data and
     * reported with their lease, invalid or expired rights are removed and reported, and any other
     * status is reported as an error. Registration results are only logged, and other event and
     * info types are ignored.
     */
    @Override
    public void onEvent(DrmManagerClient drmManagerClient, DrmEvent drmEvent) {
        logd(TAG, "Event");
        if (drmEvent.getType() == DrmEvent.TYPE_DRM_INFO_PROCESSED) {
            logd(TAG, "processDrmInfo() completed");
            DrmInfoStatus status = (DrmInfoStatus) drmEvent.getAttribute(DrmEvent.DRM_INFO_STATUS_OBJECT);
            switch (status.infoType) {
                case DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO:
                    int rightsStatus = drmClient.checkRightsStatus(videoLocation);
                    // 'Unknown' stays as the message for a failed save and for unlisted statuses.
                    String err = "Unknown";
                    switch (rightsStatus) {
                        case DrmStore.RightsStatus.RIGHTS_VALID:
                            loge(TAG, "Rights valid");
                            DrmRights drmRights = new DrmRights(status.data, status.mimeType);
                            try {
                                drmClient.saveRights(drmRights, null, null);
                                logd(TAG, "Rights saved");
                                callback.onRightsAcquired(getLease(videoLocation));
                            } catch (IOException e) {
                                loge(TAG, "Save Rights failed");
                                e.printStackTrace();
                                callback.onError(err);
                            }
                            break;
                        case DrmStore.RightsStatus.RIGHTS_INVALID:
                            err = "Rights invalid";
                            loge(TAG, "Rights invalid");
                            // Invalid or expired rights are removed before the listener hears the
                            // error; the not-acquired case has nothing to remove.
                            drmClient.removeRights(videoLocation);
                            callback.onError(err);
                            break;
                        case DrmStore.RightsStatus.RIGHTS_EXPIRED:
                            err = "Rights expired";
                            loge(TAG, "Rights expired");
                            drmClient.removeRights(videoLocation);
                            callback.onError(err);
                            break;
                        case DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED:
                            err = "Rights not acquired";
                            loge(TAG, "Rights not acquired");
                            callback.onError(err);
                            break;
                        default:
                            callback.onError(err);
                            break;
                    }
                    break;
                case DrmInfoRequest.TYPE_REGISTRATION_INFO:
                    logd(TAG, "Registration completed");
                    break;
                case DrmInfoRequest.TYPE_UNREGISTRATION_INFO:
                    logd(TAG, "Deregistration completed");
                    break;
            }
        }
    }

    private void loge(String tag, String message) {
        Log.e(tag, message);
    }


    private void logd(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Needs no handler: it makes a short-lived client, clears every stored right and releases the
     * client at once.
     */
    public static void revokeAllRights(Context context) {
        DrmManagerClient drmManagerClient = new DrmManagerClient(context);
        drmManagerClient.removeAllRights();
        drmManagerClient.release();
    }

    public boolean isWidevineSupported() {
        return isWidevineSupported;
    }

    /**
     * Receives every result: onRightsAcquired gets the value from getLease, and onError gets a
     * readable message. The asynchronous local check calls back on the main thread and the
     * synchronous one on the caller's thread. Server results arrive on whatever thread the client
     * uses for its listeners.
     */
    public interface DrmListener {
        void onRightsAcquired(int leaseDurationInS);

        void onError(String message);
    }
}
