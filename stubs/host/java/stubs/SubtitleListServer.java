/*
 * Stand-in server part (see StubServers) for the classic content's subtitle list
 * (<SERVER>/content/classic/subtitles.json): serves the file under server/ with each "uri" that is
 * relative made absolute against the address the request came to, as the player fetches the SRT
 * files by the URIs as listed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SubtitleListServer implements HttpHandler {
    private static final Pattern URI_ENTRY = Pattern.compile("(\"uri\"\\s*:\\s*\")([^\"]*)(\")");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream in = StubServers.class.getResourceAsStream("/server" + path);
        if (in == null) {
            StubServers.reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String list;
        try (InputStream stream = in) {
            list = new String(StubServers.readAll(stream), StandardCharsets.UTF_8);
        }
        URI base = URI.create("http://" + exchange.getRequestHeaders().getFirst("Host") + path);
        Matcher m = URI_ENTRY.matcher(list);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + base.resolve(m.group(2)) + m.group(3)));
        }
        m.appendTail(out);
        StubServers.reply(exchange, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
