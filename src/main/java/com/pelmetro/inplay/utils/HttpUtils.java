/*
 * Blocking HttpURLConnection helpers. executePost sends an optional body and headers, then returns
 * either the raw response bytes or a base64 "license" field decoded from a JSON reply. executeGet
 * reads the numeric "Ver" field of the first element of a JSON array. executeSecurityInit posts
 * and returns the body as text. Each call opens its own connection and disconnects it in finally;
 * executePost and executeGet swallow failures and return null or -1, while executeSecurityInit
 * lets IOException propagate.
 */
package com.pelmetro.inplay.utils;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {
    public static final String LOG_TAG = "HttpUtils";

    public static byte [] executePost(String url, byte [] data, Map<String, String> headers, int timeout, boolean decodeResponseBase64) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Output is enabled only when there is a body; a null data argument sends a POST with
            // no body.
            conn.setDoOutput(data != null);
            conn.setDoInput(true);
            // A zero or negative timeout leaves the connection's default timeouts in place.
            if (timeout > 0) {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (data != null) {
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(data);
                // Closing the stream completes the request body before the response is read.
                os.close();
            }

            // getInputStream throws for error statuses such as 404 or 500; that lands in the catch
            // below and the method returns null.
            InputStream is = new BufferedInputStream(conn.getInputStream());
            if (decodeResponseBase64) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
                StringBuilder sb = new StringBuilder();
                 
                String line;  
                // readLine strips line terminators, so a newline is appended to keep lines
                // separate in the text handed to the JSON parser.
                while ((line = reader.readLine()) != null) {  
                     sb.append(line).append("\n");  
                }
                JSONObject jsonResult = new JSONObject(sb.toString());
                // The reply must be a JSON object with a string "license"; a missing key throws
                // JSONException, which is caught and yields null.
                String licenseStrBase64 = jsonResult.getString("license");
                final byte[] decodedLicense = Base64.decode(licenseStrBase64, Base64.DEFAULT);
                return decodedLicense;
            } else {
                return convertInputStreamToByteArray(is);
            }
        } catch (Exception e) {
            // Logged only when debug logging is enabled for LOG_TAG; the caller sees only the null
            // result.
            if (isDebugOn()) Log.e(LOG_TAG, "Error executePost: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    public static double executeGet(String url) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // A status other than 200 skips parsing and falls through to -1.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final String result = convertInputStreamToString(new BufferedInputStream(conn.getInputStream()));
                JSONArray arr = new JSONArray(result);
                // For a body of [{"Ver": 2.5}] this returns 2.5; an empty array, a non-array body
                // or a missing Ver throws and yields -1.
                JSONObject obj = arr.getJSONObject(0);
                double version = obj.getDouble("Ver");
                return version;
            }
        } catch (Exception e) {
            // Any failure is reported as -1
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return -1;
    }

    /**
     * No timeouts are set here, and failures propagate to the caller as IOException instead of
     * being converted to a sentinel value.
     */
    public static String executeSecurityInit(String url, byte [] data, Map<String, String> headers) throws IOException{
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(data != null);
            conn.setDoInput(true);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (data != null) {
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(data);
                os.close();
            }
            InputStream is = new BufferedInputStream(conn.getInputStream());
            return convertInputStreamToString(is);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Decodes with the platform default charset and ends every line with '\n', so an empty body
     * gives an empty string.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder result = new StringBuilder();
        while((line = bufferedReader.readLine()) != null) {
            result.append(line).append('\n');
        }
        return result.toString();
    }

    /**
     * Copies in 4096-byte chunks until read reports end of stream with -1.
     */
    private static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static final CookieManager defaultCookieManager;

    static {
        defaultCookieManager = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches the server that sent
        // them.
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public static void setDefaultCookieManager() {
        // Set default CookieManager
        final CookieHandler cookieHandler = CookieHandler.getDefault();
        // Identity check avoids reinstalling the same manager; any other default handler is
        // replaced.
        if (cookieHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }
    }

    private static boolean isDebugOn() {
        // True only once the tag's log level has been set to DEBUG or lower, for example through a
        // system property.
        return android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG);
    }
}
