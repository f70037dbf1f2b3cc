// Stand-in for the operator's backend (see stubs/backend/README.md): the HTTP server, its SDK config, images and media.
package opbackend;

import static opbackend.Backend.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Listens on 127.0.0.1, serves {@code /sdkConfig} (the m11 SDK config that maps every collection onto
 * {@code /api/<namespace>/<name>}), those collections, {@code /img/<id>.png} (a solid colour computed from the id),
 * {@code /media/...} (a few bytes: playback here is Robolectric's) and {@code /vast/<id>.xml}.
 */
@SuppressWarnings("unchecked")
public final class BackendServer {
    static final long START = System.currentTimeMillis();
    static final long TOKEN_LIFE = 3600_000L;
    private static final Map<Integer, BackendServer> RUNNING = new ConcurrentHashMap<>();

    private final Backend backend;
    private HttpServer http;

    private BackendServer(Backend backend) {
        this.backend = backend;
    }

    /** Starts a server with the seed of stubs/backend on {@code port} (0: any free one) and returns the bound port. */
    public static int start(int port) throws IOException {
        return start(port, Path.of("stubs/backend/seed.json"));
    }

    public static int start(int port, Path seed) throws IOException {
        Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(seed));
        // A seed that extends another (its path) is that one with its own members over it.
        if (data.get("extends") instanceof String base) {
            Map<String, Object> all = (Map<String, Object>) Json.parse(Files.readString(Path.of(base)));
            all.putAll(data);
            data = all;
        }
        Backend b = new Backend(data);
        BackendServer server = new BackendServer(b);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http = http;
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        int bound = http.getAddress().getPort();
        RUNNING.put(bound, server);
        return bound;
    }

    public static void stop(int port) {
        BackendServer server = RUNNING.remove(port);
        if (server != null) server.http.stop(0);
    }

    /** Test-only billing switch: the running servers accept the payment for this content or package id. */
    public static void markPaid(String id) {
        for (BackendServer s : RUNNING.values()) s.backend.paid.add(id);
    }

    /** Test-only: the analytics events that the running servers ingested, each with its customer and subsystem. */
    public static List<Map<String, Object>> analyticsEvents() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (BackendServer s : RUNNING.values()) out.addAll(s.backend.analytics);
        return out;
    }

    /** Test-only: the streams that the running servers' customers hold now (prm.playback, tracking.requestStream). */
    public static List<Map<String, Object>> streams() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (BackendServer s : RUNNING.values()) for (Backend.Customer cu : s.backend.customers) out.addAll(cu.streams.values());
        return out;
    }

    /**
     * Test-only: the operator's alert system sends an emergency alert ({action, channelId, text, forceTune}) to every
     * device; it reaches the devices through the multiscreen queue that mscs.read (the "mscs" subscription) answers.
     */
    public static void alert(Map<String, Object> eas) {
        for (BackendServer s : RUNNING.values()) {
            synchronized (s.backend) {
                for (Backend.Customer cu : s.backend.customers) {
                    for (String d : cu.devices.keySet()) cu.mscsQueue.computeIfAbsent(d, k -> new ArrayList<>()).add(map("type", "EAS", "code", 200.0, "payload", eas));
                }
            }
        }
    }

    /** Test-only: the voice gateway sends a voice command ({action, query, searchType, autoplay}) to the device. */
    public static void voice(String deviceId, Map<String, Object> command) {
        for (BackendServer s : RUNNING.values()) {
            synchronized (s.backend) {
                for (Backend.Customer cu : s.backend.customers) {
                    if (cu.devices.containsKey(deviceId)) cu.mscsQueue.computeIfAbsent(deviceId, k -> new ArrayList<>())
                            .add(map("type", "command", "serviceId", "VOICEGATEWAY", "code", 200.0, "payload", command));
                }
            }
        }
    }

    /** Test-only: every access token issued so far stops working, so the next request goes through the 401 refresh. */
    public static void expireTokens() {
        for (BackendServer s : RUNNING.values()) s.backend.expiry.replaceAll((k, v) -> 0L);
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Path.of(args.length > 1 ? args[1] : "stubs/backend/seed.json"));
        System.out.println("operator backend stand-in on http://127.0.0.1:" + port + "/sdkConfig");
    }

    // ---- HTTP ---------------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            Map<String, Object> args = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                if (body.length > 0 && Json.parse(new String(body, StandardCharsets.UTF_8)) instanceof Map<?, ?> m) {
                    args.putAll((Map<String, Object>) m);
                }
            } catch (RuntimeException e) {
                json(ex, 400, map("error", "bad_json", "message", String.valueOf(e)));
                return;
            }
            if (path.equals("/sdkConfig")) {
                if (!"ott_sdk_config".equals(args.get("type")) || args.get("deviceType") == null) {
                    json(ex, 400, map("error", "bad_request", "message", "type and deviceType are required"));
                } else {
                    json(ex, 200, config());
                }
            } else if (path.equals("/activate")) {
                reply(ex, () -> backend.activate(args));
            } else if (path.equals("/signin")) {
                send(ex, 200, "text/html; charset=UTF-8", backend.signIn(args, base).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/apiLevel")) {
                json(ex, 200, map("apiLevel", backend.seed.getOrDefault("apiLevel", 11)));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", png(path.substring(5), size(args.get("w"), 16, 1920), size(args.get("h"), 9, 1080)));
            } else if (path.startsWith("/media/ad-")) {
                // an ad's media file: 15 s, as its VAST says
                send(ex, 200, "video/mp4", ("#EXTM3U\n#EXT-X-TARGETDURATION:15\n#EXTINF:15,\n" + base + path + ".ts\n#EXT-X-ENDLIST\n")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && refused(String.valueOf(args.get("session")))) {
                json(ex, 403, map("error", "stream_refused", "message", "the stream is past the account's limit"));
            } else if (path.startsWith("/media/")) {
                send(ex, 200, path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp4",
                        ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + base + path + ".ts\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/vast/")) {
                Map<String, Object> title = backend.vod.get(path.substring(6).replaceFirst("\\.xml$", ""));
                if (title != null && Boolean.TRUE.equals(title.get("adUnavailable"))) {
                    json(ex, 503, map("error", "ad_server_unavailable", "message", "the title's ad cannot be fetched"));
                } else {
                    send(ex, 200, "application/xml", vast(base, path.substring(6)).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/api/")) {
                api(ex, path.substring(5).replaceFirst("/", "."), args, base);
            } else {
                json(ex, 404, map("error", "not_found", "message", path));
            }
        } catch (RuntimeException e) {
            json(ex, 500, map("error", "server_error", "message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name, Map<String, Object> args, String base) throws IOException {
        Backend.Op op = backend.ops.get(name);
        if (op == null || op.post() != ex.getRequestMethod().equals("POST")) {
            json(ex, 404, map("error", "not_found", "message", "no collection " + name));
            return;
        }
        Backend.Sess sess = null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        if (op.auth()) {
            sess = backend.sessions.get(token);
            if (sess == null || backend.expiry.getOrDefault(token, 0L) < System.currentTimeMillis()) {
                json(ex, 401, map("error", "unauthorized", "message", "sign in again"));
                return;
            }
        }
        Backend.Call call = new Backend.Call(args, sess, token, base);
        reply(ex, () -> {
            Object answer = op.handler().handle(call);
            if (op.post() && call.sess != null) Ops.changed(backend, op.name(), call);
            return answer;
        });
    }

    /** Answers what {@code work} computes (one request at a time), or the error it refuses with. */
    private void reply(HttpExchange ex, java.util.function.Supplier<Object> work) throws IOException {
        try {
            Object answer;
            synchronized (backend) {
                answer = work.get();
            }
            json(ex, 200, answer);
        } catch (Fail f) {
            Map<String, Object> body = map("error", f.code, "message", f.getMessage());
            body.putAll(f.details);
            json(ex, f.status, body);
        }
    }

    private static Map<String, Object> query(String raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void json(HttpExchange ex, int status, Object answer) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- the SDK config ------------------------------------------------------------------------------------------

    /**
     * One REST service whose base URL is the address the client used; one operation and one collection per entry of
     * the backend's table. Reads are GETs with query parameters, writes POSTs with body parameters; every operation but
     * login and refresh sends the session's Authorization header, and a 401 restores the session through client.refresh.
     */
    private Map<String, Object> config() {
        Map<String, Object> operations = new LinkedHashMap<>();
        List<Object> collections = new ArrayList<>();
        for (Backend.Op op : backend.ops.values()) {
            String key = op.name().replaceAll("[.-]", "_");
            List<Object> params = new ArrayList<>();
            for (String p : op.params()) {
                Map<String, Object> param = map("name", p, "in", op.post() ? "body" : "query");
                if (p.equals("device")) param.put("$device", List.of());
                if (p.equals("refreshToken")) param.put("$session", List.of("client.login", "refreshToken"));
                params.add(param);
            }
            if (op.auth()) params.add(map("name", "Authorization", "in", "headers", "$session", List.of("client.login", "authorization")));
            Map<String, Object> operation = map("method", op.post() ? "post" : "get", "path", "/api/" + op.name().replaceFirst("\\.", "/"),
                    "parameters", params, "response", map("path", List.of("body")));
            if (!op.auth()) operation.put("responses", map("401", map()));
            operations.put(key, operation);
            String[] ns = op.name().split("\\.", 2);
            Map<String, Object> col = map("namespace", ns[0], "name", ns[1], "source", "api." + key);
            if (op.name().equals("client.login") || op.name().equals("client.refresh")) col.put("system", true);
            if (op.name().equals("client.refresh")) {
                col.put("actions_after", List.of(map("name", "sessionset", "collection", "client.login", "path", List.of("authorization"),
                        "data", map("path", List.of("authorization")))));
            }
            collections.add(col);
        }
        Map<String, Object> service = map("name", "api", "connector", "rest", "baseUrl", map("$baseUrl", List.of()),
                "options", map("timeout", 30000.0), "responses", map("401", map("session", List.of("client.refresh"))),
                "operations", operations);
        return map("build", map("version", "1.0.0", "timestamp", START, "name", "operator backend stand-in"),
                "api", map("login", "client.login"), "session", map("init", List.of()),
                "subscriptions", map("changes", "client.changes", "message", "client.messages", "mscs", "mscs.read"),
                "services", List.of(service), "collections", collections);
    }

    // ---- images and ads -----------------------------------------------------------------------------------------

    /**
     * A PNG of one colour taken from the id, so each picture is told apart and nothing is stored; at the size that the
     * image resizer's url asks (w, h; the app shows some pictures at their own size), else 16x9.
     */
    static byte[] png(String id, int w, int h) throws IOException {
        int rgb = id.hashCode() & 0xFFFFFF;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            raw.writeTo(deflater);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A picture's side from the url (1 to max pixels), or the default when it names none. */
    private static int size(Object value, int otherwise, int max) {
        int side = value == null ? 0 : (int) Double.parseDouble(value.toString());
        return side > 0 ? Math.min(side, max) : otherwise;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Whether the PRM registered that stream session refused (past the account's limit). */
    private boolean refused(String sessionId) {
        for (Backend.Customer cu : backend.customers) if (cu.refused.containsKey(sessionId)) return true;
        return false;
    }

    /** A VAST 3.0 answer with one 15-second linear ad for the content. */
    private static String vast(String base, String file) {
        String id = file.replaceFirst("\\.xml$", "");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"><Ad id=\"ad-" + id + "\"><InLine>"
                + "<AdSystem>stand-in</AdSystem><AdTitle>Ad before " + id + "</AdTitle><Impression><![CDATA[" + base + "/media/impression-" + id
                + "]]></Impression><Creatives><Creative><Linear><Duration>00:00:15</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\"><![CDATA[" + base + "/media/ad-" + id
                + ".mp4]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>\n";
    }
}
