// Stand-in for the app's REST backend: GET admin/reports, every report type of report/ReportType computed from the
// stored invoices and cash deposits (fiscal day/period reports, sales by article, by cashier, by customer, journals).
package me.jalvavia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import static me.jalvavia.stub.Http.Access.APP;

final class Reports {
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final Map<String, String> TYPE_NAMES = Map.of("FOOD", "Hrana", "DRINKS", "Piće", "OTHER", "Ostalo");
    private final Store st;

    Reports(Store st) { this.st = st; }

    private record Period(ZonedDateTime from, ZonedDateTime to) {
        boolean has(String ts) { ZonedDateTime t = J.parseTs(ts, false); return t != null && !t.isBefore(from) && !t.isAfter(to); }
    }

    /** Adds v to the BigDecimal under key k of a map. */
    private static void add(Map<String, BigDecimal> m, String k, BigDecimal v) { m.merge(k, v == null ? ZERO : v, BigDecimal::add); }

    private static BigDecimal sum(List<JsonObject> items, String key) {
        BigDecimal s = ZERO;
        for (JsonObject o : items) s = s.add(J.d(o, key));
        return J.r2(s);
    }

    private static JsonObject breakdown(List<JsonObject> invs) {
        return J.obj("count", invs.size(), "tax", sum(invs, "totalVatAmount"), "revenue", sum(invs, "totalPrice"));
    }

