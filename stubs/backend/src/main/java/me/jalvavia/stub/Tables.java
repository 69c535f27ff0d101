// Stand-in for the app's REST backend: sections, tables and beach chairs (lezaljke), their status with the open
// orders and KDS lines, and the table operations (transfer table/user, served, release chair).
package me.jalvavia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static me.jalvavia.stub.Http.Access.APP;
import static me.jalvavia.stub.Http.Access.PUBLIC;

final class Tables {
    private final Store st;
    private final Invoices inv;
    private final Devices devices;

    Tables(Store st, Invoices inv, Devices devices) { this.st = st; this.inv = inv; this.devices = devices; }

    static void lock(JsonObject table, JsonObject user) {
        if (user == null) return;
        table.addProperty("lockedByUserId", J.i(user, "id"));
        table.addProperty("lockedAt", J.iso(J.now()));
        table.addProperty("lockedByUserName", J.str(user, "firstName") + " " + J.str(user, "lastName"));
    }

    static void unlock(JsonObject table) {
        for (String k : List.of("lockedByUserId", "lockedAt", "lockedByUserName")) table.add(k, null);
    }

    /** The open (not yet summarized) table orders. */
    private List<JsonObject> openOrders(int tableId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : st.c("invoices"))
            if (Invoices.isOrder(i) && J.integer(i, "tableId") != null && J.i(i, "tableId") == tableId
                    && J.integer(i, "consumedBySummaryId") == null && J.integer(i, "correctedByInvoiceId") == null) out.add(i);
        return out;
    }

    JsonObject status(JsonObject t) {
        JsonObject v = t.deepCopy();
        List<JsonObject> orders = openOrders(J.i(t, "id"));
        BigDecimal total = BigDecimal.ZERO;
        JsonArray ikofs = new JsonArray(), kds = new JsonArray();
        String first = null;
        for (JsonObject o : orders) {
            total = total.add(J.d(o, "totalPrice"));
            String ikof = J.str(J.o(o, "montenegroInvoice"), "ikof");
            ikofs.add(ikof);
            if (first == null) first = J.str(o, "createdAt");
            JsonArray lines = new JsonArray();
            for (JsonObject l : J.objs(o.get("invoiceLines")))
                lines.add(J.obj("name", J.str(l, "name"), "categoryType", J.str(l, "categoryType"), "printStationKey", null,
                        "lineId", J.str(l, "lineId"), "prepStatus", J.str(l, "prepStatus"), "served", J.bool(l, "served")));
            kds.add(J.obj("ikof", ikof, "fiscallyClosed", false, "voided", false, "isDirectSale", false, "kdsCleared", false,
                    "waiterName", J.str(J.o(J.o(o, "invoiceSnapshot"), "operator"), "name"), "dailyOrderNumber", null, "lines", lines));
        }
        J.merge(v, J.obj("orderCount", orders.size(), "totalAmount", J.r2(total), "firstOrderTime", first, "orderIkofs", ikofs, "orders", kds,
                "rotation", J.d(t, "rotation"), "sessionSalesCount", J.i(t, "sessionSalesCount"), "sessionSalesTotal", J.r2(J.d(t, "sessionSalesTotal"))));
        return v;
    }

    private List<JsonObject> ofSection(Http.Req r) {
        Integer sid = r.qi("sectionId");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : st.c("tables")) if (sid == null || sid == J.i(t, "sectionId")) out.add(status(t));
        return out;
    }

    void register(Http h) {
        h.on("GET", "sections", APP, r -> {
            Integer bu = r.qi("businessUnitId");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject s : st.c("sections")) {
                if (bu != null && bu != J.i(s, "businessUnitId")) continue;
                JsonObject v = s.deepCopy();
                JsonArray tables = new JsonArray();
                for (JsonObject t : st.c("tables")) if (J.i(t, "sectionId") == J.i(s, "id")) tables.add(status(t));
                v.add("tables", tables);
                out.add(v);
            }
            Catalog.sort(out, "displayOrder", "ASC", "displayOrder");
            return out;
        });
        h.on("GET", "tables", APP, this::ofSection);
        h.on("GET", "tables/status", APP, this::ofSection);
        h.on("POST", "tables/{id}/transfer-table", APP, r -> {
            JsonObject from = st.need("tables", r.pi("id")), to = st.need("tables", J.integer(r.json(), "targetTableId"));
            return inv.routed(J.str(r.json(), "routingIdempotencyKey"), "transfer-table", () -> {
                for (JsonObject o : openOrders(J.i(from, "id"))) {
                    o.addProperty("tableId", J.i(to, "id"));
                    o.addProperty("tableName", J.str(to, "label"));
                }
                if (J.integer(to, "lockedByUserId") == null) lock(to, st.byId("users", J.integer(from, "lockedByUserId")));
                unlock(from);
            });
        });
        h.on("POST", "tables/{id}/transfer-user", APP, r -> {
            JsonObject t = st.need("tables", r.pi("id")), user = st.need("users", J.integer(r.json(), "targetUserId"));
            return inv.routed(J.str(r.json(), "routingIdempotencyKey"), "transfer-user", () -> lock(t, user));
        });
        h.on("POST", "tables/served", APP, r -> {
            JsonObject order = inv.byIkof(J.str(r.json(), "ikof"));
            if (order == null) throw new Http.ApiError(404, "INVOICE_NOT_FOUND", "Narudžba nije pronađena");
            List<String> ids = J.strs(r.json(), "lineIds");
            boolean served = !r.json().has("served") || J.bool(r.json(), "served");
            return inv.routed(J.str(r.json(), "routingIdempotencyKey"), "served", () -> {
                for (JsonObject l : J.objs(order.get("invoiceLines")))
                    if (ids.contains(J.str(l, "lineId"))) {
                        l.addProperty("served", served);
                        if (served) l.addProperty("prepStatus", "DONE");
                    }
            });
        });
        // The stand-in's kitchen display: the kitchen marks every line of an order done (ready to serve) and tells the
        // terminals that the table changed (MQTT command tablesChanged).
        h.on("POST", "/stub/kitchen/{ikof}/done", PUBLIC, r -> {
            JsonObject order = inv.byIkof(r.p("ikof"));
            if (order == null) throw new Http.ApiError(404, "INVOICE_NOT_FOUND", "Narudžba nije pronađena");
            for (JsonObject l : J.objs(order.get("invoiceLines"))) l.addProperty("prepStatus", "DONE");
            JsonObject table = st.byId("tables", J.integer(order, "tableId"));
            JsonObject payload = table == null ? J.obj("tableIds", List.of())
                    : J.obj("sectionId", J.integer(table, "sectionId"), "tableIds", List.of(J.i(table, "id")));
            JsonObject command = J.obj("type", "tablesChanged", "payload", payload, "timestamp", System.currentTimeMillis());
            int notified = 0;
            for (JsonObject d : st.c("devices"))
                if ("active".equals(J.str(d, "status")) && devices.publish(J.str(d, "deviceId"), "commands", command)) notified++;
            return J.obj("done", true, "notified", notified);
        });
        h.on("POST", "tables/{id}/release-chair", APP, r -> {
            JsonObject chair = st.need("tables", r.pi("id"));
            return inv.routed(J.str(r.json(), "routingIdempotencyKey"), "release-chair", () -> {
                unlock(chair);
                chair.addProperty("sessionSalesCount", 0);
                chair.addProperty("sessionSalesTotal", 0);
            });
        });
    }
}
