// Stand-in for the app's REST backend: the offline snapshot (sync/offline-data, with bcrypt PIN hashes and the
// PKCS#12 test certificate), sync/push of invoices signed on the device and offline cash deposits, sync/fic-status.
package me.jalvavia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static me.jalvavia.stub.Http.Access.APP;
import static me.jalvavia.stub.Http.Access.PRE_APP;
import static me.jalvavia.stub.Http.Access.PUBLIC;

final class Sync {
    private final Store st;
    private final Catalog cat;
    private final Invoices inv;
    private final Auth auth;
    /** Operator switch: the next pushed invoice is accepted without a FIC and fiscalized when sync/fic-status asks for it. */
    private boolean nextWithoutFic;
    /** Operator switch: the reason the next pushed invoice is rejected with, or null. */
    private String rejectNextReason;

    Sync(Store st, Catalog cat, Invoices inv, Auth auth) { this.st = st; this.cat = cat; this.inv = inv; this.auth = auth; }

    private static String sha256(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    private JsonObject snapshot(Http.Req r) throws Exception {
        JsonObject terminal = st.need("terminals", r.session.terminalId()), bu = st.businessUnitOfTerminal(terminal), c = st.company;
        JsonArray priceLists = new JsonArray();
        JsonObject plProducts = new JsonObject();
        for (JsonObject pl : st.c("priceLists")) {
            priceLists.add(J.obj("id", J.i(pl, "id"), "name", J.str(pl, "name"), "isDefault", J.bool(pl, "isDefault"),
                    "returnToDefaultPriceListAfterSale", J.bool(pl, "returnToDefaultPriceListAfterSale")));
            JsonArray ps = new JsonArray();
            for (JsonObject p : st.c("products"))
                if (Catalog.price(pl, J.i(p, "id")) != null || J.bool(p, "isRentalArticle")) ps.add(cat.syncProduct(p, pl));
            plProducts.add(String.valueOf(J.i(pl, "id")), ps);
        }
        JsonArray contacts = new JsonArray(), users = new JsonArray(), stock = new JsonArray(), recent = new JsonArray(), proformas = new JsonArray();
        for (JsonObject k : st.c("contacts"))
            contacts.add(J.obj("id", J.i(k, "id"), "name", J.str(k, "name"), "identificationNumber", J.str(k, "identificationNumber"),
                    "identificationType", J.str(k, "identificationType"), "address", J.obj("streetAndNumber", J.str(k, "street"), "city", J.str(k, "city"),
                            "zipCode", J.str(k, "postalCode"), "country", J.str(k, "country")), "city", J.str(k, "city"), "country", J.str(k, "country"),
                    "postalCode", J.str(k, "postalCode"), "email", J.str(k, "email"), "secondaryEmail", J.str(k, "secondaryEmail"),
                    "secondaryVatNumber", J.str(k, "secondaryVatNumber"), "taxCardNumber", J.str(k, "taxCardNumber"), "phone", J.str(k, "phone")));
        for (JsonObject u : st.c("users"))
            users.add(J.merge(Auth.userView(u), J.obj("pinHash", J.str(u, "pinHash"), "canSkipPin", J.bool(u, "canSkipPin"),
                    "navigationSettings", Store.copy(u.get("navigationSettings")))));
        for (JsonObject p : st.c("products")) if (J.dec(p, "stock") != null) stock.add(J.obj("productId", J.i(p, "id"), "quantity", J.d(p, "stock")));
        List<JsonObject> mine = new ArrayList<>(st.c("invoices").stream().filter(i -> J.i(i, "posTerminalId") == J.i(terminal, "id")).toList());
        for (int i = mine.size() - 1, n = 0; i >= 0 && n < 50; i--, n++) ("PROFORMA".equals(J.str(mine.get(i), "invType")) ? proformas : recent).add(mine.get(i));
        String logo = Base64.getEncoder().encodeToString(st.logoPng);
        boolean logoSame = sha256(logo).equalsIgnoreCase(String.valueOf(r.q("logoHash")));
        JsonObject address = J.o(c, "address") == null ? new JsonObject() : J.o(c, "address");
        int year = J.now().getYear();
        String today = J.now().toLocalDate().toString();
        JsonObject wh = st.byId("warehouses", J.integer(terminal, "warehouseId"));
        return J.obj("syncedAt", J.iso(J.now()), "priceLists", priceLists, "priceListProducts", plProducts,
                "categories", st.c("categories"), "vatGroups", st.c("vatGroups"),
                "measureUnits", J.arr(st.c("measureUnits"), m -> J.obj("id", J.i(m, "id"), "name", J.str(m, "name"), "code", J.str(m, "code"))),
                "contacts", contacts, "stockLevels", stock, "articleNotes", st.c("articleNotes"),
                "sessionMe", J.obj("company", J.obj("name", J.str(c, "name"), "taxNumber", J.str(c, "taxNumber"), "vatNumber", J.str(c, "vatNumber"),
                                "taxEnabled", !c.has("taxEnabled") || J.bool(c, "taxEnabled"), "invoiceLogoAssetId", J.integer(c, "invoiceLogoAssetId"),
                                "address", address, "email", J.str(c, "email"), "compactInvoiceHeader", J.str(c, "compactInvoiceHeader"),
                                "compactInvoiceNote", J.str(c, "compactInvoiceNote"), "boldBusinessUnitName", J.bool(c, "boldBusinessUnitName"),
                                "showSignatureLines", J.bool(c, "showSignatureLines")),
                        "terminal", J.obj("id", J.i(terminal, "id"), "fiscalCode", J.str(terminal, "fiscalCode"), "isMainTerminal", J.bool(terminal, "isMainTerminal"),
                                "warehouse", wh == null ? null : J.obj("id", J.i(wh, "id"), "name", J.str(wh, "name"),
                                        "businessUnit", J.obj("id", J.i(bu, "id"), "name", J.str(bu, "name"), "fiscalCode", J.str(bu, "fiscalCode"))))),
                "companyLogo", logoSame ? null : logo, "logoUnchanged", logoSame, "logoHash", sha256(logo),
                "cashDepositStatus", J.obj("registered", inv.depositToday(J.i(terminal, "id")), "date", today),
                "fiscalConfig", J.obj("softCode", J.str(c, "softCode"), "maintainerCode", J.str(c, "maintainerCode"), "isTestMode", J.bool(c, "isTestMode"),
                        "businessUnitCode", J.str(bu, "fiscalCode"), "companyAddress", J.str(address, "streetAndNumber"),
                        "companyCity", J.str(address, "city"), "companyCountry", J.str(address, "country") == null ? "MNE" : J.str(address, "country")),
                "ordinalState", J.obj("currentInvOrdNum", Invoices.currentOrdinal(terminal, year), "lastInvOrdYear", year),
                "fiscalDayState", J.obj("ordinal", J.i(J.o(terminal, "daily"), today), "date", today),
                "shutoffHint", null, "recentInvoices", recent, "recentProformaInvoices", proformas, "users", users,
                "certificate", J.obj("pfx", st.pfxBase64(), "password", st.pfxPassword, "validUntil", st.certValidUntil()));
    }

    private static JsonElement parsed(JsonElement e) {
        if (e != null && e.isJsonPrimitive()) try { return JsonParser.parseString(e.getAsString()); } catch (Exception ignored) { return null; }
        return e;
    }

    private static String camel(String snake) {
        StringBuilder sb = new StringBuilder();
        boolean up = false;
        for (char ch : snake.toCharArray()) if (ch == '_') up = true; else { sb.append(up ? Character.toUpperCase(ch) : ch); up = false; }
        return sb.toString();
    }

    private JsonObject pushInvoice(JsonObject entry, JsonObject payload, Http.Req r) {
        JsonObject d = J.o(payload, "invoiceData") != null ? J.o(payload, "invoiceData") : J.o(payload, "invoice");
        if (d == null) return fail(entry, "VALIDATION_ERROR", "FATAL_VALIDATION", "Nedostaju podaci računa");
        String ikof = J.str(payload, "ikof") != null ? J.str(payload, "ikof") : J.str(d, "ikof");
        JsonObject earlier = inv.byIkof(ikof);
        if (earlier != null) return ok(entry, J.obj("fic", J.str(J.o(earlier, "montenegroInvoice"), "fic")));
        if (rejectNextReason != null) {
            String reason = rejectNextReason;
            rejectNextReason = null;
            return fail(entry, "VALIDATION_ERROR", "FATAL_VALIDATION", reason);
        }
        Integer tid = J.integer(d, "pos_terminal_id") != null ? J.integer(d, "pos_terminal_id") : r.session.terminalId();
        JsonObject terminal = st.byId("terminals", tid);
        if (terminal == null) return fail(entry, "TERMINAL_NOT_FOUND", "FATAL_CONFIG", "Terminal ne postoji");
        ZonedDateTime issued = J.parseTs(J.str(d, "issue_datetime"), false);
        if (issued == null) return fail(entry, "VALIDATION_ERROR", "FATAL_VALIDATION", "Neispravan issue_datetime");
        if (issued.isAfter(J.now().plusMinutes(10))) return fail(entry, "DEVICE_CLOCK_IN_FUTURE", "FATAL_VALIDATION", "Vrijeme uređaja je u budućnosti");
        LocalDate day = issued.toLocalDate();
        if (st.settingInt("requireInitialDeposit", 1) == 1 && !"PROFORMA".equals(J.str(d, "inv_type")) && st.c("deposits").stream().noneMatch(x ->
                J.i(x, "posTerminalId") == tid && "INITIAL".equals(J.str(x, "operation")) && day.equals(J.day(J.str(x, "changeDateTime"))))) {
            JsonObject res = fail(entry, "CASH_DEPOSIT_NOT_REGISTERED", "BUSINESS_RULE", "Početni depozit za " + day + " nije registrovan");
            res.addProperty("skipped", true);
            return res;
        }
        int ordinal = J.i(d, "invoice_ordinal"), current = Invoices.currentOrdinal(terminal, issued.getYear());
        if (ordinal <= current) {
            JsonObject res = fail(entry, "ORDINAL_COLLISION", "ORDINAL_COLLISION", "Redni broj " + ordinal + " je već iskorišten");
            res.addProperty("currentOrdinal", current);
            return res;
        }
        inv.nextOrdinal(terminal, issued.getYear(), ordinal);
        JsonObject user = st.byId("users", J.integer(d, "operator_user_id") != null ? J.integer(d, "operator_user_id") : r.session.userId());
        JsonObject bu = st.byId("businessUnits", J.integer(d, "business_unit_id"));
        if (bu == null) bu = st.businessUnitOfTerminal(terminal);
        String fic = nextWithoutFic ? null : UUID.randomUUID().toString();
        List<JsonObject> lines = new ArrayList<>();
        JsonElement rawLines = payload.has("lineItems") ? payload.get("lineItems") : payload.get("lines");
        for (JsonObject l : J.objs(rawLines)) {
            JsonObject line = new JsonObject();
            for (Map.Entry<String, JsonElement> e : l.entrySet()) line.add(camel(e.getKey()), e.getValue());
            line.addProperty("isVatExempt", J.bool(l, "is_vat_exempt"));
            JsonObject mu = cat.unitSummary(J.integer(l, "measure_unit_id"));
            line.add("measureUnit", mu != null ? mu : J.obj("id", 0, "code", J.str(l, "measure_unit_code"), "name", J.str(l, "measure_unit_code"), "symbol", null));
            JsonObject vg = cat.vatSummary(J.integer(l, "vat_group_id"));
            line.add("vatGroup", vg != null ? vg : J.obj("id", 0, "name", J.str(l, "vat_rate") + "%", "percentage", J.str(l, "vat_rate")));
            line.addProperty("lineId", UUID.randomUUID().toString());
            lines.add(line);
        }
        JsonArray payments = new JsonArray();
        for (JsonObject p : J.objs(parsed(d.get("payment_methods"))))
            payments.add(J.obj("paymentType", J.str(p, "paymentType") != null ? J.str(p, "paymentType") : J.str(p, "type"), "amount", J.d(p, "amount"),
                    "advanceInvoiceIic", J.str(p, "advanceInvoiceIic"), "companyCardNumber", J.str(p, "companyCardNumber"), "vouchers", null));
        JsonElement snap = parsed(d.get("invoice_snapshot"));
        JsonObject stored = J.obj("id", st.nextId("invoices"), "invoiceNumber", J.str(d, "invoice_number"), "internalNumber", ordinal,
                "status", fic == null ? "PENDING_FISCALIZATION" : "FISCALIZED", "invoiceType", J.str(d, "invoice_type") == null ? "CASH" : J.str(d, "invoice_type"),
                "invType", J.str(d, "inv_type") == null ? "INVOICE" : J.str(d, "inv_type"), "iicRef", J.str(d, "iic_ref"),
                "originalIssueDateTime", J.str(d, "original_issue_datetime"), "paymentMethods", payments,
                "issueDatetime", J.str(d, "issue_datetime"), "sendDatetime", J.fiscalTs(J.now()), "payDeadline", J.str(d, "pay_deadline"),
                "taxPeriod", J.str(d, "tax_period"), "supplyDate", J.str(d, "supply_date"),
                "totalPriceWithoutVat", J.d(d, "total_price_without_vat"), "totalVatAmount", J.d(d, "total_vat_amount"),
                "totalPrice", J.d(d, "total_price"), "totalDiscount", J.d(d, "total_discount"), "notes", J.str(d, "notes"),
                "operatorCode", J.str(d, "operator_code"), "createdByUserId", user == null ? null : J.i(user, "id"),
                "invoiceSnapshot", snap != null && snap.isJsonObject() && snap.getAsJsonObject().size() > 0 ? snap
                        : J.obj("invOrdNum", ordinal, "company", inv.companySnapshot(), "tcrCode", J.str(d, "tcr_code")),
                "invoiceLines", J.el(lines), "contact", null,
                "businessUnit", J.obj("id", J.i(bu, "id"), "name", J.str(bu, "name"), "fiscalCode", J.str(bu, "fiscalCode")),
                "montenegroInvoice", J.obj("ikof", ikof, "iic", ikof, "fic", fic, "invoiceNumber", J.str(d, "invoice_number"),
                        "issueDatetime", J.str(d, "issue_datetime"), "totPrice", J.d(d, "total_price"), "qrCodeUrl", J.str(d, "qr_url")),
                "correctedByInvoiceId", null, "replacedInvoiceId", null, "createdFromInvoiceId", null, "tableId", J.integer(d, "table_id"),
                "summaryReferences", new JsonArray(), "createdAt", J.iso(J.now()), "posTerminalId", tid,
                "userId", user == null ? null : J.i(user, "id"), "isOffline", true, "offlineIdempotencyKey", J.str(d, "offline_idempotency_key"),
                "contactId", J.integer(d, "contact_id"), "signedXml", J.str(payload, "signedXml"), "sameTaxes", parsed(d.get("same_taxes")));
        for (Map.Entry<String, JsonElement> e : d.entrySet()) if (e.getKey().startsWith("customer_")) stored.add(camel(e.getKey()), e.getValue());
        JsonObject contact = st.byId("contacts", J.integer(d, "contact_id"));
        if (contact != null) stored.add("contact", J.obj("id", J.i(contact, "id"), "name", J.str(contact, "name"),
                "identificationNumber", J.str(contact, "identificationNumber"), "email", J.str(contact, "email"), "secondaryEmail", J.str(contact, "secondaryEmail")));
        try {
            inv.link(stored, new JsonObject());
        } catch (Http.ApiError e) {
            return fail(entry, e.code, "FATAL_VALIDATION", e.getMessage());
        }
        st.c("invoices").add(stored);
        nextWithoutFic = false;
        return ok(entry, J.obj("fic", fic));
    }

    private JsonObject pushDeposit(JsonObject entry, JsonObject p, Http.Req r) {
        JsonObject earlier = st.find("deposits", "clientRequestId", J.str(p, "requestUuid"));
        if (earlier != null) return ok(entry, J.obj("fcdc", J.str(earlier, "fcdc")));
        ZonedDateTime at = J.parseTs(J.str(p, "changeDateTime"), false);
        if (at == null) return fail(entry, "VALIDATION_ERROR", "FATAL_VALIDATION", "Neispravan changeDateTime");
        if (at.isAfter(J.now().plusMinutes(10))) return fail(entry, "DEVICE_CLOCK_IN_FUTURE", "FATAL_VALIDATION", "Vrijeme uređaja je u budućnosti");
        JsonObject terminal = st.byId("terminals", J.integer(p, "posTerminalId") != null ? J.integer(p, "posTerminalId") : r.session.terminalId());
        if (terminal == null) return fail(entry, "TERMINAL_NOT_FOUND", "FATAL_CONFIG", "Terminal ne postoji");
        JsonObject user = st.byId("users", J.integer(p, "operatorUserId"));
        JsonObject d = st.insert("deposits", J.obj("posTerminalId", J.i(terminal, "id"), "tcrCode", J.str(terminal, "fiscalCode"),
                "operation", String.valueOf(J.str(p, "operation")).toUpperCase(), "amount", J.r2(J.d(p, "amount")), "changeDateTime", J.fiscalTs(at),
                "clientRequestId", J.str(p, "requestUuid"), "requestId", UUID.randomUUID().toString(), "fcdc", UUID.randomUUID().toString(),
                "userId", user == null ? null : J.i(user, "id"), "operatorCode", J.str(user, "fiscalCode"), "isOffline", true));
        return ok(entry, J.obj("fcdc", J.str(d, "fcdc")));
    }

    private static long outboxId(JsonObject entry) { return entry.has("outboxId") ? entry.get("outboxId").getAsLong() : entry.get("id").getAsLong(); }

    private static JsonObject ok(JsonObject entry, JsonObject extra) {
        return J.merge(J.obj("outboxId", outboxId(entry), "entityType", J.str(entry, "entityType"), "success", true, "accepted", true), extra);
    }

    private static JsonObject fail(JsonObject entry, String code, String category, String message) {
        return J.obj("outboxId", outboxId(entry), "entityType", J.str(entry, "entityType"), "success", false, "error", message,
                "code", code, "errorCategory", category);
    }

    void register(Http h) {
        h.on("GET", "sync/offline-data", APP, this::snapshot);
        // Also from the terminal picker's (pre-app) session, which drains the outbox before a terminal switch: each
        // entry names its terminal.
        h.on("POST", "sync/push", PRE_APP, r -> {
            JsonArray results = new JsonArray();
            for (JsonObject e : J.objs(r.json().get("entries"))) {
                JsonObject payload = J.o(e, "payload") == null ? new JsonObject() : J.o(e, "payload");
                results.add(switch (String.valueOf(J.str(e, "entityType"))) {
                    case "invoice" -> pushInvoice(e, payload, r);
                    case "cash_deposit" -> pushDeposit(e, payload, r);
                    default -> fail(e, "VALIDATION_ERROR", "FATAL_VALIDATION", "Nepoznat entityType");
                });
            }
            return J.obj("results", results);
        });
        h.on("POST", "sync/fic-status", PRE_APP, r -> {
            List<String> ikofs = J.strs(r.json(), "ikofs");
            if (ikofs.size() > 50) throw new Http.ApiError(400, "VALIDATION_ERROR", "Najviše 50 IKOF-a po zahtjevu");
            JsonArray results = new JsonArray();
            for (String ikof : ikofs) {
                JsonObject i = inv.byIkof(ikof);
                if (i != null && "PENDING_FISCALIZATION".equals(J.str(i, "status"))) {   // fiscalized now, after its push
                    i.addProperty("status", "FISCALIZED");
                    J.o(i, "montenegroInvoice").addProperty("fic", UUID.randomUUID().toString());
                }
                String fic = i == null ? null : J.str(J.o(i, "montenegroInvoice"), "fic");
                results.add(J.obj("ikof", ikof, "fic", fic, "status", i == null ? "not_found" : fic != null ? "fiscalized" : "pending"));
            }
            return J.obj("results", results);
        });
        h.on("POST", "/stub/sync/next-invoice-without-fic", PUBLIC, r -> { nextWithoutFic = true; return J.obj("armed", true); });
        h.on("POST", "/stub/sync/reject-next-invoice", PUBLIC, r -> {
            rejectNextReason = J.str(r.json(), "reason") != null ? J.str(r.json(), "reason") : "Odbijeno na zahtjev operatera";
            return J.obj("armed", true, "reason", rejectNextReason);
        });
    }
}
