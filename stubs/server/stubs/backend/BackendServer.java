// Stand-in for the app's own server, which can't be had: a small working replacement on the JDK's
// HTTP server. Every answer is computed from the seed (stubs/data/seed.json) and the requests it
// has had. It serves at the host root (shared/api.md §0): "//x" is "/x", a trailing "/" is
// ignored, the legacy "language=" query is ignored, the token is the raw Authorization header.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    static final boolean PUBLIC = false, AUTH = true;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The payment gateway as the server asks it about a wallet order: was it paid there? */
    public interface Gateway {
        boolean paid(String orderId, String method, double amount);
    }

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    private static final class Rule {
        final String method;
        final String[] parts;
        final boolean auth;
        final Handler handler;

        Rule(String method, String pattern, boolean auth, Handler handler) {
            this.method = method;
            this.parts = pattern.substring(1).split("/");
            this.auth = auth;
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != parts.length) {
                return null;
            }
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    vars.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    /** An answer other than "200 with this JSON". */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Thrown by handlers to answer with an error status and body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        Fail(int status, JsonElement body) {
            super("HTTP " + status);
            this.reply = Reply.json(status, body);
        }
    }

    static Fail fail(int status, String key, Object value) {
        return new Fail(status, obj(key, value));
    }

    /** One request as the handlers see it. */
    static final class Call {
        final String method, path;
        final Map<String, String> query, vars;
        final Headers headers;
        final byte[] raw;
        Store.Customer me;
        String token;
        private JsonElement parsed;

        Call(String method, String path, Map<String, String> query, Map<String, String> vars, Headers headers, byte[] raw) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.vars = vars;
            this.headers = headers;
            this.raw = raw;
        }

        String text() {
            return new String(raw, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            if (parsed == null) {
                String type = headers.getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    JsonObject o = new JsonObject();
                    parseQuery(text()).forEach(o::addProperty);
                    parsed = o;
                } else {
                    try {
                        parsed = raw.length == 0 ? JsonNull.INSTANCE : new JsonParser().parse(text());
                    } catch (RuntimeException e) {
                        parsed = JsonNull.INSTANCE;
                    }
                }
            }
            return parsed;
        }

        JsonObject body() {
            return json().isJsonObject() ? json().getAsJsonObject() : new JsonObject();
        }

        String q(String name) {
            return query.get(name);
        }

        double qd(String name) {
            String v = query.get(name);
            if (v == null) {
                throw fail(422, "error", name + " is required");
            }
            return Double.parseDouble(v);
        }

        boolean qb(String name) {
            return "true".equalsIgnoreCase(query.get(name)) || "1".equals(query.get(name));
        }

        String v(String name) {
            return vars.get(name);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<Rule> rules = new ArrayList<>();
    /** No payment gateway is connected: no order is ever seen as paid. */
    Gateway gateway = (orderId, method, amount) -> false;
    private volatile boolean down;
    final Store store = new Store();
    final Accounts accounts = new Accounts(this);
    final Transit transit = new Transit(this);
    final Money money = new Money(this);

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        accounts.register();
        transit.register();
        money.register();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/ — the value for ApiConstants.API_URL and the other base URLs. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last OTP sent to this phone and not yet used (the server can't send SMS), or null. */
    public String otpFor(String phone) {
        synchronized (store) {
            return store.otps.get(Store.phoneKey(phone));
        }
    }

    /** The last work e-mail verification code (corporate pass) or password reset code for this e-mail, or null. */
    public String emailCodeFor(String email) {
        synchronized (store) {
            String code = store.emailCodes.get(email.toLowerCase());
            return code != null ? code : store.resetCodes.get(email.toLowerCase());
        }
    }

    /** Publishes a new app release: load_properties then reports it and the oldest version still allowed. */
    public void releaseAppVersion(int version, int oldestAllowed) {
        synchronized (store) {
            store.seed.addProperty("current_app_version", version);
            store.seed.addProperty("oldest_app_version_allowed", oldestAllowed);
        }
    }

    /** Sets a company's enrolment cut-off, a day of the month (enrollment_cut_off_day). */
    public void setEnrollmentCutOffDay(int companyId, int day) {
        synchronized (store) {
            store.company(companyId).addProperty("enrollment_cut_off_day", day);
        }
    }

    /** Takes the server down for maintenance (every call answers 503) or brings it back up. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The route and timing requests kept so far, as JSON text, oldest first. */
    public List<String> routeRequests() {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (JsonObject r : store.routeRequests) {
                list.add(r.toString());
            }
            return list;
        }
    }

    /** Moves the server's clock forward, e.g. so a booked bus is seen moving along its route. */
    public void advanceClock(long seconds) {
        synchronized (store) {
            store.advanceClock(seconds);
        }
    }

    /** Connects a payment gateway the server asks about its wallet orders; null: none again (all stay unpaid). */
    public void connectGateway(Gateway gateway) {
        synchronized (store) {
            this.gateway = gateway != null ? gateway : (orderId, method, amount) -> false;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in listening on " + server.url());
        Thread.currentThread().join();
    }

    void on(String method, String pattern, boolean auth, Handler handler) {
        rules.add(new Rule(method, pattern, auth, handler));
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        // "//wallets/recharge" reaches us parsed as authority "wallets" and path "/recharge".
        URI uri = ex.getRequestURI();
        String path = ((uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "")
                + (uri.getRawPath() == null ? "" : uri.getRawPath())).replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Reply reply;
        try {
            String[] segments = path.substring(1).split("/");
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], "UTF-8");
            }
            Rule rule = null;
            Map<String, String> vars = null;
            for (Rule r : rules) {
                if ((vars = r.match(method, segments)) != null) {
                    rule = r;
                    break;
                }
            }
            if (rule == null) {
                throw fail(404, "error", "No route for " + method + " " + path);
            }
            if (down) {
                throw fail(503, "error", "The service is down for maintenance");
            }
            Call call = new Call(method, path, parseQuery(ex.getRequestURI().getRawQuery()), vars,
                    ex.getRequestHeaders(), readAll(ex.getRequestBody()));
            synchronized (store) {
                store.ensureTrips();
                String token = ex.getRequestHeaders().getFirst("Authorization");
                if (token == null || store.byToken.get(token) == null) {
                    token = call.q("authorization");
                }
                call.token = token;
                call.me = token == null ? null : store.byToken.get(token);
                if (rule.auth && call.me == null) {
                    throw new Fail(401, obj("errors", obj("message", "You need to sign in again", "title", "Unauthorized")));
                }
                Object out = rule.handler.handle(call);
                reply = out instanceof Reply ? (Reply) out : Reply.json(200, (JsonElement) out);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, obj("error", "Internal failure: " + e));
        }
        log(method + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- JSON building ----

    /** A JSON object from key, value pairs; values may be JSON, strings, numbers, booleans, collections or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof String) {
            return new JsonPrimitive((String) v);
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object item : (Collection<?>) v) {
                a.add(json(item));
            }
            return a;
        }
        throw new IllegalArgumentException("not JSON: " + v);
    }

    /** A string member of a request body, or null when it is missing, null or blank. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
        return s.trim().isEmpty() ? null : s.trim();
    }

    static double num(JsonObject o, String key, double otherwise) {
        String s = str(o, key);
        try {
            return s == null ? otherwise : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static JsonObject status(String status, String message) {
        return obj("status", status, "message", message);
    }
}
