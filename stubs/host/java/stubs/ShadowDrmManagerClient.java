/*
 * Stand-in for the device's Widevine-classic DRM plug-in behind android.drm.DrmManagerClient, which
 * Robolectric lacks (no native DRM framework): a Robolectric shadow, active through
 * src/test/resources/robolectric.properties. Its one engine is "Widevine DRM" (mime video/wvm).
 * acquireRights posts the request's asset (WVAssetURIKey), portal, device and user data to the DRM
 * server the request names (WVDRMServerKey) and answers as the framework does, on a thread of the
 * client's own: the plug-in's info TYPE_RIGHTS_INSTALLED, or its error TYPE_ACQUIRE_DRM_INFO_FAILED
 * (server: unknown content) / TYPE_RIGHTS_NOT_INSTALLED (other refusals), then the event
 * TYPE_DRM_INFO_PROCESSED; when the server can't be asked, the error TYPE_PROCESS_DRM_INFO_FAILED.
 * Installed rights are kept in memory for the JVM's life (as a device keeps them across app runs),
 * keyed by the asset URI without its scheme, for checkRightsStatus, getConstraints, saveRights and
 * removal.
 */
package stubs;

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
import android.drm.ProcessedData;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {
    private static final String MIME_TYPE = "video/wvm";

    /** The plug-in's rights and last error per asset; shared by all clients, as on a device. */
    private static final Map<String, Rights> rights = new HashMap<>();
    private static final Map<String, String> lastErrors = new HashMap<>();
    private static int nextUniqueId = 1;

    @RealObject
    private DrmManagerClient realClient;
    private int uniqueId;
    private volatile DrmManagerClient.OnInfoListener infoListener;
    private volatile DrmManagerClient.OnEventListener eventListener;
    private volatile DrmManagerClient.OnErrorListener errorListener;

    private static final class Rights {
        final byte[] license;
        final long start;
        final long duration;

        Rights(byte[] license, long start, long duration) {
            this.license = license;
            this.start = start;
            this.duration = duration;
        }

        long remaining() {
            return Math.max(0, start + duration - System.currentTimeMillis() / 1000);
        }
    }

    @Implementation
    protected void __constructor__(Context context) {
        synchronized (rights) {
            uniqueId = nextUniqueId++;
        }
    }

    @Implementation
    protected void setOnInfoListener(DrmManagerClient.OnInfoListener listener) {
        infoListener = listener;
    }

    @Implementation
    protected void setOnEventListener(DrmManagerClient.OnEventListener listener) {
        eventListener = listener;
    }

    @Implementation
    protected void setOnErrorListener(DrmManagerClient.OnErrorListener listener) {
        errorListener = listener;
    }

    /** release() comes here too; the client sends nothing more. */
    @Implementation
    protected void close() {
        infoListener = null;
        eventListener = null;
        errorListener = null;
    }

    /**
     * This list is fixed. DrmManagerClient asks the native DRM framework for the engines installed
     * on the device.
     */
    @Implementation
    protected String[] getAvailableDrmEngines() {
        return new String[] {"Widevine DRM plug-in"};
    }

    /**
     * ERROR_NONE once the request is taken (the outcome comes through the listeners), ERROR_UNKNOWN
     * for a mime type no plug-in handles.
     */
    @Implementation
    protected int acquireRights(DrmInfoRequest request) {
        // A null request fails here with a NullPointerException, and a request missing required
        // fields is still taken. DrmManagerClient instead throws IllegalArgumentException for a
        // null or invalid request before anything is sent.
        if (!MIME_TYPE.equals(request.getMimeType())) {
            return DrmManagerClient.ERROR_UNKNOWN;
        }
        final String server = (String) request.get("WVDRMServerKey");
        final String asset = (String) request.get("WVAssetURIKey");
        final String form = "asset=" + encode(asset) + "&portal=" + encode(request.get("WVPortalKey"))
                + "&device=" + encode(request.get("WVDeviceIDKey")) + "&userdata=" + encode(request.get("WVCAUserDataKey"));
        final int infoType = request.getInfoType();
        final HandlerThread thread = new HandlerThread("DrmManagerClient.EventHandler");
        thread.start();
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                processRightsRequest(server, asset, form, infoType);
                thread.quitSafely();
            }
        });
        return DrmManagerClient.ERROR_NONE;
    }

    private void processRightsRequest(String server, String asset, String form, int infoType) {
        String key = key(asset);
        int code;
        byte[] body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? new byte[0] : StubServers.readAll(in);
            connection.disconnect();
        } catch (IOException e) {
            synchronized (rights) {
                lastErrors.put(key, e.toString());
            }
            HashMap<String, Object> attributes = new HashMap<>();
            attributes.put(DrmEvent.DRM_INFO_STATUS_OBJECT, new DrmInfoStatus(DrmInfoStatus.STATUS_ERROR, infoType, null, MIME_TYPE));
            sendError(DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED, e.toString(), attributes);
            return;
        }
        ProcessedData data = null;
        if (code == 200) {
            Properties answer = new Properties();
            try {
                answer.load(new ByteArrayInputStream(body));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            byte[] license = answer.getProperty("license").getBytes(StandardCharsets.UTF_8);
            synchronized (rights) {
                rights.put(key, new Rights(license, Long.parseLong(answer.getProperty("start")),
                        Long.parseLong(answer.getProperty("duration"))));
                lastErrors.put(key, "ok");
            }
            data = ReflectionHelpers.callConstructor(ProcessedData.class,
                    ClassParameter.from(byte[].class, license), ClassParameter.from(String.class, null),
                    ClassParameter.from(String.class, null));
            DrmManagerClient.OnInfoListener listener = infoListener;
            if (listener != null) {
                listener.onInfo(realClient, new DrmInfoEvent(uniqueId, DrmInfoEvent.TYPE_RIGHTS_INSTALLED, asset));
            }
        } else {
            String message = new String(body, StandardCharsets.UTF_8);
            synchronized (rights) {
                lastErrors.put(key, message);
            }
            sendError(code == 404 ? DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED : DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED,
                    message, null);
        }
        // The request was processed, whatever the server answered; the rights status tells the outcome
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put(DrmEvent.DRM_INFO_STATUS_OBJECT, new DrmInfoStatus(DrmInfoStatus.STATUS_OK, infoType, data, MIME_TYPE));
        DrmManagerClient.OnEventListener listener = eventListener;
        if (listener != null) {
            listener.onEvent(realClient, new DrmEvent(uniqueId, DrmEvent.TYPE_DRM_INFO_PROCESSED, null, attributes) { });
        }
    }

    private void sendError(int type, String message, HashMap<String, Object> attributes) {
        DrmManagerClient.OnErrorListener listener = errorListener;
        if (listener != null) {
            listener.onError(realClient, new DrmErrorEvent(uniqueId, type, message, attributes));
        }
    }

    /**
     * The action argument is ignored, and a null or empty path is looked up like any other.
     * DrmManagerClient throws IllegalArgumentException for a null or empty path or an invalid
     * action.
     */
    @Implementation
    protected int checkRightsStatus(String path, int action) {
        synchronized (rights) {
            Rights held = rights.get(key(path));
            if (held == null) {
                return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
            }
            return held.remaining() > 0 ? DrmStore.RightsStatus.RIGHTS_VALID : DrmStore.RightsStatus.RIGHTS_EXPIRED;
        }
    }

    /**
     * license_start_time, license_expiry_time (epoch seconds) and license_available_time (seconds
     * left) for held rights; WVLastErrorKey ("ok" or the failure) once the asset was requested.
     */
    @Implementation
    protected ContentValues getConstraints(String path, int action) {
        // As in checkRightsStatus, the action is ignored and the path goes unchecked, whereas
        // DrmManagerClient throws IllegalArgumentException for a null or empty path or an invalid
        // action.
        ContentValues values = new ContentValues();
        synchronized (rights) {
            Rights held = rights.get(key(path));
            if (held != null) {
                values.put("license_start_time", (int) held.start);
                values.put("license_expiry_time", (int) (held.start + held.duration));
                values.put("license_available_time", (int) held.remaining());
            }
            String error = lastErrors.get(key(path));
            if (error != null) {
                values.put("WVLastErrorKey", error);
            }
        }
        return values;
    }

    /**
     * Writes the rights to rightsPath when one is given; ERROR_NONE if they are rights this plug-in
     * installed.
     */
    @Implementation
    protected int saveRights(DrmRights drmRights, String rightsPath, String contentPath) throws IOException {
        // Nothing checks drmRights here, so null rights fail with a NullPointerException.
        // DrmManagerClient throws IllegalArgumentException for null or invalid rights before it
        // writes any file.
        if (rightsPath != null && !rightsPath.isEmpty()) {
            Files.write(Paths.get(rightsPath), drmRights.getData());
        }
        synchronized (rights) {
            for (Rights held : rights.values()) {
                if (Arrays.equals(held.license, drmRights.getData())) {
                    return DrmManagerClient.ERROR_NONE;
                }
            }
        }
        return DrmManagerClient.ERROR_UNKNOWN;
    }

    /**
     * A null or empty path is looked up like any other, while DrmManagerClient throws
     * IllegalArgumentException for it.
     */
    @Implementation
    protected int removeRights(String path) {
        synchronized (rights) {
            return rights.remove(key(path)) != null ? DrmManagerClient.ERROR_NONE : DrmManagerClient.ERROR_UNKNOWN;
        }
    }

    @Implementation
    protected int removeAllRights() {
        synchronized (rights) {
            rights.clear();
        }
        return DrmManagerClient.ERROR_NONE;
    }

    /** The same asset as widevine://, http:// or https:// URI gives the same key. */
    private static String key(String asset) {
        return asset == null ? "" : asset.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
    }

    private static String encode(Object value) {
        try {
            return value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
