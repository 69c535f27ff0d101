// Stand-in for the app's REST backend: hardware terminals (devices) - provisioning with approval, status, heartbeat,
// check-updates, API-key roll, screen frames and log uploads - and the MQTT topics terminals/<deviceId>/...
// The /stub/devices/... routes are this stand-in's own operator console (approve, config, commands, logs, the offered app update).
package me.jalvavia.stub;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;

import static me.jalvavia.stub.Http.Access.DEVICE;
import static me.jalvavia.stub.Http.Access.PUBLIC;

final class Devices {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Store st;
    Mqtt mqtt;

    Devices(Store st) { this.st = st; }

    private static String newKey() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return "hwt_" + HexFormat.of().formatHex(b);
    }

    JsonObject requireKey(Http.Req r) {
        String key = r.header("X-Terminal-Api-Key");
        JsonObject d = key == null ? null : st.find("devices", "apiKey", key);
        if (d == null && key != null && (d = st.find("devices", "pendingApiKey", key)) != null) {
            d.addProperty("apiKey", key);          // the device took up the rolled key: the old one ends here
            d.add("pendingApiKey", null);
        }
        if (d == null) throw new Http.ApiError(401, "INVALID_API_KEY", "Nepoznat API ključ terminala");
        if ("revoked".equals(J.str(d, "status"))) throw new Http.ApiError(403, "TERMINAL_REVOKED", "Terminal je opozvan");
        return d;
    }

    String deviceOfTerminal(int posTerminalId) {
        for (JsonObject d : st.c("devices"))
            if ("active".equals(J.str(d, "status")) && J.integer(d, "posTerminalId") != null && J.i(d, "posTerminalId") == posTerminalId)
                return J.str(d, "deviceId");
        return null;
    }

    /** Publishes to terminals/<deviceId>/<kind> (config is retained). False when there is no broker. */
    boolean publish(String deviceId, String kind, JsonObject payload) {
        return mqtt != null && mqtt.publish("terminals/" + deviceId + "/" + kind, payload, kind.equals("config"));
    }

    /** Terminal events and status published by the app, kept per device. */
    void onMqtt(String topic, JsonObject msg) {
        String[] t = topic.split("/");
        if (t.length != 3) return;
        synchronized (st) {
            JsonObject d = st.find("devices", "deviceId", t[1]);
            if (d == null) return;
            if (t[2].equals("status")) d.add("mqttStatus", msg);
            else {
                if (!d.has("events")) d.add("events", new com.google.gson.JsonArray());
                d.getAsJsonArray("events").add(msg);
                while (d.getAsJsonArray("events").size() > 50) d.getAsJsonArray("events").remove(0);
            }
        }
    }

    private JsonObject defaultConfig() {
        JsonObject c = J.o(st.settings, "terminalConfig");
        return c != null ? c.deepCopy() : J.obj("printerEnabled", true, "soundEnabled", true, "brightness", 80,
                "features", J.obj("offlineMode", true, "barcodeScanner", true, "nfcPayments", false, "printReceipts", true), "appSettingsVersion", 1);
    }

    private void approve(JsonObject d) {
        d.addProperty("status", "active");
        if (J.str(d, "apiKey") == null) d.addProperty("apiKey", newKey());
        d.addProperty("approvedAt", J.iso(J.now()));
        publish(J.str(d, "deviceId"), "config", J.o(d, "config"));
    }

    private JsonObject provisionView(JsonObject d) {
        String status = J.str(d, "status");
        return J.obj("status", status, "message", switch (status) {
                    case "active" -> "Terminal je odobren";
                    case "revoked" -> "Terminal je opozvan";
                    default -> "Čeka odobrenje administratora";
                }, "apiKey", "active".equals(status) ? J.str(d, "apiKey") : null,
                "companyLinked", J.str(d, "taxId") != null && J.str(d, "taxId").equals(J.str(st.company, "taxNumber")));
    }

    /** The offered app, its download URL on this stand-in when given as a path. */
    private JsonObject update(String appVersion, Http.Req r) {
        JsonObject latest = J.o(st.settings, "latestApp");
        if (latest == null || appVersion == null || compare(J.str(latest, "version"), appVersion) <= 0) return null;
        JsonObject u = latest.deepCopy();
        String url = J.str(u, "downloadUrl");
        if (url != null && url.startsWith("/")) u.addProperty("downloadUrl", "http://" + r.header("Host") + url);
        return u;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private JsonObject device(Http.Req r) {
        JsonObject d = st.find("devices", "deviceId", r.p("deviceId"));
        if (d == null) throw new Http.ApiError(404, "DEVICE_NOT_FOUND", "Nepoznat uređaj");
        return d;
    }

    void register(Http h) {
        h.deviceKey = this::requireKey;
        h.on("POST", "hardware-terminals/provision", PUBLIC, r -> {
            JsonObject q = r.json();
            String id = J.str(q, "deviceId");
            if (id == null || id.isBlank()) throw new Http.ApiError(400, "VALIDATION_ERROR", "Nedostaje deviceId");
            JsonObject d = st.find("devices", "deviceId", id);
            if (d == null) d = st.insert("devices", J.obj("deviceId", id, "status", "pending", "polls", 0, "createdAt", J.iso(J.now()),
                    "config", defaultConfig()));
            for (String k : List.of("vendor", "model", "appVersion", "taxId")) if (q.has(k)) d.add(k, q.get(k));
            if ("pending".equals(J.str(d, "status")) && st.settingInt("autoApproveAfterPolls", 2) == 0) approve(d);
            return provisionView(d);
        });
        h.on("GET", "hardware-terminals/provision/status", PUBLIC, r -> {
            JsonObject d = st.find("devices", "deviceId", r.q("deviceId"));
            if (d == null) throw new Http.ApiError(404, "DEVICE_NOT_FOUND", "Uređaj nije prijavljen");
            d.addProperty("polls", J.i(d, "polls") + 1);
            int after = st.settingInt("autoApproveAfterPolls", 2);
            if ("pending".equals(J.str(d, "status")) && after >= 0 && J.i(d, "polls") >= after) approve(d);
            return provisionView(d);
        });
        h.on("POST", "hardware-terminals/heartbeat", DEVICE, r -> {
            JsonObject d = r.device, q = r.json();
            for (String k : List.of("appVersion", "deviceInfo", "configSnapshot", "taxId", "schemaName", "posTerminalId", "syncHealth"))
                if (q.has(k)) d.add(k, q.get(k));
            d.addProperty("lastHeartbeatAt", J.iso(J.now()));
            JsonObject t = st.byId("terminals", J.integer(d, "posTerminalId"));
            return J.obj("status", J.str(d, "status"), "config", J.o(d, "config"), "update", update(J.str(d, "appVersion"), r),
                    "newApiKey", J.str(d, "pendingApiKey"), "modules", t == null ? null : t.get("modules"),
                    "posTerminalActive", t == null ? null : J.bool(t, "isActive"), "posTerminalInactiveReason", J.str(t, "inactiveReason"),
                    "vatStatusBlocked", J.bool(d, "vatStatusBlocked"), "pendingLogUpload", J.o(d, "pendingLogUpload"));
        });
        h.on("GET", "hardware-terminals/check-updates", DEVICE, r -> {
            JsonObject u = update(J.str(r.device, "appVersion"), r);
            return J.obj("hasUpdate", u != null, "currentVersion", J.str(r.device, "appVersion"), "update", u);
        });
        h.on("POST", "hardware-terminals/api-key/roll", DEVICE, r -> {
            r.device.addProperty("apiKey", newKey());
            r.device.add("pendingApiKey", null);
            return J.obj("apiKey", J.str(r.device, "apiKey"));
        });
        h.on("POST", "hardware-terminals/me/screen-frame", DEVICE, r -> {
            Http.Part frame = r.parts().stream().filter(p -> "frame".equals(p.name())).findFirst()
                    .orElseThrow(() -> new Http.ApiError(400, "VALIDATION_ERROR", "Nedostaje dio 'frame'"));
            st.c("frames").removeIf(f -> J.str(r.device, "deviceId").equals(J.str(f, "deviceId")));
            st.c("frames").add(J.obj("deviceId", J.str(r.device, "deviceId"), "receivedAt", J.iso(J.now()),
                    "jpeg", java.util.Base64.getEncoder().encodeToString(frame.data())));
            return J.obj("received", true, "bytes", frame.data().length);
        });
        h.on("POST", "hardware-terminals/me/upload-logs", DEVICE, r -> {
            Http.Part file = r.parts().stream().filter(p -> "file".equals(p.name())).findFirst()
                    .orElseThrow(() -> new Http.ApiError(400, "VALIDATION_ERROR", "Nedostaje dio 'file'"));
            String key = J.str(r.device, "deviceId") + "/" + System.currentTimeMillis() + "-" + (file.filename() == null ? "logs.zip" : file.filename());
            st.c("logUploads").add(J.obj("key", key, "requestId", r.q("requestId"), "size", file.data().length,
                    "data", java.util.Base64.getEncoder().encodeToString(file.data())));
            JsonObject pending = J.o(r.device, "pendingLogUpload");
            if (pending != null && (r.q("requestId") == null || r.q("requestId").equals(J.str(pending, "requestId")))) r.device.add("pendingLogUpload", null);
            return J.obj("publicUrl", "http://" + r.header("Host") + "/stub/logs/" + key, "key", key);
        });

        // ── the stand-in's operator console ──
        h.on("GET", "/stub/devices", PUBLIC, r -> st.c("devices"));
        h.on("POST", "/stub/devices/{deviceId}/approve", PUBLIC, r -> { JsonObject d = device(r); approve(d); return provisionView(d); });
        h.on("POST", "/stub/devices/{deviceId}/revoke", PUBLIC, r -> { JsonObject d = device(r); d.addProperty("status", "revoked"); return provisionView(d); });
        h.on("PUT", "/stub/devices/{deviceId}/config", PUBLIC, r -> {
            JsonObject d = device(r);
            d.add("config", r.json());
            return J.obj("published", publish(J.str(d, "deviceId"), "config", r.json()));
        });
        h.on("POST", "/stub/devices/{deviceId}/command", PUBLIC, r -> {
            JsonObject d = device(r), q = r.json();
            if (J.str(q, "type") == null) throw new Http.ApiError(400, "VALIDATION_ERROR", "Nedostaje type");
            return J.obj("published", publish(J.str(d, "deviceId"), "commands",
                    J.obj("type", J.str(q, "type"), "payload", J.o(q, "payload"), "timestamp", System.currentTimeMillis())));
        });
        h.on("POST", "/stub/devices/{deviceId}/print", PUBLIC, r -> {
            JsonObject d = device(r), q = r.json();
            return J.obj("published", publish(J.str(d, "deviceId"), "print",
                    J.obj("type", J.str(q, "type"), "data", J.o(q, "data"), "timestamp", System.currentTimeMillis())));
        });
        h.on("POST", "/stub/devices/{deviceId}/request-logs", PUBLIC, r -> {
            JsonObject d = device(r);
            JsonObject p = J.merge(J.obj("requestId", java.util.UUID.randomUUID().toString(), "requestedAt", J.iso(J.now())), r.json());
            d.add("pendingLogUpload", p);
            return p;
        });
        h.on("POST", "/stub/devices/{deviceId}/roll-key", PUBLIC, r -> {
            JsonObject d = device(r);
            d.addProperty("pendingApiKey", newKey());
            return J.obj("pendingApiKey", J.str(d, "pendingApiKey"));
        });
        h.on("PUT", "/stub/devices/{deviceId}/vat-status", PUBLIC, r -> {
            JsonObject d = device(r);
            d.addProperty("vatStatusBlocked", J.bool(r.json(), "blocked"));     // the heartbeat answers it from now on
            return J.obj("vatStatusBlocked", J.bool(d, "vatStatusBlocked"));
        });
        h.on("PUT", "/stub/latest-app", PUBLIC, r -> { st.settings.add("latestApp", r.json()); return r.json(); });
        h.on("GET", "/stub/app.apk", PUBLIC, r -> Http.bytes("application/vnd.android.package-archive",
                ("stand-in APK of " + J.str(J.o(st.settings, "latestApp"), "version")).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        h.on("GET", "/stub/devices/{deviceId}/frame", PUBLIC, r -> {
            JsonObject f = st.find("frames", "deviceId", r.p("deviceId"));
            return f == null ? Http.Raw.empty(404) : Http.bytes("image/jpeg", java.util.Base64.getDecoder().decode(J.str(f, "jpeg")));
        });
        h.on("GET", "/stub/logs/{deviceId}/{file}", PUBLIC, r -> {
            JsonObject u = st.find("logUploads", "key", r.p("deviceId") + "/" + r.p("file"));
            return u == null ? Http.Raw.empty(404) : Http.bytes("application/zip", java.util.Base64.getDecoder().decode(J.str(u, "data")));
        });
    }
}
