/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.drm;

import android.media.DeniedByServerException;
import android.media.NotProvisionedException;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Here it also stands in for the device's Widevine CDM, which Robolectric lacks: a plain
 * in-process CDM. Its state (provisioned or not, offline keys by key set id) lives in static
 * fields for the process. It builds text requests that the licence-server stand-in checks and
 * answers with values computed from them, and checks the answers the same way: a content key is
 * HMAC-SHA256(SECRET, "key|" + key id) cut to 16 bytes, every answer is signed with SECRET, so a
 * wrong server or a tampered answer is rejected.
 *
 * Provision request: data = a nonce, default URL = {@code <inplay.server>/license/provision?device=standin}
 * (the caller appends {@code &signedRequest=<data>}); answer = hex HMAC(SECRET, "provision|" + nonce).
 * Key request: data = "type=streaming|offline&kid=<hex>[,<hex>]&nonce=<hex>", no default URL;
 * answer = "nonce=..&keys=<kid>:<key>,..&sig=<hex HMAC(SECRET, "license|" + nonce + "|" + keys)>".
 */
public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {
    /** Shared with the licence-server stand-in (stubs.LicenseServer). */
    static final String SECRET = "inplay-standin-widevine";
    public static final int KEY_TYPE_STREAMING = 1;
    public static final int KEY_TYPE_OFFLINE = 2;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile boolean provisioned;
    private static final Map<String, String> offlineKeys = new HashMap<>();

    private final Map<String, String> sessionNonces = new HashMap<>();
    private final Map<String, String> sessionKeys = new HashMap<>();
    private final Map<String, Integer> sessionKeyTypes = new HashMap<>();
    private String provisionNonce;

    private FrameworkMediaDrm() {}

    /**
     * Accepts only Widevine; ExoPlayer's version opens android.media.MediaDrm for any scheme the
     * device supports.
     */
    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (!C.WIDEVINE_UUID.equals(uuid)) {
            throw new UnsupportedDrmException("Unsupported DRM scheme " + uuid);
        }
        return new FrameworkMediaDrm();
    }

    /** Puts the stand-in CDM back to its first state: unprovisioned, no offline keys. */
    public static void resetProvisioning() {
        provisioned = false;
        synchronized (offlineKeys) {
            offlineKeys.clear();
        }
    }

    @Override
    public synchronized byte[] openSession() throws NotProvisionedException {
        if (!provisioned) {
            throw new NotProvisionedException("Device is not provisioned");
        }
        return hex(random(8)).getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public synchronized void closeSession(byte[] sessionId) {
        String session = new String(sessionId, StandardCharsets.US_ASCII);
        sessionNonces.remove(session);
        sessionKeys.remove(session);
        sessionKeyTypes.remove(session);
    }

    @Override
    public synchronized ProvisionRequest getProvisionRequest() {
        provisionNonce = hex(random(16));
        String server = System.getProperty("inplay.server", "http://127.0.0.1:18089");
        return new ProvisionRequest(provisionNonce.getBytes(StandardCharsets.US_ASCII), server + "/license/provision?device=standin");
    }

    @Override
    public synchronized void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        String answer = response == null ? "" : new String(response, StandardCharsets.US_ASCII).trim();
        if (provisionNonce == null || !answer.equals(sign("provision|" + provisionNonce))) {
            throw new DeniedByServerException("Failed to handle the provision response");
        }
        provisionNonce = null;
        provisioned = true;
    }

    /** The init data must be a Widevine PSSH box whose data names at least one key id. */
    @Override
    public synchronized KeyRequest getKeyRequest(byte[] sessionId, byte[] init, String mimeType, int keyType,
                                                 HashMap<String, String> optionalParameters) throws NotProvisionedException {
        if (!provisioned) {
            throw new NotProvisionedException("Device is not provisioned");
        }
        byte[] data = PsshAtomUtil.parseSchemeSpecificData(init, C.WIDEVINE_UUID);
        List<String> keyIds = data == null ? new ArrayList<String>() : widevineKeyIds(data);
        if (keyIds.isEmpty()) {
            throw new IllegalArgumentException("Invalid init data: no Widevine PSSH with a key id");
        }
        String nonce = hex(random(8));
        sessionNonces.put(new String(sessionId, StandardCharsets.US_ASCII), nonce);
        sessionKeyTypes.put(new String(sessionId, StandardCharsets.US_ASCII), keyType);
        String request = "type=" + (keyType == KEY_TYPE_OFFLINE ? "offline" : "streaming")
                + "&kid=" + String.join(",", keyIds) + "&nonce=" + nonce;
        return new KeyRequest(request.getBytes(StandardCharsets.US_ASCII), "");
    }

    /** Checks the answer; returns a key set id for offline keys, else an empty array. */
    @Override
    public synchronized byte[] provideKeyResponse(byte[] sessionId, byte[] response) throws DeniedByServerException {
        String session = new String(sessionId, StandardCharsets.US_ASCII);
        Integer keyType = sessionKeyTypes.get(session);
        Map<String, String> fields = parseFields(response == null ? "" : new String(response, StandardCharsets.US_ASCII).trim());
        String nonce = sessionNonces.get(session);
        String keys = fields.get("keys");
        if (nonce == null || !nonce.equals(fields.get("nonce")) || keys == null
                || !sign("license|" + nonce + "|" + keys).equals(fields.get("sig"))) {
            throw new DeniedByServerException("License key response rejected");
        }
        for (String pair : keys.split(",")) {
            String[] kidKey = pair.split(":");
            if (kidKey.length != 2 || !kidKey[1].equals(contentKey(kidKey[0]))) {
                throw new DeniedByServerException("License key response rejected: wrong key for " + pair);
            }
        }
        sessionKeys.put(session, keys);
        if (keyType == null || keyType != KEY_TYPE_OFFLINE) {
            return new byte[0];
        }
        byte[] keySetId = ("ks" + hex(random(8))).getBytes(StandardCharsets.US_ASCII);
        synchronized (offlineKeys) {
            offlineKeys.put(new String(keySetId, StandardCharsets.US_ASCII), keys);
        }
        return keySetId;
    }

    /** Loads stored offline keys into the session. */
    @Override
    public synchronized void restoreKeys(byte[] sessionId, byte[] keySetId) {
        String keys;
        synchronized (offlineKeys) {
            keys = offlineKeys.get(new String(keySetId, StandardCharsets.US_ASCII));
        }
        if (keys == null) {
            throw new IllegalStateException("No offline key stored for this key set id");
        }
        sessionKeys.put(new String(sessionId, StandardCharsets.US_ASCII), keys);
    }

    @Override
    public synchronized void release() {
        // Only forgets this instance's sessions, and the instance stays usable. ExoPlayer's
        // release frees the underlying MediaDrm, which cannot be used afterwards.
        sessionNonces.clear();
        sessionKeys.clear();
        sessionKeyTypes.clear();
    }

    static String contentKey(String keyIdHex) {
        return sign("key|" + keyIdHex).substring(0, 32);
    }

    static String sign(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key ids (field 2) of the Widevine PSSH data, a protocol-buffer message. */
    private static List<String> widevineKeyIds(byte[] data) {
        List<String> keyIds = new ArrayList<>();
        int[] position = {0};
        while (position[0] < data.length) {
            long tag = varint(data, position);
            int wireType = (int) (tag & 7);
            if (wireType == 0) {
                varint(data, position);
            } else if (wireType == 2) {
                int length = (int) varint(data, position);
                if (length < 0 || position[0] + length > data.length) return new ArrayList<>();
                if ((tag >>> 3) == 2 && length > 0) {
                    byte[] keyId = new byte[length];
                    System.arraycopy(data, position[0], keyId, 0, length);
                    keyIds.add(hex(keyId));
                }
                position[0] += length;
            } else {
                return new ArrayList<>();
            }
        }
        return keyIds;
    }

    private static long varint(byte[] data, int[] position) {
        long value = 0;
        for (int shift = 0; position[0] < data.length && shift < 64; shift += 7) {
            byte b = data[position[0]++];
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
        return -1;
    }

    private static Map<String, String> parseFields(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String field : text.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) fields.put(field.substring(0, equals), field.substring(equals + 1));
        }
        return fields;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02x", b & 0xff));
        return builder.toString();
    }
}
