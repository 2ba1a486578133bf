/*
 * Stand-in for the Widevine-classic DRM server the app names as its DRM server key (<SERVER>/cwvdrm).
 * The device's DRM plug-in (stubs.ShadowDrmManagerClient) posts a rights request as a form: asset,
 * portal, device, userdata. Rights are granted only for content the content server holds (a file
 * under server/ on the class path, at the asset URI's path): "license" (bound to asset, portal and
 * device), "start" (epoch seconds) and "duration" (seconds), one "key=value" a line. Unknown
 * content answers 404, a request without an asset 400.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

final class ClassicDrmServer implements HttpHandler {
    static final int LICENSE_DURATION_S = 24 * 3600;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(StubServers.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String asset = form.get("asset");
        if (asset == null || asset.isEmpty()) {
            StubServers.reply(exchange, 400, "text/plain", "No asset in the request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path;
        try {
            path = URI.create(asset).getPath();
        } catch (IllegalArgumentException e) {
            path = null;
        }
        if (path == null || path.contains("..") || path.endsWith("/") || StubServers.class.getResource("/server" + path) == null) {
            StubServers.reply(exchange, 404, "text/plain", ("Unknown content: " + asset).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String license = sha256(path + "|" + form.get("portal") + "|" + form.get("device"));
        String body = "license=" + license + "\nstart=" + System.currentTimeMillis() / 1000 + "\nduration=" + LICENSE_DURATION_S + "\n";
        StubServers.reply(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
