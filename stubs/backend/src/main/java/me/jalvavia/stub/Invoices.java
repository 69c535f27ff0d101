// Stand-in for the app's REST backend: invoices (fiscal, proforma, corrective, summary, advance), their totals and
// VAT from the lines, per-terminal ordinals, IKOF/FIC/QR, routing to the main terminal, sale outcome, e-mail,
// cash deposits and the day's-deposit check, cashiers.
package me.jalvavia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static me.jalvavia.stub.Http.Access.APP;
import static me.jalvavia.stub.Http.Access.PUBLIC;

final class Invoices {
    static final Set<String> CASH_TYPES = Set.of("BANKNOTE", "CARD", "ORDER", "ADVANCE", "SVOUCHER", "OTHER-CASH");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final Store st;
    private final Catalog cat;
    private final Devices devices;
    private final Auth auth;
    private int lineSeq = 1;
    /** The next sale is issued but its answer is cut short, as when the connection drops after the backend took it. */
    private boolean loseNextAnswer;
    /** The next sale is refused by the tax office for the company's PDV status (CIS fault code 44). */
    private boolean refuseNextForVatStatus;
    /** The next request for a list page after the first fails, as when the connection drops while scrolling. */
    private boolean failNextPage;
    /** The next sale is answered 503, as a backend that is down: the app puts it in its outbox and pushes it later. */
    private boolean failNextSale;

    Invoices(Store st, Catalog cat, Devices devices, Auth auth) { this.st = st; this.cat = cat; this.devices = devices; this.auth = auth; }

    // ── shared rules ──

    /** Counts in turnover: fiscalized, not a proforma, not a table order (those close through a SUMMARY invoice). */
    static boolean inTurnover(JsonObject inv) {
        return "FISCALIZED".equals(J.str(inv, "status")) && !"PROFORMA".equals(J.str(inv, "invType")) && !isOrder(inv);
    }

    static boolean isOrder(JsonObject inv) {
        for (JsonObject p : J.objs(inv.get("paymentMethods"))) if ("ORDER".equals(J.str(p, "paymentType"))) return true;
        return false;
    }

