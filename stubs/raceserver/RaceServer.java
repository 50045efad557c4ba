// Stand-in for the race's server, which can't be had here: a small working replacement that the app
// reaches through the server URL strings in res/values. It takes the form-encoded POSTs of
// MainActivity and LoginFragment, checks the API key (and basic auth on the /test/ paths) and
// records each read per location ID. Run alone:
//   java stubs/raceserver/RaceServer.java PORT REAL_KEY TEST_KEY BASIC_AUTH LOCATION_ID...
package raceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RaceServer {
    private final HttpServer server;
    private final String realKey, testKey, basicAuth;
    // Location ID -> the zekken read there
    private final Map<String, Set<String>> reads = new HashMap<>();

    public RaceServer(int port, String realKey, String testKey, String basicAuth, String... locations)
            throws IOException {
        this.realKey = realKey;
        this.testKey = testKey;
        this.basicAuth = basicAuth;
        for (String id : locations) reads.put(id, new HashSet<>());
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String key = ex.getRequestHeaders().getFirst("x-runpassportapi-key");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean test = path.startsWith("/test/");
        String id = form.get("id"), zekken = form.get("zekken");

        int code;
        String message = null;
        if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
        } else if (test ? !testKey.equals(key) || !basicAuth.equals(auth) : !realKey.equals(key)) {
            code = 401;
        } else if (path.endsWith("/api/login")) {
            code = id == null ? 400 : reads.containsKey(id) ? 200 : 404;
            message = "ログインしました ログインID: " + id;
        } else if (path.endsWith("/api/register")) {
            if (id == null || zekken == null || form.get("timestamp") == null) {
                code = 400;
            } else if (!reads.containsKey(id)) {
                code = 404;
            } else if (reads.get(id).add(zekken)) {
                code = 201;
                message = "記録しました ゼッケン: " + zekken + " ログインID: " + id;
            } else {
                code = 200;
                message = "記録済みです ゼッケン: " + zekken + " ログインID: " + id;
            }
        } else {
            code = 404;
        }

        if (code >= 300) {
            // The status line carries the standard reason phrase, which the app shows.
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        StringBuilder json = new StringBuilder("{\"message\":\"");
        for (char c : message.toCharArray()) {
            json.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        byte[] out = json.append("\"}\n").toString().getBytes(StandardCharsets.US_ASCII);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        new RaceServer(Integer.parseInt(args[0]), args[1], args[2], args[3],
                Arrays.copyOfRange(args, 4, args.length));
        System.out.println("Race server stand-in listening on localhost:" + args[0]);
    }
}
