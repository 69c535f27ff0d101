// Stand-in for the app's REST backend: a tiny router over the JDK HttpServer, the {message, data} envelope,
// the {message, code} error body, cookies, query strings and multipart bodies.
package me.jalvavia.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Http implements HttpHandler {

    /** Who may call a route. */
    enum Access { PUBLIC, PRE_APP, APP, DEVICE }

    interface Handler { Object handle(Req r) throws Exception; }

    /** A failure answered with the app's error body {message, code}. */
    static final class ApiError extends RuntimeException {
        final int status; final String code;
        final JsonObject payload;   // the body's "payload" block, when the error carries one
        ApiError(int status, String code, String message) { this(status, code, message, null); }
        ApiError(int status, String code, String message, JsonObject payload) {
            super(message); this.status = status; this.code = code; this.payload = payload;
        }
    }

    /** A reply outside the envelope (files, images, empty bodies). */
    record Raw(int status, String contentType, byte[] body) {
        static Raw empty(int status) { return new Raw(status, null, new byte[0]); }
    }

    /** A file part of a multipart body. */
    record Part(String name, String filename, String contentType, byte[] data) {}

    static final class Req {
        final String method, path;
        final Map<String, String> params = new HashMap<>(), query = new LinkedHashMap<>(), cookies = new HashMap<>();
        final HttpExchange ex;
        final byte[] body;
        final List<String> setCookies = new ArrayList<>();
        Auth.Session session;      // the caller's token, for PRE_APP/APP routes
        JsonObject device;         // the calling hardware terminal, for DEVICE routes
        private JsonObject json;

        Req(HttpExchange ex, byte[] body) {
            this.ex = ex; this.body = body;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = dec(eq < 0 ? kv : kv.substring(0, eq)), v = eq < 0 ? "" : dec(kv.substring(eq + 1));
                query.putIfAbsent(k, v);
            }
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : h.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
        }

        String header(String n) { return ex.getRequestHeaders().getFirst(n); }
        String p(String n) { return params.get(n); }
        int pi(String n) {
            try { return Integer.parseInt(params.get(n)); } catch (Exception e) { throw new ApiError(404, "NOT_FOUND", "Nije pronađeno"); }
        }

        /** The first non-blank query value among the given names (the interface name first, then aliases). */
        String q(String... names) {
            for (String n : names) { String v = query.get(n); if (v != null && !v.isBlank()) return v; }
            return null;
        }
        Integer qi(String... names) {
            String v = q(names);
            try { return v == null ? null : Integer.valueOf(v.trim()); } catch (NumberFormatException e) { return null; }
        }
        Boolean qb(String... names) { String v = q(names); return v == null ? null : v.equalsIgnoreCase("true") || v.equals("1"); }

        JsonObject json() {
            if (json == null) {
                try {
                    JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    json = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (Exception e) {
                    throw new ApiError(400, "VALIDATION_ERROR", "Neispravan JSON");
                }
            }
            return json;
        }

        List<Part> parts() {
            String ct = header("Content-Type");
            int b = ct == null ? -1 : ct.indexOf("boundary=");
            if (b < 0) throw new ApiError(400, "VALIDATION_ERROR", "Očekivan multipart sadržaj");
            String boundary = "--" + ct.substring(b + 9).replace("\"", "").split(";")[0].trim();
            byte[] sep = boundary.getBytes(StandardCharsets.ISO_8859_1);
            List<Part> out = new ArrayList<>();
            int pos = indexOf(body, sep, 0);
            while (pos >= 0) {
                int start = pos + sep.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, sep, headEnd < 0 ? start : headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2; // the CRLF before the boundary
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
                out.add(new Part(attr(head, "name"), attr(head, "filename"), headerValue(head, "content-type"), data));
                pos = next;
            }
            return out;
        }

        void setCookie(String name, String value, int maxAge) {
            setCookies.add(name + "=" + value + "; Path=/api/; HttpOnly; SameSite=Lax; Max-Age=" + maxAge);
        }

        String baseUrl() {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1" : host) + "/api/";
        }
    }

    private record Route(String method, String[] segs, Access access, Handler h) {}

    private final List<Route> routes = new ArrayList<>();
    private final Object lock;
    private final Auth auth;
    /** Checks X-Terminal-Api-Key and answers the calling hardware terminal (set by Devices). */
    java.util.function.Function<Req, JsonObject> deviceKey;

    Http(Object lock, Auth auth) { this.lock = lock; this.auth = auth; }

    /** path like "fiscal/invoices/{id}", relative to /api/ unless it starts with '/'. */
    void on(String method, String path, Access access, Handler h) {
        String full = path.startsWith("/") ? path.substring(1) : "api/" + path;
        routes.add(new Route(method, full.split("/"), access, h));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            Req r = new Req(ex, body);
            Object result;
            int status = 200;
            try {
                Route route = match(r);
                if (route == null) throw new ApiError(404, "NOT_FOUND", "Ruta ne postoji: " + r.method + " " + r.path);
                synchronized (lock) {
                    switch (route.access) {
                        case PRE_APP -> r.session = auth.require(r, false);
                        case APP -> r.session = auth.require(r, true);
                        case DEVICE -> r.device = deviceKey.apply(r);
                        default -> {}
                    }
                    result = route.h.handle(r);
                }
            } catch (ApiError e) {
                status = e.status;
                JsonObject error = J.obj("message", e.getMessage(), "code", e.code);
                if (e.payload != null) error.add("payload", e.payload);
                result = new Raw(status, "application/json", J.GSON.toJson(error).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                result = new Raw(500, "application/json", J.GSON.toJson(J.obj("message", String.valueOf(e), "code", "INTERNAL_ERROR")).getBytes(StandardCharsets.UTF_8));
            }
            for (String c : r.setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            byte[] out;
            if (result instanceof Raw raw) {
                status = raw.status();
                if (raw.contentType() != null) ex.getResponseHeaders().set("Content-Type", raw.contentType());
                out = raw.body();
            } else {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                out = J.GSON.toJson(J.obj("message", "OK", "data", J.el(result))).getBytes(StandardCharsets.UTF_8);
            }
            boolean noBody = r.method.equals("HEAD") || status == 204 || out.length == 0;
            ex.sendResponseHeaders(status, noBody ? -1 : out.length);
            System.err.println(r.method + " " + r.path + " " + status);   // the stand-in's log: one line a request
            if (!noBody) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        }
    }

    private Route match(Req r) {
        String[] segs = r.path.replaceAll("^/+|/+$", "").split("/");
        Route best = null;
        int bestLiterals = -1;
        for (Route rt : routes) {
            boolean methodOk = rt.method.equals(r.method) || (r.method.equals("HEAD") && rt.method.equals("GET"));
            if (!methodOk || rt.segs.length != segs.length) continue;
            Map<String, String> ps = new HashMap<>();
            int literals = 0;
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                String s = rt.segs[i];
                if (s.startsWith("{")) ps.put(s.substring(1, s.length() - 1), dec(segs[i]));
                else if (s.equals(segs[i])) literals++;
                else ok = false;
            }
            // A literal segment wins over a parameter ("products/bulk" before "products/{productId}").
            if (ok && literals > bestLiterals) { best = rt; bestLiterals = literals; r.params.clear(); r.params.putAll(ps); }
        }
        return best;
    }

    static Raw bytes(String contentType, byte[] data) { return new Raw(200, contentType, data); }

    private static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String attr(String head, String name) {
        var m = java.util.regex.Pattern.compile(name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String headerValue(String head, String name) {
        for (String line : head.split("\r\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
        }
        return null;
    }
}
