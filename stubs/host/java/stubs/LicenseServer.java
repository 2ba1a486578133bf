/*
 * Stand-in for the modular (Widevine) licence server the player's MWVMediaDrmCallback talks to
 * (see StubServers): it answers with values computed from each request, which the stand-in CDM
 * (com.google.android.exoplayer2.drm.FrameworkMediaDrm in stubs/java) checks with the secret both
 * share.
 *   GET  /license                          version check: [{"Ver":4}]
 *   POST /license/init?clientid=..&ver=..  security-init token: HMAC(secret, "init|" + clientid)
 *   POST /license/provision?..&signedRequest=N   provisioning: HMAC(secret, "provision|" + N)
 *   POST /license[?..&it=token]  body "type=..&kid=<hex>[,<hex>]&nonce=N": answers
 *        "nonce=N&keys=<kid>:<key>,..&sig=<HMAC(secret, "license|" + N + "|" + keys)>" where
 *        key = HMAC(secret, "key|" + kid) cut to 16 bytes; a token that was not issued is refused.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class LicenseServer implements HttpHandler {
    /** The same secret as the stand-in CDM's. */
    private static final String SECRET = "inplay-standin-widevine";
    private static final Pattern HEX = Pattern.compile("[0-9a-f]+");

    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = fields(exchange.getRequestURI().getRawQuery(), "&");
        byte[] body = StubServers.readAll(exchange.getRequestBody());

        if ("/license".equals(path) && "GET".equals(method)) {
            text(exchange, 200, "[{\"Ver\":4}]");
        } else if ("/license/init".equals(path) && "POST".equals(method)) {
            String clientId = query.get("clientid");
            if (clientId == null || clientId.isEmpty()) {
                text(exchange, 400, "clientid missing");
                return;
            }
            String token = sign("init|" + clientId);
            issuedTokens.add(token);
            text(exchange, 200, token);
        } else if ("/license/provision".equals(path) && "POST".equals(method)) {
            String request = query.get("signedRequest");
            if (request == null || !HEX.matcher(request).matches()) {
                text(exchange, 400, "signedRequest missing");
                return;
            }
            text(exchange, 200, sign("provision|" + request));
        } else if ("/license".equals(path) && "POST".equals(method)) {
            String token = query.get("it");
            if (token != null && !issuedTokens.contains(token.trim())) {
                text(exchange, 403, "unknown security token");
                return;
            }
            Map<String, String> request = fields(new String(body, StandardCharsets.US_ASCII).trim(), "&");
            String nonce = request.get("nonce");
            String kids = request.get("kid");
            if (nonce == null || !HEX.matcher(nonce).matches() || kids == null || kids.isEmpty()) {
                text(exchange, 400, "not a key request");
                return;
            }
            StringBuilder keys = new StringBuilder();
            for (String kid : kids.split(",")) {
                if (!HEX.matcher(kid).matches()) {
                    text(exchange, 400, "bad key id");
                    return;
                }
                if (keys.length() > 0) keys.append(',');
                keys.append(kid).append(':').append(sign("key|" + kid).substring(0, 32));
            }
            text(exchange, 200, "nonce=" + nonce + "&keys=" + keys + "&sig=" + sign("license|" + nonce + "|" + keys));
        } else {
            text(exchange, 404, "Not found: " + path);
        }
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        StubServers.reply(exchange, status, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> fields(String text, String separator) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (text == null) return fields;
        for (String field : text.split(separator)) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String sign(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
