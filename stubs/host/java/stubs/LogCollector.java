/*
 * Stand-in for the log collector that InShow transmits to (setDestinationErrorApi /
 * setDestinationInfoApi): takes the plain-text POST bodies under /collector/..., answers 200 and
 * keeps each body under its path for the tests to read.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LogCollector implements HttpHandler {

    private static final Map<String, List<String>> received = new HashMap<>();

    /** The bodies received so far under this path (e.g. "/collector/error"), oldest first. */
    public static synchronized List<String> received(String path) {
        List<String> bodies = received.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<>(bodies);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServers.reply(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String body = new String(StubServers.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (LogCollector.class) {
            received.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new ArrayList<>()).add(body);
        }
        StubServers.reply(exchange, 200, "text/plain", new byte[0]);
    }
}
