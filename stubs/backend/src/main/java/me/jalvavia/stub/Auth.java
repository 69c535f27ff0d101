// Stand-in for the app's REST backend: sessions. Email login gives a pre-app session (cookie preapp_rt), picking a
// terminal gives an app session (cookie app_rt); access tokens are HS256 JWTs made here with javax.crypto.
package me.jalvavia.stub;

import at.favre.lib.crypto.bcrypt.BCrypt;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static me.jalvavia.stub.Http.Access.APP;
import static me.jalvavia.stub.Http.Access.PRE_APP;
import static me.jalvavia.stub.Http.Access.PUBLIC;

final class Auth {
    static final String APP_AUD = "app", PRE_AUD = "pre-app";

    /** What a token or a refresh cookie stands for. */
    record Session(int userId, String schemaName, String aud, Integer terminalId) {
        boolean isApp() { return APP_AUD.equals(aud); }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Store st;
    private final byte[] secret;
    private final Map<String, Session> refreshTokens = new HashMap<>();

    Auth(Store st) {
        this.st = st;
        this.secret = st.setting("jwtSecret", "stub-backend-secret").getBytes(StandardCharsets.UTF_8);
    }

    // ── tokens ──

    String jwt(Session s) {
        JsonObject user = st.need("users", s.userId());
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = J.obj("sub", String.valueOf(s.userId()), "userId", s.userId(), "email", J.str(user, "email"),
                "fiscalCode", J.str(user, "fiscalCode"), "schemaName", s.schemaName(), "aud", s.aud(),
                "state", s.isApp() ? "app" : "preApp", "terminalId", s.terminalId(),
                "iat", now, "exp", now + st.settingInt("accessTokenTtlSeconds", 900));
        String head = b64(J.GSON.toJson(J.obj("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8));
        String body = b64(J.GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64(hmac(head + "." + body));
    }

    Session verify(String token) {
        String[] p = token == null ? new String[0] : token.split("\\.");
        JsonObject c;
        try {
            if (p.length != 3 || !MessageDigest.isEqual(hmac(p[0] + "." + p[1]), Base64.getUrlDecoder().decode(p[2]))) throw new SecurityException();
            c = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Http.ApiError(401, "UNAUTHORIZED", "Neispravan token");
        }
        if (J.i(c, "exp") < System.currentTimeMillis() / 1000) throw new Http.ApiError(401, "TOKEN_EXPIRED", "Token je istekao");
        if (st.byId("users", J.integer(c, "userId")) == null) throw new Http.ApiError(401, "UNAUTHORIZED", "Korisnik ne postoji");
        return new Session(J.i(c, "userId"), J.str(c, "schemaName"), J.str(c, "aud"), J.integer(c, "terminalId"));
    }

    /** The caller's session; an app route refuses a pre-app token and a terminal that may no longer be used. */
    Session require(Http.Req r, boolean app) {
        String h = r.header("Authorization");
        if (h == null || !h.startsWith("Bearer ")) throw new Http.ApiError(401, "UNAUTHORIZED", "Nedostaje token");
        Session s = verify(h.substring(7).trim());
        if (!J.bool(st.company, "isActive") && st.company.has("isActive"))
            throw new Http.ApiError(401, "COMPANY_INACTIVE", "Kompanija je deaktivirana",
                    J.o(st.company, "debtShutoff") == null ? null : J.obj("debtShutoff", Store.copy(st.company.get("debtShutoff"))));
        if (app) {
            if (!s.isApp() || s.terminalId() == null) throw new Http.ApiError(401, "NO_TERMINAL_SELECTED", "Terminal nije izabran");
            String problem = terminalProblem(st.byId("terminals", s.terminalId()));
            if (problem != null) throw new Http.ApiError(401, problem, "Terminal se ne može koristiti: " + problem);
        }
        return s;
    }

    /** Null when the terminal may be used, else the code the app dispatches. */
    String terminalProblem(JsonObject t) {
        if (t == null) return "TERMINAL_INACTIVE";
        if (!J.bool(t, "isActive")) return "TERMINAL_INACTIVE";
        LocalDate until = J.day(J.str(t, "validUntil")), from = J.day(J.str(t, "validFrom"));
        if (from != null && from.isAfter(J.now().toLocalDate())) return "TERMINAL_NOT_YET_ACTIVE";
        if (until != null && until.isBefore(J.now().toLocalDate())) return "LICENSE_EXPIRED";
        return null;
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private String issueRefresh(Http.Req r, Session s) {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String rt = b64(raw);
        refreshTokens.put(rt, s);
        r.setCookie(s.isApp() ? "app_rt" : "preapp_rt", rt, 30 * 24 * 3600);
        return rt;
    }

    // ── views ──

    static JsonObject userView(JsonObject u) {
        return J.obj("id", J.i(u, "id"), "firstName", J.str(u, "firstName"), "lastName", J.str(u, "lastName"),
                "email", J.str(u, "email"), "fiscalCode", J.str(u, "fiscalCode"), "role", J.i(u, "role"),
                "permissionGroupId", J.i(u, "permissionGroupId"), "scopes", Store.copy(u.get("scopes")));
    }

    JsonObject loginResponse(Session s, Session preApp) {
        JsonObject u = st.need("users", s.userId());
        return J.obj("accessToken", jwt(s), "schemaName", s.schemaName(), "state", s.isApp() ? "app" : "preApp",
                "user", userView(u), "scopes", Store.copy(u.get("scopes")), "permissionGroupId", J.i(u, "permissionGroupId"),
                "canSkipPin", J.bool(u, "canSkipPin"), "preAppSession", preApp == null ? null : loginResponse(preApp, null),
                "navigationSettings", Store.copy(u.get("navigationSettings")));
    }

    JsonObject terminalView(JsonObject t) {
        JsonObject wh = st.byId("warehouses", J.integer(t, "warehouseId"));
        JsonObject bu = st.businessUnitOfTerminal(t);
        return J.obj("id", J.i(t, "id"), "fiscalCode", J.str(t, "fiscalCode"), "label", J.str(t, "label"),
                "interfaceType", J.str(t, "interfaceType"), "platformType", J.str(t, "platformType"), "validUntil", J.str(t, "validUntil"),
                "warehouse", wh == null ? null : J.obj("id", J.i(wh, "id"), "name", J.str(wh, "name"),
                        "businessUnit", bu == null ? null : J.obj("id", J.i(bu, "id"), "name", J.str(bu, "name"))),
                "isActive", J.bool(t, "isActive"), "inactiveReason", J.str(t, "inactiveReason"), "uiSettings", Store.copy(t.get("uiSettings")),
                "modules", Store.copy(t.get("modules")), "isMainTerminal", J.bool(t, "isMainTerminal"),
                "isFlyTerminal", J.bool(t, "isFlyTerminal"), "isKitchenTerminal", J.bool(t, "isKitchenTerminal"));
    }

    JsonObject companySummary() {
        List<String> bus = new ArrayList<>();
        for (JsonObject b : st.c("businessUnits")) bus.add(J.str(b, "name"));
        return J.obj("id", J.i(st.company, "id"), "name", J.str(st.company, "name"), "schemaName", J.str(st.company, "schemaName"),
                "logo", null, "taxNumber", J.str(st.company, "taxNumber"), "businessUnitNames", String.join(", ", bus),
                "logoUrl", "/api/company/assets/" + J.i(st.company, "invoiceLogoAssetId") + "/file");
    }

    // ── routes ──

    void register(Http h) {
        h.on("POST", "auth/login", PUBLIC, r -> {
            String email = J.str(r.json(), "email"), password = J.str(r.json(), "password");
            JsonObject u = null;
            for (JsonObject x : st.c("users")) if (email != null && email.trim().equalsIgnoreCase(J.str(x, "email"))) u = x;
            if (u == null || password == null || J.str(u, "passwordHash") == null
                    || !BCrypt.verifyer().verify(password.toCharArray(), J.str(u, "passwordHash")).verified)
                throw new Http.ApiError(401, "UNAUTHORIZED", "Pogrešan email ili lozinka");
            Session s = new Session(J.i(u, "id"), J.str(st.company, "schemaName"), PRE_AUD, null);
            issueRefresh(r, s);
            return loginResponse(s, null);
        });
        h.on("POST", "auth/refresh", PUBLIC, r -> {
            boolean app = !PRE_AUD.equals(r.q("aud"));
            String rt = r.cookies.get(app ? "app_rt" : "preapp_rt");
            Session s = rt == null ? null : refreshTokens.get(rt);
            if (s == null) throw new Http.ApiError(401, "REFRESH_TOKEN_INVALID", "Sesija je istekla");
            if (s.isApp()) {
                String problem = terminalProblem(st.byId("terminals", s.terminalId()));
                if (problem != null) throw new Http.ApiError(401, problem, "Terminal se ne može koristiti: " + problem);
            }
            r.setCookie(app ? "app_rt" : "preapp_rt", rt, 30 * 24 * 3600);
            return loginResponse(s, null);
        });
        h.on("POST", "auth/logout", PUBLIC, r -> {
            String aud = J.str(r.json(), "audience");
            for (String name : aud == null ? List.of("app_rt", "preapp_rt") : List.of(PRE_AUD.equals(aud) ? "preapp_rt" : "app_rt")) {
                String rt = r.cookies.get(name);
                if (rt != null) refreshTokens.remove(rt);
                r.setCookie(name, "", 0);
            }
            return Http.Raw.empty(204);
        });
        h.on("GET", "auth/me/companies", PRE_APP, r -> {
            String q = r.q("search");
            boolean hit = q == null || J.str(st.company, "name").toLowerCase().contains(q.toLowerCase());
            return hit ? List.of(companySummary()) : List.of();
        });
        h.on("POST", "auth/switch", PRE_APP, r -> {
            String schema = J.str(r.json(), "schemaName");
            if (schema == null || !schema.equals(J.str(st.company, "schemaName")))
                throw new Http.ApiError(403, "COMPANY_ID_REQUIRED", "Nepoznata kompanija");
            Session s = new Session(r.session.userId(), schema, PRE_AUD, null);
            issueRefresh(r, s);
            return loginResponse(s, null);
        });
        h.on("GET", "pos-terminals/available", PRE_APP, r -> {
            String q = r.q("search");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : st.c("terminals")) {
                String label = J.str(t, "fiscalCode") + " " + J.str(t, "label");
                if (q == null || label.toLowerCase().contains(q.toLowerCase())) out.add(terminalView(t));
            }
            return J.obj("terminals", out, "canSkipPin", J.bool(st.need("users", r.session.userId()), "canSkipPin"));
        });
        h.on("GET", "pos-terminals", PRE_APP, r -> J.arr(st.c("terminals"), this::terminalView));
        h.on("GET", "pos-terminals/main", APP, r -> {
            for (JsonObject t : st.c("terminals"))
                if (J.bool(t, "isMainTerminal") && J.bool(t, "isActive"))
                    return J.obj("exists", true, "id", J.i(t, "id"), "isCurrent", J.i(t, "id") == r.session.terminalId());
            return J.obj("exists", false, "id", null, "isCurrent", false);
        });
        h.on("POST", "auth/select-terminal", PRE_APP, r -> {
            JsonObject u = st.need("users", r.session.userId());
            if (!List.of(1, 2, 5).contains(J.i(u, "permissionGroupId")))
                throw new Http.ApiError(403, "AUTH_DIRECT_LOGIN_NOT_ALLOWED", "Izbor terminala bez PIN-a nije dozvoljen");
            return appSession(r, u, J.integer(r.json(), "terminalId"));
        });
        h.on("POST", "auth/direct-login", PRE_APP, r -> {
            JsonObject u = st.need("users", r.session.userId());
            if (!J.bool(u, "canSkipPin")) throw new Http.ApiError(403, "AUTH_DIRECT_LOGIN_NOT_ALLOWED", "Prijava bez PIN-a nije dozvoljena");
            return appSession(r, u, J.integer(r.json(), "terminalId"));
        });
        h.on("POST", "auth/pin/login", PRE_APP, r -> {
            String pin = J.str(r.json(), "pin");
            JsonObject who = null;
            for (JsonObject u : st.c("users"))
                if (pin != null && J.str(u, "pinHash") != null && BCrypt.verifyer().verify(pin.toCharArray(), J.str(u, "pinHash")).verified) { who = u; break; }
            // 400, not 401: a wrong PIN is the operator's input, not an expired session.
            if (who == null) throw new Http.ApiError(400, "INVALID_PIN", "Pogrešan PIN");
            return appSession(r, who, J.integer(r.json(), "terminalId"));
        });
    }

    private JsonObject appSession(Http.Req r, JsonObject user, Integer terminalId) {
        if (terminalId == null) throw new Http.ApiError(400, "TERMINAL_ID_REQUIRED", "Nedostaje terminal");
        JsonObject t = st.byId("terminals", terminalId);
        if (t == null) throw new Http.ApiError(404, "TERMINAL_NOT_FOUND", "Terminal ne postoji");
        String problem = terminalProblem(t);
        if (problem != null) throw new Http.ApiError(403, problem, "Terminal se ne može koristiti: " + problem);
        String type = J.str(t, "platformType");
        if (type != null && !type.equals("capacitor") && !type.equals("web"))
            throw new Http.ApiError(403, "INVALID_TERMINAL_TYPE", "Terminal nije za ovu platformu");
        if (J.str(user, "fiscalCode") == null)
            throw new Http.ApiError(403, "USER_FISCAL_CODE_NOT_CONFIGURED", "Korisnik nema kod operatera");
        Session s = new Session(J.i(user, "id"), r.session.schemaName(), APP_AUD, terminalId);
        issueRefresh(r, s);
        Session pre = r.session.isApp() ? null : r.session;
        return loginResponse(s, pre);
    }
}
