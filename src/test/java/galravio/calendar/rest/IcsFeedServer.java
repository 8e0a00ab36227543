package galravio.calendar.rest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The iCal feeds the import fetches in tests: one JDK HTTP server on 127.0.0.1:80 (the fetcher takes
 * only ports 80 and 443) answering each path as a test set it, with files of src/test/resources/ical.
 */
final class IcsFeedServer {
    static final String BASE = "http://127.0.0.1";

    private record Reply(int status, String contentType, byte[] body, String location) {
    }

    private static final Map<String, Reply> REPLIES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private IcsFeedServer() {
    }

    private static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            throw new IllegalStateException("127.0.0.1:80 is taken (another run?); the iCal feed of the tests needs it", e);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            HITS.computeIfAbsent(path, it -> new AtomicInteger()).incrementAndGet();
            Reply reply = REPLIES.getOrDefault(path, new Reply(404, "text/plain", new byte[0], null));
            if (reply.location() != null) {
                exchange.getResponseHeaders().add("Location", reply.location());
            }
            exchange.getResponseHeaders().add("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
            exchange.close();
        });
        server.start();
    }

    /** The file's text, e.g. "team.ics". */
    static String file(String name) throws IOException {
        try (InputStream in = IcsFeedServer.class.getResourceAsStream("/ical/" + name)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Answers the path with the text and content type; gives the path's URL. */
    static String serve(String path, String contentType, String text) throws IOException {
        start();
        REPLIES.put(path, new Reply(200, contentType, text.getBytes(java.nio.charset.StandardCharsets.UTF_8), null));
        return BASE + path;
    }

    /** Answers the path with the status and a Location header; gives the path's URL. */
    static String redirect(String path, int status, String location) throws IOException {
        start();
        REPLIES.put(path, new Reply(status, "text/plain", new byte[0], location));
        return BASE + path;
    }

    static int hits(String path) {
        return HITS.getOrDefault(path, new AtomicInteger()).get();
    }
}
