// Stand-in for the app's backend API, which cannot be had here. Answers from the data in
// backend-data.json over plain HTTP on 127.0.0.1 only, and records every request for tests.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubBackend {

    /** One recorded request. params are decoded (from the Base64 `data` of the heartbeat). */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query; // raw, may be null
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, String query, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = params;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + params
                    + (body.isEmpty() ? "" : " body=" + body);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject data;
    private final List<Request> requests = new ArrayList<>();
    private volatile int failStatus = 0;

    private StubBackend(HttpServer server, ExecutorService executor, JSONObject data) {
        this.server = server;
        this.executor = executor;
        this.data = data;
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubBackend start(int port) throws IOException {
        JSONObject data = loadData();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        StubBackend backend = new StubBackend(server, executor, data);
        server.createContext("/", backend::handle);
        server.setExecutor(executor);
        server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Answers every request with this HTTP status from now on; 0 restores normal answers. */
    public void failWith(int status) {
        failStatus = status;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static JSONObject loadData() throws IOException {
        try (InputStream in = StubBackend.class.getResourceAsStream("backend-data.json")) {
            if (in == null) {
                throw new IOException("stub/backend/backend-data.json not on the class path");
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad backend-data.json: " + e.getMessage(), e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, String> params = parseQuery(query);
            String encoded = params.remove("data");
            if (encoded != null) {
                params.putAll(parseQuery(new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8)));
            }
            synchronized (requests) {
                requests.add(new Request(method, path, query, params, body));
            }

            int fail = failStatus;
            if (fail != 0) {
                send(ex, fail, "text/plain; charset=UTF-8", "stub failure " + fail);
            } else if (path.endsWith("/service_api/serv/")) {
                sendJson(ex, locations());
            } else if (path.endsWith("/service_api/get_account/")) {
                sendJson(ex, accounts(params.get("nm_pgdql")));
            } else if (path.endsWith("/gglst/opeconf/")) {
                sendJson(ex, data.getJSONObject("opeconf").toString());
            } else if (path.endsWith("/gglst/parseip/")) {
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                JSONObject out = new JSONObject();
                out.put("ip", ip);
                out.put("country", data.getJSONObject("ipCountries").optString(ip, ""));
                sendJson(ex, out.toString());
            } else if (path.endsWith("/gglst/adv/")) {
                JSONObject out = new JSONObject();
                out.put("ofd_racr", new JSONArray().put(data.getJSONObject("adv")));
                sendJson(ex, out.toString());
            } else if (path.endsWith("/heartbt/")) {
                send(ex, 200, "text/plain; charset=UTF-8", "ok");
            } else if (path.equals("/") && method.equals("POST")) {
                sendJson(ex, "{}");
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "not found");
            }
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, "text/plain; charset=UTF-8", "stub error: " + e);
        } finally {
            ex.close();
        }
    }

    private String locations() throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray locs = data.getJSONArray("locations");
        for (int i = 0; i < locs.length(); i++) {
            JSONObject loc = locs.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("sst_ajjk", loc.getString("country"));
            o.put("ot_ksag", loc.getString("cityCode"));
            list.put(o);
        }
        return new JSONObject().put("jyq_nkrq", list).toString();
    }

    /** Accounts of the location with this cityCode, or of all locations when null or empty. */
    private String accounts(String cityCode) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray locs = data.getJSONArray("locations");
        for (int i = 0; i < locs.length(); i++) {
            JSONObject loc = locs.getJSONObject(i);
            if (cityCode != null && !cityCode.isEmpty() && !cityCode.equals(loc.getString("cityCode"))) {
                continue;
            }
            JSONArray accs = loc.getJSONArray("accounts");
            for (int j = 0; j < accs.length(); j++) {
                JSONObject acc = accs.getJSONObject(j);
                int port = acc.getInt("port");
                JSONObject o = new JSONObject();
                o.put("tsz_iwj", acc.getString("ip"));
                o.put("jvq_ffcti", port == 0 ? port() : port); // 0 = this server, so a connect succeeds
                o.put("qr_pgco", acc.getString("method"));
                o.put("an_uyw", acc.getString("password"));
                o.put("ky_jxh", loc.getString("city"));
                o.put("ot_ksag", loc.getString("cityCode"));
                list.put(o);
            }
        }
        return list.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) {
            return out;
        }
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            out.put(urlDecode(key), urlDecode(value));
        }
        return out;
    }

    private static String urlDecode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** By hand: java stub.backend.StubBackend [port], default 8080. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubBackend backend = start(port);
        System.out.println(backend.baseUrl());
        Thread.currentThread().join(); // serve until killed
    }
}