    static String md5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String qrUrl(String ikof, String issued, int ordinal, String buCode, String tcr, String total) {
        String host = J.bool(st.company, "isTestMode") ? "https://efitest.tax.gov.me" : "https://mapr.tax.gov.me";
        Map<String, String> q = new LinkedHashMap<>();
        q.put("iic", ikof); q.put("tin", J.str(st.company, "taxNumber")); q.put("crtd", issued); q.put("ord", String.valueOf(ordinal));
        q.put("bu", buCode); q.put("cr", tcr); q.put("sw", J.str(st.company, "softCode")); q.put("prc", total);
        StringBuilder sb = new StringBuilder(host + "/ic/#/verify?");
        q.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '?' ? "" : "&").append(k).append('=').append(URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8)));
        return sb.toString();
    }

    /** The next yearly ordinal of a terminal (the IKOF "ord"), kept on the terminal itself. */
    int nextOrdinal(JsonObject terminal, int year, Integer atLeast) {
        if (J.o(terminal, "ordinals") == null) terminal.add("ordinals", new JsonObject());
        int n = Math.max(J.i(J.o(terminal, "ordinals"), String.valueOf(year)) + 1, atLeast == null ? 0 : atLeast);
        J.o(terminal, "ordinals").addProperty(String.valueOf(year), n);
        return n;
    }

    static int currentOrdinal(JsonObject terminal, int year) { return J.i(J.o(terminal, "ordinals"), String.valueOf(year)); }

    boolean depositToday(int terminalId) {
        LocalDate today = J.now().toLocalDate();
        for (JsonObject d : st.c("deposits"))
            if (J.i(d, "posTerminalId") == terminalId && "INITIAL".equals(J.str(d, "operation")) && today.equals(J.day(J.str(d, "changeDateTime"))))
                return true;
        return false;
    }

    JsonObject companySnapshot() {
        JsonObject c = st.company, a = J.o(c, "address");
        return J.obj("name", J.str(c, "name"), "businessName", J.str(c, "name"), "pib", J.str(c, "taxNumber"), "pibFull", J.str(c, "taxNumber"),
                "taxNumber", J.str(c, "taxNumber"), "pdv", J.str(c, "vatNumber"),
                "address", a == null ? null : J.obj("streetAndNumber", J.str(a, "streetAndNumber"), "city", J.str(a, "city"), "zipCode", J.str(a, "zipCode")),
                "email", J.str(c, "email"), "website", J.str(c, "website"), "invoiceLogoAssetId", J.integer(c, "invoiceLogoAssetId"),
                "boldBusinessUnitName", J.bool(c, "boldBusinessUnitName"), "showSignatureLines", J.bool(c, "showSignatureLines"),
                "compactInvoiceHeader", J.str(c, "compactInvoiceHeader"), "compactInvoiceNote", J.str(c, "compactInvoiceNote"),
                "taxEnabled", !c.has("taxEnabled") || J.bool(c, "taxEnabled"));
    }

    // ── lines and totals (data/sync/fiscal/InvoiceCalculation.kt is the reference) ──

    private JsonObject line(JsonObject li, int lineNumber) {
        JsonObject product = st.byId("products", J.integer(li, "productId"));
        Integer vgId = J.integer(li, "vatGroupId");
        if ((vgId == null || vgId == 0) && product != null) vgId = J.integer(product, "vatGroupId");
        JsonObject vg = st.byId("vatGroups", vgId);
        if (vg == null) throw new Http.ApiError(400, "VALIDATION_ERROR", "Stavka " + lineNumber + ": nepoznata PDV grupa");
        Integer muId = J.integer(li, "measureUnitId");
        if ((muId == null || muId == 0) && product != null) muId = J.integer(product, "measureUnitId");
        JsonObject mu = cat.unitSummary(muId);
        if (mu == null) mu = J.obj("id", 0, "code", "KOM", "name", "Komad", "symbol", "kom");
        BigDecimal unit = J.dec(li, "unitPriceWithVat");
        if (unit == null && product != null) unit = Catalog.price(cat.defaultPriceList(), J.i(product, "id"));
        if (unit == null) throw new Http.ApiError(400, "VALIDATION_ERROR", "Stavka " + lineNumber + ": nedostaje cijena");
        BigDecimal qty = J.d(li, "quantity"), disc = J.d(li, "discountPercent"), rate = new BigDecimal(J.str(vg, "percentage"));
        BigDecimal unitAfterDiscount = unit.multiply(BigDecimal.ONE.subtract(disc.divide(HUNDRED)));
        BigDecimal priceAfterVat = unitAfterDiscount.multiply(qty).setScale(4, RoundingMode.HALF_UP);
        BigDecimal vatAmount = priceAfterVat.multiply(rate).divide(HUNDRED.add(rate), 4, RoundingMode.HALF_UP);
        BigDecimal priceBeforeVat = priceAfterVat.subtract(vatAmount).setScale(4, RoundingMode.HALF_UP);
        BigDecimal unitBefore = qty.signum() != 0 ? priceBeforeVat.divide(qty, 4, RoundingMode.HALF_UP) : BigDecimal.ZERO.setScale(4);
        String name = J.str(li, "name") != null ? J.str(li, "name") : product != null ? J.str(product, "name") : "Artikal";
        String categoryType = null;
        if (product != null && !J.ints(product, "categoryIds").isEmpty())
            categoryType = J.str(st.byId("categories", J.ints(product, "categoryIds").get(0)), "type");
        return J.obj("id", lineSeq++, "lineNumber", lineNumber, "productId", product == null ? null : J.i(product, "id"), "name", name,
                "code", J.str(li, "code") != null ? J.str(li, "code") : product == null ? null : J.str(product, "sku"),
                "barcode", J.str(li, "barcode"), "quantity", qty.setScale(3, RoundingMode.HALF_UP),
                "unitPriceBeforeVat", unitBefore, "unitPriceAfterVat", unitAfterDiscount.setScale(4, RoundingMode.HALF_UP),
                "originalUnitPriceAfterVat", unit, "priceBeforeVat", priceBeforeVat, "vatAmount", vatAmount, "priceAfterVat", priceAfterVat,
                "vatRate", rate.setScale(4, RoundingMode.HALF_UP), "isVatExempt", J.str(vg, "exemptionCode") != null,
                "vatExemptionCode", J.str(vg, "exemptionCode"), "discountPercent", disc, "note", J.str(li, "note"),
                "measureUnit", mu, "vatGroup", cat.vatSummary(J.i(vg, "id")), "segmentIndex", J.i(li, "segmentIndex"),
                "lineId", UUID.randomUUID().toString(), "categoryType", categoryType, "prepStatus", "PENDING", "served", false);
    }

    private static void totals(JsonObject inv, List<JsonObject> lines) {
        BigDecimal before = BigDecimal.ZERO, vat = BigDecimal.ZERO, discount = BigDecimal.ZERO;
        Map<String, JsonObject> same = new LinkedHashMap<>();
        for (JsonObject l : lines) {
            before = before.add(J.d(l, "priceBeforeVat"));
            vat = vat.add(J.d(l, "vatAmount"));
            BigDecimal d = J.d(l, "discountPercent");
            if (d.signum() > 0 && d.compareTo(HUNDRED) < 0)
                discount = discount.add(J.d(l, "unitPriceAfterVat").multiply(J.d(l, "quantity"))
                        .divide(BigDecimal.ONE.subtract(d.divide(HUNDRED)), 4, RoundingMode.HALF_UP).subtract(J.d(l, "priceAfterVat")));
            String key = J.str(l, "vatRate") + "|" + J.str(l, "vatExemptionCode");
            JsonObject s = same.computeIfAbsent(key, k -> J.obj("numOfItems", 0, "priceBeforeVat", BigDecimal.ZERO, "vatRate", J.d(l, "vatRate"),
                    "vatAmount", BigDecimal.ZERO, "exemptionCode", J.str(l, "vatExemptionCode")));
            s.addProperty("numOfItems", J.i(s, "numOfItems") + 1);
            s.add("priceBeforeVat", J.el(J.d(s, "priceBeforeVat").add(J.d(l, "priceBeforeVat"))));
            s.add("vatAmount", J.el(J.d(s, "vatAmount").add(J.d(l, "vatAmount"))));
        }
        for (JsonObject s : same.values()) { s.add("priceBeforeVat", J.el(J.r2(J.d(s, "priceBeforeVat")))); s.add("vatAmount", J.el(J.r2(J.d(s, "vatAmount")))); }
        inv.add("totalPriceWithoutVat", J.el(J.r2(before)));
        inv.add("totalVatAmount", J.el(J.r2(vat)));
        inv.add("totalPrice", J.el(J.r2(before.add(vat))));
        inv.add("totalDiscount", J.el(J.r2(discount)));
        inv.add("sameTaxes", J.el(new ArrayList<>(same.values())));
    }

    // ── create ──

    JsonObject response(JsonObject inv, String correlationId) {
        JsonObject mi = J.o(inv, "montenegroInvoice");
        return J.obj("invoiceId", J.i(inv, "id"), "accepted", correlationId == null ? null : true, "correlationId", correlationId,
                "invoiceNumber", J.str(inv, "invoiceNumber"), "fic", J.str(mi, "fic"), "ikof", J.str(mi, "ikof"), "iic", J.str(mi, "iic"),
                "issueDatetime", J.str(inv, "issueDatetime"), "totalPrice", J.money(J.d(inv, "totalPrice")), "qrCodeUrl", J.str(mi, "qrCodeUrl"),
                "pdfUrl", null, "invoice", inv);
    }

    private JsonObject create(Http.Req r, boolean proforma) {
        JsonObject q = r.json();
        String invType = proforma ? "PROFORMA" : J.str(q, "invType") == null ? "INVOICE" : J.str(q, "invType").toUpperCase();
        proforma = proforma || invType.equals("PROFORMA");
        for (String key : List.of("offlineIdempotencyKey", "routingIdempotencyKey")) {
            JsonObject earlier = key == null ? null : st.find("invoices", key, J.str(q, key));
            if (earlier != null) return response(earlier, routingOf(J.i(earlier, "id")));
        }
        if (("CORRECTIVE".equals(invType) || "CREDIT_NOTE".equals(invType)) && J.str(q, "iicRef") != null && byIkof(J.str(q, "iicRef")) == null)
            throw new Http.ApiError(400, "FISC_VALIDATION_FAILED", "Originalni račun nije pronađen");
        Integer tid = J.integer(q, "posTerminalId") != null && J.i(q, "posTerminalId") > 0 ? J.integer(q, "posTerminalId") : r.session.terminalId();
        JsonObject terminal = st.byId("terminals", tid);
        if (terminal == null) throw new Http.ApiError(404, "TERMINAL_NOT_FOUND", "Terminal ne postoji");
        String problem = auth.terminalProblem(terminal);
        if (problem != null) throw new Http.ApiError(403, problem, "Terminal se ne može koristiti: " + problem);
        JsonObject user = st.need("users", r.session.userId());
        JsonObject bu = st.byId("businessUnits", J.integer(q, "businessUnitId"));
        if (bu == null) bu = st.businessUnitOfTerminal(terminal);
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject li : J.objs(q.get("lineItems"))) lines.add(line(li, lines.size() + 1));
        if ("SUMMARY".equals(invType) && lines.isEmpty())      // a table closed: one invoice over its orders' lines
            for (String ikof : J.strs(q, "selectedOrderIkofs"))
                for (JsonObject l : byIkof(ikof) == null ? List.<JsonObject>of() : J.objs(byIkof(ikof).get("invoiceLines")))
                    lines.add(line(J.obj("productId", J.integer(l, "productId"), "name", J.str(l, "name"), "quantity", J.d(l, "quantity"),
                            "unitPriceWithVat", J.d(l, "originalUnitPriceAfterVat"), "vatGroupId", J.i(J.o(l, "vatGroup"), "id"),
                            "measureUnitId", J.i(J.o(l, "measureUnit"), "id"), "discountPercent", J.d(l, "discountPercent")), lines.size() + 1));
        if (lines.isEmpty()) throw new Http.ApiError(400, "VALIDATION_ERROR", "Račun mora imati bar jednu stavku");
        if (!proforma && st.settingInt("requireInitialDeposit", 1) == 1 && !depositToday(J.i(terminal, "id")))
            throw new Http.ApiError(400, "CASH_DEPOSIT_NOT_REGISTERED", "Početni depozit za danas nije registrovan");

        JsonObject inv = new JsonObject();
        totals(inv, lines);
        JsonArray payments = new JsonArray();
        for (JsonObject p : J.objs(q.get("paymentItems")))
            payments.add(J.obj("paymentType", J.str(p, "type") == null ? J.str(p, "paymentType") : J.str(p, "type"), "amount", J.r2(J.d(p, "amount")),
                    "advanceInvoiceIic", J.str(p, "advanceInvoiceIic"), "companyCardNumber", J.str(p, "companyCardNumber"), "vouchers", Store.copy(p.get("vouchers"))));
        if (payments.isEmpty()) payments.add(J.obj("paymentType", "BANKNOTE", "amount", J.d(inv, "totalPrice"), "advanceInvoiceIic", null,
                "companyCardNumber", null, "vouchers", null));
        boolean cash = false;
        for (JsonObject p : J.objs(payments)) cash |= CASH_TYPES.contains(String.valueOf(J.str(p, "paymentType")).toUpperCase());

        ZonedDateTime now = J.now();
        String issued = J.fiscalTs(now), tcr = J.str(terminal, "fiscalCode"), buCode = J.str(bu, "fiscalCode");
        String invoiceNumber, ikof = null, fic = null, qr = null;
        int ordinal = 0;
        if (proforma) {
            invoiceNumber = "PR-" + (st.c("invoices").stream().filter(i -> "PROFORMA".equals(J.str(i, "invType"))).count() + 1) + "/" + now.getYear();
        } else {
            Integer pre = J.integer(q, "preSignedOrdinal");
            boolean usePre = pre != null && pre > currentOrdinal(terminal, now.getYear()) && J.str(q, "preSignedIkof") != null;
            ordinal = nextOrdinal(terminal, now.getYear(), usePre ? pre : null);
            invoiceNumber = usePre && J.str(q, "preSignedInvoiceNumber") != null ? J.str(q, "preSignedInvoiceNumber")
                    : buCode + "/" + ordinal + "/" + now.getYear() + "/" + tcr;
            String total = J.money(J.d(inv, "totalPrice"));
            ikof = usePre ? J.str(q, "preSignedIkof") : md5Hex(String.join("|", J.str(st.company, "taxNumber"), issued, invoiceNumber, buCode, tcr,
                    J.str(st.company, "softCode"), total));
            fic = UUID.randomUUID().toString();
            qr = qrUrl(ikof, issued, ordinal, buCode, tcr, total);
        }
        if (J.o(terminal, "daily") == null) terminal.add("daily", new JsonObject());
        String dayKey = now.toLocalDate().toString();
        int daily = J.i(J.o(terminal, "daily"), dayKey) + 1;
        J.o(terminal, "daily").addProperty(dayKey, daily);

        JsonObject contact = st.byId("contacts", J.integer(q, "contactId"));
        String customerName = J.str(q, "customerName") != null ? J.str(q, "customerName") : J.str(contact, "name");
        inv.addProperty("id", st.nextId("invoices"));
        J.merge(inv, J.obj("invoiceNumber", invoiceNumber, "internalNumber", proforma ? null : ordinal, "status", proforma ? "DRAFT" : "FISCALIZED",
                "invoiceType", cash ? "CASH" : "NONCASH", "invType", invType, "iicRef", J.str(q, "iicRef"),
                "originalIssueDateTime", J.str(q, "originalIssueDateTime"), "paymentMethods", payments, "issueDatetime", issued, "sendDatetime", issued,
                "payDeadline", J.str(q, "payDeadline"), "taxPeriod", J.str(q, "taxPeriod"), "supplyDate", J.str(q, "supplyDate"),
                "customerName", customerName,
                "customerIdNumber", J.str(q, "customerIdNumber") != null ? J.str(q, "customerIdNumber") : J.str(contact, "identificationNumber"),
                "customerIdentificationType", J.str(q, "customerIdentificationType") != null ? J.str(q, "customerIdentificationType") : J.str(contact, "identificationType"),
                "customerSecondaryVatNumber", J.str(q, "customerSecondaryVatNumber"), "customerTaxCardNumber", J.str(q, "customerTaxCardNumber"),
                "customerAddress", J.str(q, "customerAddress") != null ? J.str(q, "customerAddress") : J.str(contact, "street"),
                "customerCity", J.str(q, "customerCity") != null ? J.str(q, "customerCity") : J.str(contact, "city"),
                "customerPostalCode", J.str(q, "customerPostalCode") != null ? J.str(q, "customerPostalCode") : J.str(contact, "postalCode"),
                "customerCountry", J.str(q, "customerCountry") != null ? J.str(q, "customerCountry") : J.str(contact, "country"),
                "customerPhone", J.str(q, "customerPhone") != null ? J.str(q, "customerPhone") : J.str(contact, "phone"),
                "customerEmail", J.str(q, "customerEmail") != null ? J.str(q, "customerEmail") : J.str(contact, "email"),
                "notes", J.str(q, "notes"), "operatorCode", J.str(user, "fiscalCode"), "createdByUserId", J.i(user, "id"),
                "invoiceSnapshot", J.obj("invOrdNum", proforma ? null : ordinal, "company", companySnapshot(),
                        "operator", J.obj("name", J.str(user, "firstName") + " " + J.str(user, "lastName"), "code", J.str(user, "fiscalCode")),
                        "businessUnit", J.obj("name", J.str(bu, "name"), "fiscalCode", buCode, "address", Store.copy(bu.get("address"))),
                        "posTerminal", J.obj("label", J.str(terminal, "label"), "code", tcr), "tcrCode", tcr, "dailyOrderNumber", daily),
                "invoiceLines", J.el(lines),
                "contact", contact == null ? null : J.obj("id", J.i(contact, "id"), "name", J.str(contact, "name"),
                        "identificationNumber", J.str(contact, "identificationNumber"), "email", J.str(contact, "email"),
                        "secondaryEmail", J.str(contact, "secondaryEmail")),
                "businessUnit", J.obj("id", J.i(bu, "id"), "name", J.str(bu, "name"), "fiscalCode", buCode),
                "montenegroInvoice", proforma ? null : J.obj("ikof", ikof, "iic", ikof, "fic", fic, "invoiceNumber", invoiceNumber,
                        "issueDatetime", issued, "totPrice", J.d(inv, "totalPrice"), "qrCodeUrl", qr),
                "correctedByInvoiceId", null, "replacedInvoiceId", J.integer(q, "replacedInvoiceId"),
                "createdFromInvoiceId", J.integer(q, "createdFromInvoiceId"), "tableId", J.integer(q, "tableId"),
                "tableName", J.str(q, "tableName"), "sectionName", J.str(q, "sectionName"), "summaryReferences", new JsonArray(),
                "consumedBySummaryId", null, "consumedBySummary", null, "createdAt", J.iso(now),
                "posTerminalId", J.i(terminal, "id"), "userId", J.i(user, "id"), "isOffline", false,
                "offlineIdempotencyKey", J.str(q, "offlineIdempotencyKey"), "routingIdempotencyKey", J.str(q, "routingIdempotencyKey"),
                "targetKind", J.str(q, "targetKind"), "contactId", J.integer(q, "contactId")));
        link(inv, q);
        st.c("invoices").add(inv);
        return response(inv, proforma ? null : route(inv, terminal));
    }

    /** Corrective, summary, advance and table links of a new invoice. */
    void link(JsonObject inv, JsonObject q) {
        String invType = J.str(inv, "invType");
        if (("CORRECTIVE".equals(invType) || "CREDIT_NOTE".equals(invType)) && J.str(inv, "iicRef") != null) {
            JsonObject orig = byIkof(J.str(inv, "iicRef"));
            if (orig == null) throw new Http.ApiError(400, "FISC_VALIDATION_FAILED", "Originalni račun nije pronađen");
            orig.addProperty("correctedByInvoiceId", J.i(inv, "id"));
            if (J.integer(inv, "replacedInvoiceId") == null) inv.addProperty("replacedInvoiceId", J.i(orig, "id"));
            if (J.str(inv, "originalIssueDateTime") == null) inv.addProperty("originalIssueDateTime", J.str(orig, "issueDatetime"));
            // The waiter who issued the original is settled for it: the storno names whom it settled.
            if (J.bool(q, "settleIssuingWaiter")) inv.addProperty("settledWaiterUserId", J.integer(orig, "createdByUserId"));
        }
        JsonArray refs = new JsonArray();
        for (String ikof : J.strs(q, "selectedOrderIkofs")) {
            JsonObject order = byIkof(ikof);
            if (order == null) continue;
            order.addProperty("consumedBySummaryId", J.i(inv, "id"));
            order.add("consumedBySummary", J.obj("id", J.i(inv, "id"), "invoiceNumber", J.str(inv, "invoiceNumber")));
            refs.add(J.obj("ikof", ikof, "issueDateTime", J.str(order, "issueDatetime"), "amount", J.d(order, "totalPrice"),
                    "orderInvoiceNumber", J.str(order, "invoiceNumber")));
            JsonObject table = st.byId("tables", J.integer(order, "tableId"));
            if (table != null && st.c("invoices").stream().noneMatch(o -> isOrder(o) && J.integer(o, "consumedBySummaryId") == null
                    && J.integer(o, "correctedByInvoiceId") == null && J.i(table, "id") == J.i(o, "tableId"))) Tables.unlock(table);
        }
        inv.add("summaryReferences", refs);
        for (JsonObject p : J.objs(inv.get("paymentMethods"))) {
            JsonObject adv = J.str(p, "advanceInvoiceIic") == null ? null : byIkof(J.str(p, "advanceInvoiceIic"));
            if (adv != null) adv.addProperty("usedByInvoiceId", J.i(inv, "id"));
        }
        JsonObject table = st.byId("tables", J.integer(inv, "tableId"));
        if (table != null) {
            JsonObject section = st.byId("sections", J.integer(table, "sectionId"));
            if (J.str(inv, "tableName") == null) inv.addProperty("tableName", J.str(table, "label"));
            if (J.str(inv, "sectionName") == null && section != null) inv.addProperty("sectionName", J.str(section, "name"));
            JsonObject user = st.byId("users", J.integer(inv, "userId"));
            if (J.str(inv, "targetKind") != null) {           // a chair rented or sold on
                Tables.lock(table, user);
                table.addProperty("sessionSalesCount", J.i(table, "sessionSalesCount") + 1);
                table.add("sessionSalesTotal", J.el(J.d(table, "sessionSalesTotal").add(J.d(inv, "totalPrice"))));
            } else if (isOrder(inv) && J.integer(table, "lockedByUserId") == null) {
                Tables.lock(table, user);
            }
        }
    }

    /** A sale from a terminal that is not the main one, carrying a routing key, is routed to the main terminal. */
    private String route(JsonObject inv, JsonObject source) {
        if (J.str(inv, "routingIdempotencyKey") == null || J.bool(source, "isMainTerminal")) return null;
        JsonObject main = null;
        for (JsonObject t : st.c("terminals")) if (J.bool(t, "isMainTerminal") && J.bool(t, "isActive")) main = t;
        if (main == null) return null;
        String corr = UUID.randomUUID().toString();
        String mainDevice = devices.deviceOfTerminal(J.i(main, "id"));
        // The main terminal prints only while its device is heard online on MQTT; else the source prints.
        boolean mainOnline = mainDevice != null && "online".equals(J.str(J.o(st.find("devices", "deviceId", mainDevice), "mqttStatus"), "status"));
        boolean printedAtMain = mainOnline && devices.publish(mainDevice, "print",
                J.obj("type", "routedInvoice", "data", J.obj("correlationId", corr, "ikof", J.str(J.o(inv, "montenegroInvoice"), "ikof"),
                        "sourceTerminalId", J.i(source, "id"), "invoice", inv), "timestamp", System.currentTimeMillis()));
        st.c("routings").add(J.obj("correlationId", corr, "invoiceId", J.i(inv, "id"), "status", "success",
                "printedAt", printedAtMain ? "main" : "source", "printSucceeded", printedAtMain ? null : false));
        return corr;
    }

    String routingOf(int invoiceId) {
        for (JsonObject rt : st.c("routings")) if (J.integer(rt, "invoiceId") != null && J.i(rt, "invoiceId") == invoiceId) return J.str(rt, "correlationId");
        return null;
    }

    /** A table operation answered through routing, recorded as done; a repeated key gets the first answer and no second run. */
    JsonObject routed(String key, String note, Runnable op) {
        JsonObject earlier = st.find("routings", "routingIdempotencyKey", key);
        if (earlier == null) {
            op.run();
            earlier = J.obj("correlationId", UUID.randomUUID().toString(), "routingIdempotencyKey", key, "invoiceId", null,
                    "status", "success", "printedAt", null, "note", note);
            st.c("routings").add(earlier);
        }
        return J.obj("accepted", true, "correlationId", J.str(earlier, "correlationId"));
    }

    JsonObject byIkof(String ikof) {
        for (JsonObject i : st.c("invoices")) if (ikof != null && ikof.equalsIgnoreCase(J.str(J.o(i, "montenegroInvoice"), "ikof"))) return i;
        return null;
    }

    // ── list ──

    List<JsonObject> filter(Http.Req r) {
        String search = r.q("search", "invoiceNumber"), invType = r.q("invType", "invoiceType", "type"), exclude = r.q("excludeInvType", "excludeTypes");
        String op = r.q("operatorCode"), pay = r.q("paymentMethod");
        ZonedDateTime from = J.parseTs(r.q("startDate", "fromDate"), false), to = J.parseTs(r.q("endDate", "toDate"), true);
        Integer term = r.qi("posTerminalId", "posId", "terminalId"), contact = r.qi("contactId"), table = r.qi("tableId");
        boolean unconsumed = Boolean.TRUE.equals(r.qb("unconsumedOnly"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : st.c("invoices")) {
            String t = J.str(i, "invType"), ikof = J.str(J.o(i, "montenegroInvoice"), "ikof");
            if (invType != null && !List.of(invType.split(",")).contains(t) && !invType.equals(J.str(i, "invoiceType"))) continue;
            if (exclude != null && List.of(exclude.split(",")).contains(t)) continue;
            if (search != null && !Catalog.contains(J.str(i, "invoiceNumber"), search) && !Catalog.contains(J.str(i, "customerName"), search)
                    && !Catalog.contains(ikof, search)) continue;
            ZonedDateTime at = J.parseTs(J.str(i, "issueDatetime"), false);
            if (from != null && at.isBefore(from) || to != null && at.isAfter(to)) continue;
            if (term != null && J.i(i, "posTerminalId") != term) continue;
            if (op != null && !op.equals(J.str(i, "operatorCode"))) continue;
            if (pay != null && J.objs(i.get("paymentMethods")).stream().noneMatch(p -> pay.equals(J.str(p, "paymentType")))) continue;
            if (contact != null && !contact.equals(J.integer(i, "contactId"))) continue;
            if (table != null && !table.equals(J.integer(i, "tableId"))) continue;
            if (unconsumed && (!isOrder(i) || J.integer(i, "consumedBySummaryId") != null || J.integer(i, "correctedByInvoiceId") != null)) continue;
            out.add(i);
        }
        String sortBy = r.q("sortBy", "orderBy");
        if (sortBy == null && !r.query.containsKey("sortBy")) sortBy = "createdAt";
        if (sortBy != null) Catalog.sort(out, sortBy.equals("createdAt") ? "id" : sortBy, r.q("order", "orderDir"), "id");
        return out;
    }

    private boolean unusedAdvance(JsonObject i) {
        return "ADVANCE".equals(J.str(i, "invType")) && "FISCALIZED".equals(J.str(i, "status")) && J.integer(i, "usedByInvoiceId") == null
                && J.integer(i, "correctedByInvoiceId") == null;
    }

    // ── routes ──

    void register(Http h) {
        h.on("POST", "fiscal/invoices", APP, r -> {
            if (failNextSale) {
                failNextSale = false;
                throw new Http.ApiError(503, "SERVICE_UNAVAILABLE", "Servis trenutno nije dostupan");
            }
            if (refuseNextForVatStatus) {
                refuseNextForVatStatus = false;
                String message = "Poreska uprava vodi firmu van sistema PDV-a. (Code=44)";
                return new Http.Raw(400, "application/json", J.GSON.toJson(J.obj("message", message, "code", "FISC_VALIDATION_FAILED",
                        "payload", J.obj("message", message, "soapFaultDetail", J.obj("code", 44),
                                "vatStatusMismatch", J.obj("taxOfficeInVat", false, "action", "block")))).getBytes(StandardCharsets.UTF_8));
            }
            JsonObject out = create(r, false);
            if (!loseNextAnswer) return out;
            loseNextAnswer = false;
            return new Http.Raw(200, "application/json", "{\"message\":\"OK\",\"data\":{\"invoiceId\":".getBytes(StandardCharsets.UTF_8));
        });
        h.on("POST", "/stub/invoices/lose-next-answer", PUBLIC, r -> { loseNextAnswer = true; return J.obj("armed", true); });
        h.on("POST", "/stub/invoices/refuse-next-for-vat-status", PUBLIC, r -> { refuseNextForVatStatus = true; return J.obj("armed", true); });
        h.on("POST", "invoices", APP, r -> create(r, true));
        h.on("POST", "/stub/invoices/fail-next-page", PUBLIC, r -> { failNextPage = true; return J.obj("armed", true); });
        h.on("POST", "/stub/invoices/fail-next-sale", PUBLIC, r -> { failNextSale = true; return J.obj("armed", true); });
        h.on("GET", "fiscal/invoices", APP, r -> {
            Integer asked = r.qi("page");
            if (failNextPage && asked != null && asked > 1) {
                failNextPage = false;
                throw new Http.ApiError(503, "SERVICE_UNAVAILABLE", "Servis trenutno nije dostupan");
            }
            JsonObject page = Catalog.paged(filter(r), r.qi("page"), r.qi("perPage", "limit", "size", "pageSize"));
            JsonObject pg = J.o(page, "pagination");
            page.add("pagination", J.obj("page", J.i(pg, "page"), "perPage", J.i(pg, "perPage"), "total", J.i(pg, "total"), "totalPages", J.i(pg, "totalPages")));
            return page;
        });
        h.on("GET", "fiscal/invoices/{id}", APP, r -> st.need("invoices", r.pi("id")));
        h.on("GET", "fiscal/invoices/by-ikof/{ikof}", APP, r -> {
            JsonObject i = byIkof(r.p("ikof"));
            if (i == null) throw new Http.ApiError(404, "INVOICE_NOT_FOUND", "Račun nije pronađen");
            return i;
        });
        h.on("GET", "fiscal/invoices/available-advances", APP, r -> {
            Integer contact = r.qi("contactId");
            return st.c("invoices").stream().filter(i -> unusedAdvance(i) && (contact == null || contact.equals(J.integer(i, "contactId")))).toList();
        });
        h.on("GET", "fiscal/invoices/orphaned-advances", APP, r ->
                st.c("invoices").stream().filter(i -> unusedAdvance(i) && J.integer(i, "contactId") == null).toList());
        h.on("GET", "fiscal/invoices/orphaned-advances/count", APP, r ->
                J.obj("count", st.c("invoices").stream().filter(i -> unusedAdvance(i) && J.integer(i, "contactId") == null).count()));
        h.on("GET", "fiscal/invoices/export", APP, r -> {
            StringBuilder csv = new StringBuilder("id;invoiceNumber;invType;issueDatetime;operatorCode;customerName;totalPriceWithoutVat;totalVatAmount;totalPrice;ikof;fic\n");
            for (JsonObject i : filter(r))
                csv.append(String.join(";", J.str(i, "id"), J.str(i, "invoiceNumber"), J.str(i, "invType"), J.str(i, "issueDatetime"),
                        J.str(i, "operatorCode"), String.valueOf(J.str(i, "customerName")), J.str(i, "totalPriceWithoutVat"), J.str(i, "totalVatAmount"),
                        J.str(i, "totalPrice"), String.valueOf(J.str(J.o(i, "montenegroInvoice"), "ikof")),
                        String.valueOf(J.str(J.o(i, "montenegroInvoice"), "fic")))).append('\n');
            return Http.bytes("text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
        });
        h.on("GET", "fiscal/sale-outcome/{key}", APP, r -> {
            JsonObject i = st.find("invoices", "offlineIdempotencyKey", r.p("key"));
            return i == null ? J.obj("status", "not_found", "result", null) : J.obj("status", "found", "result", response(i, routingOf(J.i(i, "id"))));
        });
        h.on("GET", "fiscal/routing-status/{correlationId}", APP, r -> {
            JsonObject rt = st.find("routings", "correlationId", r.p("correlationId"));
            if (rt == null) throw new Http.ApiError(404, "NOT_FOUND", "Nepoznat correlationId");
            JsonObject inv = st.byId("invoices", J.integer(rt, "invoiceId"));
            boolean atSource = "source".equals(J.str(rt, "printedAt"));
            return J.obj("correlationId", J.str(rt, "correlationId"), "status", J.str(rt, "status"), "pending", false,
                    "invoiceNumber", J.str(inv, "invoiceNumber"), "error", null, "printedAt", J.str(rt, "printedAt"),
                    "printSucceeded", J.get(rt, "printSucceeded") == null ? null : J.bool(rt, "printSucceeded"),
                    "invoiceForLocalPrint", atSource ? inv : null, "ikof", J.str(J.o(inv, "montenegroInvoice"), "ikof"));
        });
        h.on("POST", "fiscal/receipt-printed-at-source", APP, r -> {
            JsonObject rt = st.find("routings", "correlationId", J.str(r.json(), "correlationId"));
            if (rt == null) return J.obj("accepted", false);
            rt.addProperty("printSucceeded", true);
            rt.addProperty("printedAtSourceAt", J.iso(J.now()));
            return J.obj("accepted", true);
        });
        h.on("POST", "invoices/{id}/email", APP, r -> {
            JsonObject inv = st.need("invoices", r.pi("id"));
            List<String> to = J.strs(r.json(), "recipients");
            if (to.isEmpty() || to.stream().anyMatch(a -> !a.contains("@"))) throw new Http.ApiError(400, "VALIDATION_ERROR", "Neispravna adresa primaoca");
            JsonObject mail = st.insert("emails", J.obj("invoiceId", J.i(inv, "id"), "recipients", J.el(to), "subject", J.str(r.json(), "subject"),
                    "body", J.str(r.json(), "body"), "format", J.str(r.json(), "format"), "status", "queued", "createdAt", J.iso(J.now())));
            return J.obj("emailMessageId", J.i(mail, "id"), "status", "queued");
        });

        h.on("POST", "fiscal/cash-deposits", APP, r -> {
            JsonObject q = r.json();
            JsonObject earlier = st.find("deposits", "clientRequestId", J.str(q, "clientRequestId"));
            if (earlier != null) return depositResponse(earlier);
            if (refuseNextDepositForClock) {
                refuseNextDepositForClock = false;
                throw new Http.ApiError(400, "DEVICE_CLOCK_IN_FUTURE", "Vrijeme uređaja je u budućnosti");
            }
            String op = J.str(q, "operation") == null ? "" : J.str(q, "operation").toUpperCase();
            if (!op.equals("INITIAL") && !op.equals("WITHDRAW")) throw new Http.ApiError(400, "VALIDATION_ERROR", "Operacija mora biti INITIAL ili WITHDRAW");
            BigDecimal amount = J.d(q, "amount");
            if (amount.signum() < 0) throw new Http.ApiError(400, "VALIDATION_ERROR", "Iznos ne može biti negativan");
            int tid = J.integer(q, "posTerminalId") != null && J.i(q, "posTerminalId") > 0 ? J.i(q, "posTerminalId") : r.session.terminalId();
            JsonObject terminal = st.need("terminals", tid);
            ZonedDateTime at = J.parseTs(J.str(q, "changeDateTime"), false);
            JsonObject user = st.need("users", r.session.userId());
            return depositResponse(st.insert("deposits", J.obj("posTerminalId", tid, "tcrCode", J.str(terminal, "fiscalCode"), "operation", op,
                    "amount", J.r2(amount), "changeDateTime", J.fiscalTs(at == null ? J.now() : at), "clientRequestId", J.str(q, "clientRequestId"),
                    "requestId", UUID.randomUUID().toString(), "fcdc", UUID.randomUUID().toString(), "userId", J.i(user, "id"),
                    "operatorCode", J.str(user, "fiscalCode"), "isOffline", false)));
        });
        h.on("POST", "/stub/deposits/refuse-next-for-clock", PUBLIC, r -> { refuseNextDepositForClock = true; return J.obj("armed", true); });
        h.on("GET", "fiscal/cash-deposits/check/{posTerminalId}", APP, r -> {
            int tid = st.need("terminals", r.pi("posTerminalId")).get("id").getAsInt();
            JsonObject last = null;
            LocalDate today = J.now().toLocalDate();
            for (JsonObject d : st.c("deposits"))
                if (J.i(d, "posTerminalId") == tid && "INITIAL".equals(J.str(d, "operation")) && today.equals(J.day(J.str(d, "changeDateTime")))) last = d;
            return J.obj("registered", last != null, "deposit", last == null ? null : J.obj("amount", J.d(last, "amount"), "operation", J.str(last, "operation")),
                    "certificate", certificateHint(), "shutoff", null);
        });
        h.on("GET", "users/cashiers", APP, r -> Catalog.paged(J.objs(J.arr(st.c("users"), u -> J.obj("id", J.i(u, "id"), "email", J.str(u, "email"),
                "firstName", J.str(u, "firstName"), "lastName", J.str(u, "lastName")))), r.qi("page"), r.qi("perPage", "size", "limit")));
        h.on("GET", "certificates", APP, r -> List.of(st.certificateView()));
    }

    /** The next cash deposit is refused as if the device's clock were ahead of the server's. */
    private boolean refuseNextDepositForClock;

    JsonObject certificateHint() {
        long days = java.time.Duration.between(J.now().toInstant(), st.cert.getNotAfter().toInstant()).toDays();
        return J.obj("validUntil", st.certValidUntil(), "daysLeft", days, "status", days < 0 ? "EXPIRED" : days < 30 ? "EXPIRING" : "VALID");
    }

    static JsonObject depositResponse(JsonObject d) {
        return J.obj("requestId", J.str(d, "requestId"), "tcrCode", J.str(d, "tcrCode"), "operation", J.str(d, "operation"),
                "changeDateTime", J.str(d, "changeDateTime"), "cashAmount", J.d(d, "amount"), "status", "REGISTERED", "fcdc", J.str(d, "fcdc"));
    }
}
