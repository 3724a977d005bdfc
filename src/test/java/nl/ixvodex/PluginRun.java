package nl.ixvodex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import nl.ixvodex.host.Runner;

/**
 * Test helper: writes an input file and runs a plug-in on it through the host stand-in, as the runner does.
 */
public final class PluginRun {
    /** The requests the last {@link #serve} server answered: request URI, then the Authorization header. */
    public static final List<String> requests = new ArrayList<>();

    /**
     * One temporary folder for the whole JVM, made on first use and never deleted. A file written
     * again under the same name is overwritten.
     */
    private static File dir;

    private PluginRun() {
    }

    /** Writes the text to a file of that name in a temporary folder. */
    public static File file(String name, String text) throws IOException {
        return write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public static File write(String name, byte[] bytes) throws IOException {
        if (dir == null) dir = Files.createTempDirectory("plugins").toFile();
        File file = new File(dir, name);
        // The name may hold subfolders, e.g. "a/b.txt". mkdirs creates them first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Runs the parser on a file of that name and text, with runner options such as "timeZone=GMT+01:00". */
    public static String run(String parser, String fileName, String text, String... options) throws Exception {
        return runOn(parser, file(fileName, text).getPath(), options);
    }

    public static String runOn(String parser, String input, String... options) throws Exception {
        // Runner arguments are parser name, input path or URL, then the options as given.
        String[] args = new String[options.length + 2];
        args[0] = parser;
        args[1] = input;
        System.arraycopy(options, 0, args, 2, options.length);
        return Runner.run(args);
    }

    /**
     * Starts an http server on a free loopback port that answers each path with its page, 404 otherwise; a path under
     * /auth/ asks for Basic credentials (401) when the request has none.
     */
    public static HttpServer serve(Map<String, String> pages) throws IOException {
        // requests only ever holds the entries of the latest server.
        requests.clear();
        // Port 0 lets the system pick a free port, which url reads back. Backlog 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A request without credentials is recorded as "<uri> null".
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            if (exchange.getRequestURI().getPath().startsWith("/auth/") && !exchange.getRequestHeaders().containsKey("Authorization")) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"plugins\"");
                // A length of -1 sends the 401 with no body.
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // An empty page is sent as 200 with no body, because -1 means no body and 0 would mean
            // chunked.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The http URL of a path on the server. */
    public static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