    private static List<JsonObject> lines(List<JsonObject> invs) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : invs) out.addAll(J.objs(i.get("invoiceLines")));
        return out;
    }

    private static JsonArray vat(List<JsonObject> invs, String taxKey) {
        Map<String, Map<String, BigDecimal>> by = new TreeMap<>();
        for (JsonObject l : lines(invs)) {
            String rate = J.d(l, "vatRate").stripTrailingZeros().toPlainString();
            Map<String, BigDecimal> m = by.computeIfAbsent(rate, k -> new LinkedHashMap<>());
            add(m, "base", J.d(l, "priceBeforeVat"));
            add(m, "tax", J.d(l, "vatAmount"));
            add(m, "turnover", J.d(l, "priceAfterVat"));
        }
        JsonArray a = new JsonArray();
        by.forEach((rate, m) -> a.add(J.obj("rate", rate, "base", J.r2(m.get("base")), taxKey, J.r2(m.get("tax")), "turnover", J.r2(m.get("turnover")))));
        return a;
    }

    private static Map<String, BigDecimal> payments(List<JsonObject> invs) {
        Map<String, BigDecimal> m = new LinkedHashMap<>();
        for (JsonObject i : invs) for (JsonObject p : J.objs(i.get("paymentMethods"))) add(m, J.str(p, "paymentType"), J.d(p, "amount"));
        return m;
    }

    private static BigDecimal pm(Map<String, BigDecimal> m, String k) { return J.r2(m.getOrDefault(k, ZERO)); }

    private JsonObject product(JsonObject line) { return st.byId("products", J.integer(line, "productId")); }

    private String categoryType(JsonObject line) {
        if (J.str(line, "categoryType") != null) return J.str(line, "categoryType");
        JsonObject p = product(line);
        JsonObject c = p == null || J.ints(p, "categoryIds").isEmpty() ? null : st.byId("categories", J.ints(p, "categoryIds").get(0));
        return c == null ? "OTHER" : J.str(c, "type");
    }

    private static BigDecimal lineDiscount(JsonObject l) {
        BigDecimal gross = J.d(l, "originalUnitPriceAfterVat").multiply(J.d(l, "quantity"));
        return gross.signum() == 0 ? ZERO : gross.subtract(J.d(l, "priceAfterVat")).max(ZERO);
    }

    // ── the report kinds ──

    private JsonObject fiscal(List<JsonObject> all, List<JsonObject> deposits) {
        List<JsonObject> tx = all.stream().filter(Invoices::inTurnover).toList();
        BigDecimal articleDiscount = ZERO, serviceDiscount = ZERO;
        for (JsonObject l : lines(tx)) {
            JsonObject p = product(l);
            if (p != null && "SERVICE".equals(J.str(p, "type"))) serviceDiscount = serviceDiscount.add(lineDiscount(l));
            else articleDiscount = articleDiscount.add(lineDiscount(l));
        }
        Integer min = null, max = null;
        for (JsonObject i : tx) {
            Integer n = J.integer(i, "internalNumber");
            if (n != null) { min = min == null ? n : Math.min(min, n); max = max == null ? n : Math.max(max, n); }
        }
        Map<String, BigDecimal> pay = payments(tx);
        BigDecimal deposit = ZERO, withdrawal = ZERO;
        for (JsonObject d : deposits) if ("INITIAL".equals(J.str(d, "operation"))) deposit = deposit.add(J.d(d, "amount")); else withdrawal = withdrawal.add(J.d(d, "amount"));
        BigDecimal turnover = sum(tx, "totalPrice"), cash = pm(pay, "BANKNOTE");
        return J.obj("totals", J.obj("base", sum(tx, "totalPriceWithoutVat"), "tax", sum(tx, "totalVatAmount"), "turnover", turnover,
                        "articleDiscount", J.r2(articleDiscount), "serviceDiscount", J.r2(serviceDiscount)),
                "vatBreakdown", vat(tx, "tax"), "fiscalInvoiceRange", J.obj("from", min, "to", max), "fiscalDayRange", null,
                "correctiveInvoices", breakdown(tx.stream().filter(i -> List.of("CORRECTIVE", "CREDIT_NOTE").contains(J.str(i, "invType"))).toList()),
                "offlineInvoices", breakdown(tx.stream().filter(i -> J.bool(i, "isOffline")).toList()),
                "orderInvoices", breakdown(all.stream().filter(i -> Invoices.isOrder(i) && "FISCALIZED".equals(J.str(i, "status"))).toList()),
                "cashPayments", J.obj("banknote", cash, "card", pm(pay, "CARD"), "order", pm(pay, "ORDER"), "otherCash", pm(pay, "OTHER-CASH")),
                "nonCashPayments", J.obj("businessCard", pm(pay, "BUSINESSCARD"), "svoucher", pm(pay, "SVOUCHER"), "company", pm(pay, "COMPANY"),
                        "order", ZERO, "advance", pm(pay, "ADVANCE"), "account", pm(pay, "ACCOUNT"), "faktoring", pm(pay, "FACTORING"), "other", pm(pay, "OTHER")),
                "withdrawalTotal", J.r2(withdrawal),
                "cashCalculation", J.obj("deposit", J.r2(deposit), "totalRevenue", turnover, "nonCashRevenue", J.r2(turnover.subtract(cash)),
                        "cashRevenue", cash, "withdrawal", J.r2(withdrawal), "cashInDrawer", J.r2(deposit.add(cash).subtract(withdrawal))));
    }

    /** Lines grouped by category type, then category, then article: the "sections" of the sales-by-article reports. */
    private JsonObject sections(List<JsonObject> lineList) {
        Map<String, Map<Integer, Map<Integer, JsonObject>>> tree = new TreeMap<>();
        for (JsonObject l : lineList) {
            JsonObject p = product(l);
            int catId = p == null || J.ints(p, "categoryIds").isEmpty() ? 0 : J.ints(p, "categoryIds").get(0);
            int pid = J.integer(l, "productId") == null ? 0 : J.i(l, "productId");
            JsonObject item = tree.computeIfAbsent(categoryType(l), k -> new TreeMap<>()).computeIfAbsent(catId, k -> new TreeMap<>())
                    .computeIfAbsent(pid, k -> J.obj("productId", pid, "productCode", J.str(l, "code"), "productName", pid == 0 ? "Slobodan unos" : J.str(l, "name"),
                            "quantity", ZERO, "unitPrice", ZERO, "discount", ZERO, "total", ZERO));
            item.add("quantity", J.el(J.d(item, "quantity").add(J.d(l, "quantity"))));
            item.add("discount", J.el(J.r2(J.d(item, "discount").add(lineDiscount(l)))));
            item.add("total", J.el(J.r2(J.d(item, "total").add(J.d(l, "priceAfterVat")))));
            BigDecimal q = J.d(item, "quantity");
            item.add("unitPrice", J.el(q.signum() == 0 ? ZERO : J.d(item, "total").divide(q, 2, java.math.RoundingMode.HALF_UP)));
        }
        JsonArray secs = new JsonArray();
        BigDecimal gq = ZERO, gd = ZERO, ga = ZERO;
        for (var type : tree.entrySet()) {
            JsonArray groups = new JsonArray(), all = new JsonArray();
            BigDecimal sq = ZERO, sd = ZERO, sa = ZERO;
            for (var c : type.getValue().entrySet()) {
                List<JsonObject> items = new ArrayList<>(c.getValue().values());
                BigDecimal q = items.stream().map(i -> J.d(i, "quantity")).reduce(ZERO, BigDecimal::add);
                BigDecimal d = sum(items, "discount"), a = sum(items, "total");
                JsonObject cat = st.byId("categories", c.getKey());
                groups.add(J.obj("categoryId", c.getKey() == 0 ? null : c.getKey(), "categoryName", cat == null ? "Bez kategorije" : J.str(cat, "name"),
                        "items", J.el(items), "subtotalQuantity", q, "subtotalDiscount", d, "subtotalAmount", a));
                items.forEach(all::add);
                sq = sq.add(q); sd = sd.add(d); sa = sa.add(a);
            }
            secs.add(J.obj("categoryType", type.getKey(), "categoryId", null, "categoryName", TYPE_NAMES.getOrDefault(type.getKey(), type.getKey()),
                    "items", all, "categories", groups, "subtotalQuantity", sq, "subtotalDiscount", sd, "subtotalAmount", sa));
            gq = gq.add(sq); gd = gd.add(sd); ga = ga.add(sa);
        }
        return J.obj("sections", secs, "grandTotalQuantity", gq, "grandTotalDiscount", gd, "grandTotalAmount", ga);
    }

    private List<JsonObject> salesLines(List<JsonObject> invs, Http.Req r) {
        String type = r.q("categoryType");
        List<Integer> cats = ids(r.q("categoryIds")), prods = ids(r.q("productIds"));
        boolean free = !Boolean.FALSE.equals(r.qb("includeFreeEntry"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : lines(invs)) {
            JsonObject p = product(l);
            if (p == null && !free) continue;
            if (type != null && !type.equalsIgnoreCase(categoryType(l))) continue;
            if (!cats.isEmpty() && (p == null || J.ints(p, "categoryIds").stream().noneMatch(cats::contains))) continue;
            if (!prods.isEmpty() && (p == null || !prods.contains(J.i(p, "id")))) continue;
            out.add(l);
        }
        return out;
    }

    private static List<Integer> ids(String csv) {
        if (csv == null || csv.isBlank()) return List.of();
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> s.matches("\\d+")).map(Integer::valueOf).toList();
    }

    private JsonObject cashierPayments(JsonObject user, List<JsonObject> invs) {
        Map<String, BigDecimal> pay = payments(invs);
        BigDecimal other = ZERO;
        for (var e : pay.entrySet())
            if (!List.of("BANKNOTE", "CARD", "BUSINESSCARD", "ACCOUNT", "ADVANCE", "ORDER", "OTHER-CASH").contains(e.getKey())) other = other.add(e.getValue());
        return J.obj("userName", J.str(user, "firstName") + " " + J.str(user, "lastName"), "operatorCode", J.str(user, "fiscalCode"),
                "gotovina", pm(pay, "BANKNOTE"), "kartica", pm(pay, "CARD"), "biznisKartica", pm(pay, "BUSINESSCARD"), "virman", pm(pay, "ACCOUNT"),
                "avans", pm(pay, "ADVANCE"), "narudzba", pm(pay, "ORDER"), "ostalaGotovina", pm(pay, "OTHER-CASH"), "ostalo", J.r2(other),
                "userId", J.i(user, "id"), "fiscalCode", J.str(user, "fiscalCode"));
    }

    private JsonObject journal(List<JsonObject> invs, List<JsonObject> deposits) {
        List<JsonObject[]> timeline = new ArrayList<>();   // {timestamp holder, entry}
        Map<String, Map<String, BigDecimal>> daily = new TreeMap<>();
        Map<String, Integer> dailyCount = new TreeMap<>();
        Map<String, BigDecimal> payTotal = new LinkedHashMap<>();
        Map<String, Integer> payCount = new LinkedHashMap<>();
        int cashCount = 0, cardCount = 0, otherCount = 0;
        BigDecimal discCash = ZERO, discNon = ZERO;
        for (JsonObject i : invs) {
            JsonObject breakdown = new JsonObject();
            for (JsonObject p : J.objs(i.get("paymentMethods"))) {
                String t = J.str(p, "paymentType");
                add(payTotal, t, J.d(p, "amount"));
                payCount.merge(t, 1, Integer::sum);
                JsonObject e = J.o(breakdown, t) == null ? J.obj("total", ZERO, "count", 0) : J.o(breakdown, t);
                breakdown.add(t, J.obj("total", J.r2(J.d(e, "total").add(J.d(p, "amount"))), "count", J.i(e, "count") + 1));
            }
            if (breakdown.has("BANKNOTE")) cashCount++; else if (breakdown.has("CARD")) cardCount++; else otherCount++;
            if ("CASH".equals(J.str(i, "invoiceType"))) discCash = discCash.add(J.d(i, "totalDiscount")); else discNon = discNon.add(J.d(i, "totalDiscount"));
            JsonArray items = new JsonArray();
            for (JsonObject l : J.objs(i.get("invoiceLines")))
                items.add(J.obj("name", J.str(l, "name"), "quantity", J.d(l, "quantity"), "unitPrice", J.r2(J.d(l, "unitPriceAfterVat")),
                        "total", J.r2(J.d(l, "priceAfterVat")), "vatRate", J.d(l, "vatRate").stripTrailingZeros().toPlainString(), "vatAmount", J.r2(J.d(l, "vatAmount"))));
            JsonObject mi = J.o(i, "montenegroInvoice");
            timeline.add(new JsonObject[]{J.obj("t", J.str(i, "issueDatetime")), J.obj("entryType", "INVOICE", "timestamp", J.str(i, "issueDatetime"),
                    "invoice", J.obj("invoiceNumber", J.str(i, "invoiceNumber"), "issueDateTime", J.str(i, "issueDatetime"), "invType", J.str(i, "invType"),
                            "totalPrice", J.d(i, "totalPrice"), "totalVat", J.d(i, "totalVatAmount"), "baseAmount", J.d(i, "totalPriceWithoutVat"),
                            "ikof", J.str(mi, "ikof"), "jikr", J.str(mi, "fic"), "operatorCode", J.str(i, "operatorCode"), "paymentMethods", breakdown,
                            "lineItems", items, "isOffline", J.bool(i, "isOffline"), "fiscalizationStatus", J.str(i, "status")), "deposit", null)});
            String day = String.valueOf(J.day(J.str(i, "issueDatetime")));
            Map<String, BigDecimal> dm = daily.computeIfAbsent(day, k -> new LinkedHashMap<>());
            add(dm, "base", J.d(i, "totalPriceWithoutVat")); add(dm, "tax", J.d(i, "totalVatAmount")); add(dm, "turnover", J.d(i, "totalPrice"));
            dailyCount.merge(day, 1, Integer::sum);
        }
        for (JsonObject d : deposits) {
            boolean initial = "INITIAL".equals(J.str(d, "operation"));
            timeline.add(new JsonObject[]{J.obj("t", J.str(d, "changeDateTime")), J.obj("entryType", initial ? "DEPOSIT" : "WITHDRAWAL",
                    "timestamp", J.str(d, "changeDateTime"), "invoice", null, "deposit", J.obj("type", J.str(d, "operation"), "amount", J.d(d, "amount"),
                            "timestamp", J.str(d, "changeDateTime"), "operatorCode", J.str(d, "operatorCode"), "note", J.bool(d, "isOffline") ? "offline" : null))});
        }
        timeline.sort((a, b) -> J.parseTs(J.str(a[0], "t"), false).compareTo(J.parseTs(J.str(b[0], "t"), false)));
        JsonArray entries = new JsonArray(), subtotals = new JsonArray();
        timeline.forEach(e -> entries.add(e[1]));
        daily.forEach((day, m) -> subtotals.add(J.obj("date", day, "base", J.r2(m.get("base")), "tax", J.r2(m.get("tax")),
                "turnover", J.r2(m.get("turnover")), "invoiceCount", dailyCount.get(day))));
        JsonObject paymentBreakdown = new JsonObject();
        payTotal.forEach((t, v) -> paymentBreakdown.add(t, J.obj("total", J.r2(v), "count", payCount.get(t))));
        JsonArray tax = vat(invs, "amount");
        Predicate<JsonObject> corrective = i -> List.of("CORRECTIVE", "CREDIT_NOTE").contains(J.str(i, "invType"));
        List<JsonObject> corr = invs.stream().filter(corrective).toList(), adv = invs.stream().filter(i -> "ADVANCE".equals(J.str(i, "invType"))).toList();
        return J.obj("entries", entries, "dailySubtotals", subtotals, "taxBreakdown", tax,
                "summary", J.obj("totalBase", sum(invs, "totalPriceWithoutVat"), "totalTax", sum(invs, "totalVatAmount"),
                        "totalTurnover", sum(invs, "totalPrice"), "totalInvoices", invs.size(), "taxBreakdown", tax.deepCopy()),
                "invoiceRange", J.obj("start", invs.isEmpty() ? null : J.str(invs.get(0), "invoiceNumber"),
                        "end", invs.isEmpty() ? null : J.str(invs.get(invs.size() - 1), "invoiceNumber")),
                "paymentCounts", J.obj("cash", cashCount, "card", cardCount, "other", otherCount),
                "invoiceTypeBreakdown", J.obj("corrective", J.obj("count", corr.size(), "revenue", sum(corr, "totalPrice"), "tax", sum(corr, "totalVatAmount")),
                        "advance", J.obj("count", adv.size(), "revenue", sum(adv, "totalPrice"), "tax", sum(adv, "totalVatAmount"))),
                "discount", J.obj("total", J.r2(discCash.add(discNon)), "cash", J.r2(discCash), "nonCash", J.r2(discNon)),
                "paymentBreakdown", paymentBreakdown);
    }

    // ── the route ──

    private JsonObject report(Http.Req r) {
        String type = r.q("reportType");
        if (type == null) throw new Http.ApiError(400, "VALIDATION_ERROR", "Nedostaje reportType");
        ZonedDateTime now = J.now();
        ZonedDateTime date = J.parseTs(r.q("date"), false), from = J.parseTs(r.q("startDate", "fromDate"), false), to = J.parseTs(r.q("endDate", "toDate"), true);
        Period p = switch (type) {
            case "presek-stanja" -> {
                ZonedDateTime end = to != null ? (r.q("endDate", "toDate").length() == 10 && to.toLocalDate().equals(now.toLocalDate()) ? now : to) : now;
                yield new Period(end.toLocalDate().atStartOfDay(J.ZONE), end);
            }
            case "dnevni-izvestaj" -> {
                ZonedDateTime d = date != null ? date : from != null ? from : now;
                yield new Period(d.toLocalDate().atStartOfDay(J.ZONE), d.toLocalDate().plusDays(1).atStartOfDay(J.ZONE).minusNanos(1));
            }
            default -> {
                if (date != null && from == null) { from = date.toLocalDate().atStartOfDay(J.ZONE); to = from.plusDays(1).minusNanos(1); }
                yield new Period(from != null ? from : now.toLocalDate().atStartOfDay(J.ZONE), to != null ? to : now);
            }
        };
        Integer term = r.qi("posTerminalId", "terminalId"), contactId = r.qi("contactId"), userId = r.qi("userId");
        List<JsonObject> invs = new ArrayList<>(), deposits = new ArrayList<>();
        for (JsonObject i : st.c("invoices"))
            if (p.has(J.str(i, "issueDatetime")) && (term == null || J.i(i, "posTerminalId") == term) && !"PROFORMA".equals(J.str(i, "invType"))) invs.add(i);
        for (JsonObject d : st.c("deposits"))
            if (p.has(J.str(d, "changeDateTime")) && (term == null || J.i(d, "posTerminalId") == term)) deposits.add(d);
        invs.sort((a, b) -> J.parseTs(J.str(a, "issueDatetime"), false).compareTo(J.parseTs(J.str(b, "issueDatetime"), false)));

        JsonObject terminal = st.byId("terminals", term != null ? term : r.session.terminalId()), bu = st.businessUnitOfTerminal(terminal);
        JsonObject ca = J.o(st.company, "address"), ba = J.o(bu, "address");
        JsonObject out = J.obj("reportType", type, "generatedAt", J.iso(now),
                "period", J.obj("begin", p.from().toInstant().toEpochMilli(), "end", p.to().toInstant().toEpochMilli(),
                        "date", p.from().toLocalDate().toString(), "month", p.from().getYear() + "-" + String.format("%02d", p.from().getMonthValue())),
                "company", J.obj("name", J.str(st.company, "name"), "address", J.str(ca, "streetAndNumber"), "city", J.str(ca, "city"),
                        "pib", J.str(st.company, "taxNumber")),
                "businessUnit", J.obj("name", J.str(bu, "name"), "address", J.str(ba, "streetAndNumber"), "city", J.str(ba, "city"), "enuCode", J.str(bu, "fiscalCode")),
                "posTerminal", term == null ? null : J.obj("id", term, "fiscalCode", J.str(terminal, "fiscalCode")));
        List<JsonObject> tx = invs.stream().filter(Invoices::inTurnover).toList();
        switch (type) {
            case "presek-stanja", "dnevni-izvestaj", "periodicni-izvestaj" -> J.merge(out, fiscal(invs, deposits));
            case "prodaja-po-artiklima" -> {
                J.merge(out, sections(salesLines(tx, r)));
                List<String> catNames = ids(r.q("categoryIds")).stream().map(id -> J.str(st.byId("categories", id), "name")).toList();
                List<String> prodNames = ids(r.q("productIds")).stream().map(id -> J.str(st.byId("products", id), "name")).toList();
                out.add("filters", J.obj("categoryType", r.q("categoryType"), "categoryName", catNames.isEmpty() ? null : String.join(", ", catNames),
                        "productNames", prodNames.isEmpty() ? null : String.join(", ", prodNames)));
            }
            case "prodaja-po-artiklima-po-kasiru", "promet-po-zaposlenom" -> {
                JsonArray cashiers = new JsonArray();
                BigDecimal gq = ZERO, gd = ZERO, ga = ZERO;
                for (JsonObject u : st.c("users")) {
                    if (userId != null && userId != J.i(u, "id")) continue;
                    List<JsonObject> mine = tx.stream().filter(i -> J.integer(i, "userId") != null && J.i(i, "userId") == J.i(u, "id")).toList();
                    if (mine.isEmpty()) continue;
                    JsonObject c = cashierPayments(u, mine);
                    if (type.equals("prodaja-po-artiklima-po-kasiru")) {
                        JsonObject s = sections(salesLines(mine, r));
                        J.merge(c, J.obj("sections", s.get("sections"), "subtotalQuantity", s.get("grandTotalQuantity"),
                                "subtotalDiscount", s.get("grandTotalDiscount"), "subtotalAmount", s.get("grandTotalAmount")));
                        gq = gq.add(J.d(s, "grandTotalQuantity")); gd = gd.add(J.d(s, "grandTotalDiscount")); ga = ga.add(J.d(s, "grandTotalAmount"));
                    }
                    cashiers.add(c);
                }
                out.add("cashiers", cashiers);
                if (type.equals("prodaja-po-artiklima-po-kasiru"))
                    J.merge(out, J.obj("grandTotalQuantity", gq, "grandTotalDiscount", gd, "grandTotalAmount", ga,
                            "filters", J.obj("categoryType", r.q("categoryType"), "categoryName", null, "productNames", null)));
            }
            case "promet-po-kupcu" -> {
                if (contactId == null) throw new Http.ApiError(400, "VALIDATION_ERROR", "Izaberite kupca");
                JsonObject contact = st.need("contacts", contactId);
                List<JsonObject> mine = invs.stream().filter(i -> contactId.equals(J.integer(i, "contactId"))).toList();
                List<JsonObject> fisc = mine.stream().filter(i -> "FISCALIZED".equals(J.str(i, "status"))).toList();
                List<JsonObject> pend = mine.stream().filter(i -> "PENDING_FISCALIZATION".equals(J.str(i, "status"))).toList();
                List<JsonObject> canc = mine.stream().filter(i -> J.integer(i, "correctedByInvoiceId") != null || "CANCELLED".equals(J.str(i, "status"))).toList();
                Map<String, BigDecimal[]> articles = new LinkedHashMap<>();
                for (JsonObject l : lines(fisc)) {
                    BigDecimal[] a = articles.computeIfAbsent(J.str(l, "name"), k -> new BigDecimal[]{ZERO, ZERO});
                    a[0] = a[0].add(J.d(l, "quantity")); a[1] = a[1].add(J.d(l, "priceAfterVat"));
                }
                JsonArray items = new JsonArray();
                articles.forEach((n, a) -> items.add(J.obj("article", n, "quantity", a[0], "turnover", J.r2(a[1]))));
                String rate = mine.isEmpty() ? "0%" : Math.round(100.0 * fisc.size() / mine.size()) + "%";
                J.merge(out, J.obj("contactId", contactId, "contactName", J.str(contact, "name"),
                        "revenue", J.obj("total", sum(mine, "totalPrice"), "fiscalized", sum(fisc, "totalPrice"), "pending", sum(pend, "totalPrice"),
                                "cancelled", sum(canc, "totalPrice"), "fiscalizationRate", rate),
                        "orders", J.obj("total", mine.size(), "fiscalized", fisc.size(), "pending", pend.size(), "cancelled", canc.size()),
                        "tax", J.obj("total", sum(fisc, "totalVatAmount")), "lineItems", items));
            }
            case "elektronski-zurnal" -> J.merge(out, journal(invs, deposits));
            case "offline-zurnal" -> J.merge(out, journal(invs.stream().filter(i -> J.bool(i, "isOffline")).toList(),
                    deposits.stream().filter(d -> J.bool(d, "isOffline")).toList()));
            case "korektivni-zurnal" -> J.merge(out, journal(invs.stream().filter(i -> List.of("CORRECTIVE", "CREDIT_NOTE").contains(J.str(i, "invType"))).toList(), List.of()));
            default -> throw new Http.ApiError(400, "VALIDATION_ERROR", "Nepoznat tip izvještaja: " + type);
        }
        return out;
    }

    void register(Http h) { h.on("GET", "admin/reports", APP, this::report); }
}
