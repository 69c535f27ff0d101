// Stand-in for the app's REST backend: the in-memory state, seeded from ONE plain file (seed.json), plus the
// PKCS#12 test certificate made at start with the JDK's keytool.
package me.jalvavia.stub;

import at.favre.lib.crypto.bcrypt.BCrypt;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class Store {
    /** Collections read from the seed file; every other collection starts empty. */
    private static final String[] SEEDED = {"businessUnits", "warehouses", "users", "terminals", "vatGroups", "measureUnits",
            "categories", "products", "priceLists", "contacts", "sections", "tables", "articleNotes", "businessRegistry"};

    final JsonObject settings;
    final JsonObject company;
    private final Map<String, List<JsonObject>> cols = new HashMap<>();
    byte[] pfx;
    String pfxPassword;
    X509Certificate cert;
    byte[] logoPng;

    Store(Path seedFile) throws Exception {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        settings = J.o(seed, "settings") != null ? J.o(seed, "settings") : new JsonObject();
        company = J.o(seed, "company");
        for (String c : SEEDED) cols.put(c, J.objs(seed.get(c)));
        // Passwords and PINs are kept as bcrypt hashes only, as a real backend would.
        for (JsonObject u : c("users")) {
            String pw = J.str(u, "password"), pin = J.str(u, "pin");
            u.remove("password"); u.remove("pin");
            if (pw != null) u.addProperty("passwordHash", BCrypt.withDefaults().hashToString(10, pw.toCharArray()));
            if (pin != null) u.addProperty("pinHash", BCrypt.withDefaults().hashToString(10, pin.toCharArray()));
        }
        makeCertificate();
        logoPng = solidPng(96, 96, J.str(company, "logoColor") == null ? "#1F6FEB" : J.str(company, "logoColor"));
    }

    List<JsonObject> c(String name) { return cols.computeIfAbsent(name, k -> new ArrayList<>()); }

    JsonObject byId(String col, Integer id) {
        if (id == null) return null;
        for (JsonObject o : c(col)) if (J.integer(o, "id") != null && J.i(o, "id") == id) return o;
        return null;
    }

    JsonObject find(String col, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : c(col)) if (value.equals(J.str(o, key))) return o;
        return null;
    }

    JsonObject need(String col, Integer id) {
        JsonObject o = byId(col, id);
        if (o == null) throw new Http.ApiError(404, "NOT_FOUND", "Nije pronađeno: " + col + " " + id);
        return o;
    }

    int nextId(String col) {
        int max = 0;
        for (JsonObject o : c(col)) max = Math.max(max, J.i(o, "id"));
        return max + 1;
    }

    JsonObject insert(String col, JsonObject o) {
        o.addProperty("id", nextId(col));
        c(col).add(o);
        return o;
    }

    boolean remove(String col, int id) { return c(col).removeIf(o -> J.i(o, "id") == id); }

    String setting(String k, String dflt) { String v = J.str(settings, k); return v == null ? dflt : v; }

    int settingInt(String k, int dflt) { Integer v = J.integer(settings, k); return v == null ? dflt : v; }

    JsonObject businessUnitOfTerminal(JsonObject terminal) {
        JsonObject wh = terminal == null ? null : byId("warehouses", J.integer(terminal, "warehouseId"));
        JsonObject bu = wh == null ? null : byId("businessUnits", J.integer(wh, "businessUnitId"));
        return bu != null ? bu : c("businessUnits").isEmpty() ? null : c("businessUnits").get(0);
    }

    String certValidUntil() { return cert == null ? null : cert.getNotAfter().toInstant().toString(); }

    /** A self-signed RSA test certificate in a PKCS#12 file, made with the JDK's own keytool. */
    private void makeCertificate() throws Exception {
        pfxPassword = setting("certificatePassword", "stub-cert-pass");
        File tmp = File.createTempFile("stub-fiscal-", ".p12");
        tmp.delete();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String cn = "CN=" + J.str(company, "name") + ", OU=" + J.str(company, "taxNumber") + ", O=Stand-in test certificate, C=ME";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "fiscal", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", String.valueOf(settingInt("certificateValidityDays", 365)), "-dname", cn, "-storetype", "PKCS12",
                "-keystore", tmp.getPath(), "-storepass", pfxPassword, "-keypass", pfxPassword).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IllegalStateException("keytool failed: " + out);
        pfx = Files.readAllBytes(tmp.toPath());
        tmp.delete();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new java.io.ByteArrayInputStream(pfx), pfxPassword.toCharArray());
        cert = (X509Certificate) ks.getCertificate("fiscal");
    }

    String pfxBase64() { return Base64.getEncoder().encodeToString(pfx); }

    JsonObject certificateView() {
        ZonedDateTime from = cert.getNotBefore().toInstant().atZone(J.ZONE), to = cert.getNotAfter().toInstant().atZone(J.ZONE);
        return J.obj("id", 1, "certificateId", cert.getSerialNumber().toString(16), "validFrom", J.iso(from), "validUntil", J.iso(to),
                "isActive", to.isAfter(J.now()));
    }

    static JsonElement copy(JsonElement e) { return e == null ? null : e.deepCopy(); }

    /** The company logo: a plain placeholder, one solid square. */
    static byte[] solidPng(int w, int h, String hex) throws java.io.IOException {
        var img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(java.awt.Color.decode(hex));
        g.fillRect(0, 0, w, h);
        g.dispose();
        var bo = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
