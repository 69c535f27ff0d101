// Stand-in for the app's REST backend: small JSON helpers over Gson's tree model.
package me.jalvavia.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

final class J {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final ZoneId ZONE = ZoneId.of("Europe/Podgorica");
    static final DateTimeFormatter FISCAL_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private J() {}

    /** obj("a", 1, "b", "x") builds {"a":1,"b":"x"}. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof BigDecimal d) return new JsonPrimitive(d);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Collection<?> c) {
            JsonArray a = new JsonArray();
            for (Object x : c) a.add(el(x));
            return a;
        }
        return GSON.toJsonTree(v);
    }

    static <T> JsonArray arr(Collection<T> items, Function<T, Object> f) {
        JsonArray a = new JsonArray();
        for (T t : items) a.add(el(f.apply(t)));
        return a;
    }

    static List<JsonObject> objs(JsonElement e) {
        List<JsonObject> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) out.add(x.getAsJsonObject());
        return out;
    }

    static JsonElement get(JsonObject o, String k) {
        if (o == null) return null;
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Integer integer(JsonObject o, String k) {
        JsonElement e = get(o, k);
        if (e == null || !e.isJsonPrimitive()) return null;
        try { return new BigDecimal(e.getAsString().trim()).intValue(); } catch (Exception x) { return null; }
    }

    static int i(JsonObject o, String k) { Integer v = integer(o, k); return v == null ? 0 : v; }

    static BigDecimal dec(JsonObject o, String k) {
        JsonElement e = get(o, k);
        if (e == null || !e.isJsonPrimitive()) return null;
        try { return new BigDecimal(e.getAsString().trim()); } catch (Exception x) { return null; }
    }

    static BigDecimal d(JsonObject o, String k) { BigDecimal v = dec(o, k); return v == null ? BigDecimal.ZERO : v; }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = get(o, k);
        if (e == null || !e.isJsonPrimitive()) return false;
        String s = e.getAsString();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    static JsonObject o(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static List<Integer> ints(JsonObject o, String k) {
        List<Integer> out = new ArrayList<>();
        JsonElement e = get(o, k);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (!x.isJsonNull()) out.add(x.getAsInt());
        return out;
    }

    static List<String> strs(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        JsonElement e = get(o, k);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (!x.isJsonNull()) out.add(x.getAsString());
        return out;
    }

    static BigDecimal r2(BigDecimal v) { return v == null ? null : v.setScale(2, RoundingMode.HALF_UP); }

    static String money(BigDecimal v) { return r2(v).toPlainString(); }

    /** Copies every key of src into dst (shallow). */
    static JsonObject merge(JsonObject dst, JsonObject src) {
        if (src != null) for (var e : src.entrySet()) dst.add(e.getKey(), e.getValue());
        return dst;
    }

    static ZonedDateTime now() { return ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.SECONDS); }

    static String fiscalTs(ZonedDateTime t) { return t.format(FISCAL_TS); }

    static String iso(ZonedDateTime t) { return t.toInstant().toString(); }

    /** Parses "2024-05-01", "2024-05-01T10:00:00", an offset or instant form; null when unparseable. */
    static ZonedDateTime parseTs(String s, boolean endOfDay) {
        if (s == null || s.isBlank()) return null;
        try {
            if (s.length() == 10) {
                LocalDate d = LocalDate.parse(s);
                return endOfDay ? d.plusDays(1).atStartOfDay(ZONE).minusNanos(1) : d.atStartOfDay(ZONE);
            }
            if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$")) return OffsetDateTime.parse(s).atZoneSameInstant(ZONE);
            return java.time.LocalDateTime.parse(s).atZone(ZONE);
        } catch (Exception e) {
            return null;
        }
    }

    static LocalDate day(String ts) { ZonedDateTime z = parseTs(ts, false); return z == null ? null : z.toLocalDate(); }
}
