/*
 * Stand-in for the sample's servers (content, licence, classic DRM, ads, communicator, log
 * collector): one HTTP server on this machine, at the address of the app's one setting
 * (Constants.SERVER, system property "inplay.server"). Files under server/ on the class path
 * (stubs/host/resources/server) are served as they are; the other parts are handlers of their own.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvovio.inplaysample.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;

public final class StubServers {

    private static HttpServer server;

    private StubServers() {}

    /** Starts the servers once per JVM; returns their base address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            URI base = URI.create(Constants.SERVER);
            server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 50);
            server.createContext("/", new FileHandler());
            server.createContext("/license", new LicenseServer());
            server.createContext("/cwvdrm", new ClassicDrmServer());
            server.createContext("/content/classic/subtitles.json", new SubtitleListServer());
            server.createContext("/collector", new LogCollector());
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return Constants.SERVER;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Stand-in servers at " + start());
        Thread.currentThread().join();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The files of server/ on the class path; 404 for the others. */
    static final class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            InputStream in = path.contains("..") || path.endsWith("/") ? null
                    : StubServers.class.getResourceAsStream("/server" + path);
            if (in == null) {
                reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
                return;
            }
            byte[] body;
            try (InputStream stream = in) {
                body = readAll(stream);
            }
            reply(exchange, 200, contentType(path), "HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : body);
        }

        private static String contentType(String path) {
            String ext = path.substring(path.lastIndexOf('.') + 1);
            switch (ext) {
                case "mpd": return "application/dash+xml";
                case "m3u8": return "application/vnd.apple.mpegurl";
                case "xml": return "application/xml";
                case "json": return "application/json";
                case "html": return "text/html";
                case "vtt": return "text/vtt";
                case "srt": case "txt": return "text/plain";
                case "png": return "image/png";
                case "mp4": case "m4s": return "video/mp4";
                default: return "application/octet-stream";
            }
        }
    }
}
