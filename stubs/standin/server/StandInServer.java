// Stands in for the game's server: a loopback HTTP server answering the SDKs' HTTP calls (base URL setting allin_base_url).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Start with {@link #start()} (returns the base URL http://127.0.0.1:PORT and sets the system property
 * {@value #BASE_URL_KEY} to it), stop with {@link #stop()}. Each area adds its endpoints in its own class of this
 * package through {@link #register(String, HttpHandler)}, called from one line in start(). Answers come from the
 * request and from the data file standin-data.properties beside this class (directory: system property
 * standin.dir, else stubs/standin/server under the working directory); {@link #data()} is that data, live.
 * Run alone: {@code java -cp ... standin.server.StandInServer} prints the base URL and serves until killed.
 */
public final class StandInServer {

    public static final String BASE_URL_KEY = "allin_base_url";
    private static final String PORT_KEY = "standin.port";

    private static HttpServer server;
    private static ExecutorService executor;
    private static final Properties data = new Properties();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer() {
    }

    /** Starts the server once (later calls return the same URL) and points the base-URL setting at it. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            loadData();
            server = bind();
            AllInEndpoints.register();
            ExtrasEndpoints.register();
            BoxEndpoints.register();
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "standin-server");
                    t.setDaemon(true);
                    return t;
                }
            });
            server.setExecutor(executor);
            server.start();
            System.setProperty(PORT_KEY, String.valueOf(server.getAddress().getPort()));
        }
        System.setProperty(BASE_URL_KEY, baseUrl());
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds (or replaces) the handler of a path; the path matches itself and everything below it. */
    public static synchronized void register(String path, HttpHandler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException notThere) {
            // first registration of this path
        }
        server.createContext(path, new Recording(handler));
    }

    /** The data file's entries; a test may change them while the server runs. */
    public static Properties data() {
        return data;
    }

    /** "METHOD path?query" of every request served, oldest first. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static File dataDir() {
        String dir = System.getProperty("standin.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("user.dir"), "stubs/standin/server");
    }

    /** The query parameters of a request, decoded; the last value of a repeated name wins. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                map.put(name, value);
            }
        }
        return map;
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        replyBytes(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    public static void replyBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void loadData() throws IOException {
        File file = new File(dataDir(), "standin-data.properties");
        data.clear();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
    }

    /** Binds 127.0.0.1 on the port of an earlier start in this JVM if it is free, else on any free port. */
    private static HttpServer bind() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        String earlier = System.getProperty(PORT_KEY);
        if (earlier != null) {
            try {
                return HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(earlier)), 0);
            } catch (IOException inUse) {
                // taken: fall through to a fresh port
            }
        }
        return HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    }

    /** Notes each request and answers 500 with the error text when a handler fails. */
    private static final class Recording implements HttpHandler {
        private final HttpHandler handler;

        Recording(HttpHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                try {
                    reply(exchange, 500, "{\"error\":\"" + String.valueOf(e).replace("\"", "'") + "\"}");
                } catch (IOException headersSent) {
                    // the handler had begun its answer; closing below ends it
                }
            } finally {
                exchange.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start());
        Thread.currentThread().join();
    }
}
