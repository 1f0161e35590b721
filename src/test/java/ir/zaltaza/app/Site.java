/*
 * Runs a JDK HttpServer on a free loopback port and reroutes https URLs for app.example to it
 * through a process-wide URL stream handler factory. Tests call up to start it and reset routes
 * and recorded requests, serve to set a reply per path, down to make connections fail and drain to
 * wait for background work. Each request is recorded with method, path, Cookie header and body,
 * and a path with no route gets 404 with an empty JSON object.
 */
package ir.zaltaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The site, served in-process on 127.0.0.1. The app's https://app.example requests are sent here
 * at the JVM level, so its URLs stay as they are.
 */
final class Site {

    record Request(String method, String path, String cookie, String body) {}

    /** path -> {status, body} */
    static final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /**
     * Copy-on-write because the server thread appends while the test thread reads.
     */
    static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    /** Starts (once) and clears the routes and the recorded requests. */
    static synchronized void up() throws IOException {
        routes.clear();
        requests.clear();
        // Server and factory are set up once per JVM; URL.setURLStreamHandlerFactory throws an
        // Error if called a second time.
        if (server == null) {
            // Port 0 lets the system pick a free port, published below through the site.port
            // property.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(new Request(exchange.getRequestMethod(), path,
                        exchange.getRequestHeaders().getFirst("Cookie"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                // Paths with no route answer 404 with {}.
                Object[] route = routes.getOrDefault(path, new Object[]{404, "{}"});
                byte[] body = ((String) route[1]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((Integer) route[0], body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // Returning null for other protocols keeps their default handlers; https to any host
            // but app.example fails with ConnectException.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Read on each connection, so down cuts the link by clearing the property.
                    Integer port = Integer.getInteger("site.port");
                    if (port == null || !"app.example".equals(url.getHost())) {
                        throw new ConnectException("unreachable: " + url);
                    }
                    // Goes out as plain http to the loopback port, keeping path and query from
                    // url.getFile().
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        }
        // Set on every call, which also undoes an earlier down.
        System.setProperty("site.port", String.valueOf(server.getAddress().getPort()));
    }

    /** Connections to the site fail until the next {@link #up()}. */
    static void down() {
        System.clearProperty("site.port");
    }

    static void serve(String path, int status, String body) {
        routes.put(path, new Object[]{status, body});
    }

    /** Runs the main looper, waits for the work {@code owner}'s POOL holds, then runs the looper again. */
    static void drain(Class<?> owner) throws Exception {
        // The first idle runs main-thread work that submits to the pool; the last one runs
        // callbacks the pool posts back.
        shadowOf(Looper.getMainLooper()).idle();
        Field pool = owner.getDeclaredField("POOL");
        pool.setAccessible(true);
        ((ExecutorService) pool.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
