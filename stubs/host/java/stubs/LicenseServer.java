/*
 * Stand-in server part (see StubServers): not written yet, answers 501.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class LicenseServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StubServers.reply(exchange, 501, "text/plain", new byte[0]);
    }
}
