/*
 * Stand-in for the user's own server, which receives synced locations and uploaded logs: a small HTTP
 * receiver on 127.0.0.1 (JDK's com.sun.net.httpserver) that answers each request with `status`
 * (200 unless a test sets it) and keeps each request body.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StubHttpServer implements AutoCloseable {
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    public volatile int status = 200;
    private final HttpServer server;

    public StubHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
