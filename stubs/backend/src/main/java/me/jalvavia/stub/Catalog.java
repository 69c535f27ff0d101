// Stand-in for the app's REST backend: articles (products), categories, price lists and their prices, measure
// units, VAT groups, article notes and rental articles.
package me.jalvavia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static me.jalvavia.stub.Http.Access.APP;

final class Catalog {
    private final Store st;

    Catalog(Store st) { this.st = st; }

    // ── paging, shared with the other groups ──

    static JsonObject paged(List<?> items, Integer page, Integer perPage) {
        int pp = perPage == null || perPage <= 0 ? 50 : perPage, pg = page == null || page <= 0 ? 1 : page;
        int from = Math.min((pg - 1) * pp, items.size()), to = Math.min(from + pp, items.size());
        int pages = Math.max(1, (items.size() + pp - 1) / pp);
        return J.obj("data", J.el(items.subList(from, to)), "pagination", J.obj("total", items.size(), "perPage", pp, "page", pg,
                "totalPages", pages, "from", items.isEmpty() ? null : from + 1, "to", items.isEmpty() ? null : to));
    }

    static void sort(List<JsonObject> items, String sortBy, String order, String dflt) {
        String key = sortBy == null ? dflt : sortBy;
        Comparator<JsonObject> c = Comparator.comparing((JsonObject o) -> {
            JsonElement e = J.get(o, key);
            if (e == null || !e.isJsonPrimitive()) return "";
            return e.getAsJsonPrimitive().isNumber() ? String.format("%020.4f", e.getAsBigDecimal()) : e.getAsString().toLowerCase();
        });
        items.sort("DESC".equalsIgnoreCase(order) ? c.reversed() : c);
    }

    static boolean contains(String hay, String needle) { return hay != null && hay.toLowerCase().contains(needle.toLowerCase()); }

    // ── views ──

    JsonObject vatSummary(Integer id) {
        JsonObject v = st.byId("vatGroups", id);
        return v == null ? null : J.obj("id", J.i(v, "id"), "name", J.str(v, "name"), "percentage", J.str(v, "percentage"));
    }

    JsonObject unitSummary(Integer id) {
        JsonObject m = st.byId("measureUnits", id);
        return m == null ? null : J.obj("id", J.i(m, "id"), "code", J.str(m, "code"), "name", J.str(m, "name"),
                "symbol", J.str(m, "abbreviation"), "abbreviation", J.str(m, "abbreviation"));
    }

    JsonObject categoryView(JsonObject c) {
        int count = 0;
        for (JsonObject p : st.c("products")) if (J.ints(p, "categoryIds").contains(J.i(c, "id"))) count++;
        JsonObject v = c.deepCopy();
        v.addProperty("productCount", count);
        return v;
    }

    private JsonArray categoriesOf(JsonObject p) {
        JsonArray a = new JsonArray();
        for (int id : J.ints(p, "categoryIds")) {
            JsonObject c = st.byId("categories", id);
            if (c != null) a.add(J.obj("id", id, "name", J.str(c, "name"), "type", J.str(c, "type"), "parentId", J.integer(c, "parentId")));
        }
        return a;
    }

    JsonObject defaultPriceList() {
        for (JsonObject pl : st.c("priceLists")) if (J.bool(pl, "isDefault")) return pl;
        return st.c("priceLists").isEmpty() ? null : st.c("priceLists").get(0);
    }

    static BigDecimal price(JsonObject pl, int productId) { return pl == null ? null : J.dec(J.o(pl, "prices"), String.valueOf(productId)); }

    JsonObject productResponse(JsonObject p) {
        JsonArray prices = new JsonArray();
        for (JsonObject pl : st.c("priceLists")) {
            BigDecimal v = price(pl, J.i(p, "id"));
            if (v != null) prices.add(J.obj("id", J.i(pl, "id") * 100000 + J.i(p, "id"), "priceListId", J.i(pl, "id"), "price", J.money(v),
                    "priceList", J.obj("id", J.i(pl, "id"), "name", J.str(pl, "name"), "isDefault", J.bool(pl, "isDefault"))));
        }
        JsonObject v = J.obj("id", J.i(p, "id"), "name", J.str(p, "name"), "type", J.str(p, "type"), "sku", J.str(p, "sku"),
                "barcode", J.str(p, "barcode"), "showInArticlesSalesInterface", !p.has("showInArticlesSalesInterface") || J.bool(p, "showInArticlesSalesInterface"),
                "isRentalArticle", J.bool(p, "isRentalArticle"), "vatGroupId", J.i(p, "vatGroupId"), "vatGroup", vatSummary(J.integer(p, "vatGroupId")),
                "measureUnitId", J.i(p, "measureUnitId"), "measureUnit", unitSummary(J.integer(p, "measureUnitId")),
                "categories", categoriesOf(p), "productPrices", prices, "ingredientAssignments", J.arr(J.ints(p, "ingredientIds"),
                        id -> J.obj("ingredientId", id, "quantity", 1)), "createdAt", J.str(p, "createdAt"), "updatedAt", J.str(p, "updatedAt"));
        BigDecimal dp = price(defaultPriceList(), J.i(p, "id"));
        v.addProperty("price", dp == null ? "0.00" : J.money(dp));
        return v;
    }

    /** The sales-screen shape (model Product / ProductWithPriceResponse) with the price of one list. */
    JsonObject saleProduct(JsonObject p, JsonObject pl) {
        BigDecimal v = price(pl, J.i(p, "id"));
        JsonArray cats = categoriesOf(p);
        JsonObject firstCat = cats.isEmpty() ? null : cats.get(0).getAsJsonObject();
        return J.obj("id", J.i(p, "id"), "name", J.str(p, "name"), "type", J.str(p, "type"), "sku", J.str(p, "sku"), "barcode", J.str(p, "barcode"),
                "price", v == null ? "0.00" : J.money(v), "priceListId", pl == null ? null : J.i(pl, "id"),
                "vatGroupId", J.i(p, "vatGroupId"), "vatGroup", vatSummary(J.integer(p, "vatGroupId")),
                "measureUnitId", J.i(p, "measureUnitId"), "measureUnit", unitSummary(J.integer(p, "measureUnitId")),
                "categories", cats, "serviceCategories", cats.deepCopy(), "categoryId", firstCat == null ? null : J.i(firstCat, "id"),
                "categoryType", firstCat == null ? null : J.str(firstCat, "type"), "displayOrder", J.integer(p, "displayOrder"),
                "isRentalArticle", J.bool(p, "isRentalArticle"), "rentalArticleKind", J.str(p, "rentalArticleKind"),
                "showInArticlesSalesInterface", !p.has("showInArticlesSalesInterface") || J.bool(p, "showInArticlesSalesInterface"));
    }

    /** The offline snapshot shape (SyncProduct): price as a number. */
    JsonObject syncProduct(JsonObject p, JsonObject pl) {
        JsonObject v = saleProduct(p, pl);
        v.add("price", J.el(price(pl, J.i(p, "id"))));
        v.remove("serviceCategories");
        return v;
    }

    JsonObject priceListView(JsonObject pl) {
        return J.obj("id", J.i(pl, "id"), "name", J.str(pl, "name"), "description", J.str(pl, "description"),
                "isDefault", J.bool(pl, "isDefault"), "returnToDefaultPriceListAfterSale", J.bool(pl, "returnToDefaultPriceListAfterSale"),
                "businessUnitIds", Store.copy(pl.get("businessUnitIds")), "productCount", J.o(pl, "prices") == null ? 0 : J.o(pl, "prices").size());
    }

    private JsonObject product(int id) {
        JsonObject p = st.byId("products", id);
        if (p == null) throw new Http.ApiError(404, "PRODUCT_NOT_FOUND", "Artikal ne postoji");
        return p;
    }

    /** Applies the fields a create/update request carries; the price lists' prices included. */
    private void applyProduct(JsonObject p, JsonObject req) {
        for (String k : List.of("name", "type", "sku", "barcode", "showInArticlesSalesInterface", "isRentalArticle", "rentalArticleKind",
                "vatGroupId", "measureUnitId", "categoryIds", "ingredientIds", "displayOrder"))
            if (req.has(k)) p.add(k, req.get(k));
        for (String k : List.of("sku", "barcode")) if ("".equals(J.str(p, k))) p.add(k, null);
        if (J.str(p, "name") == null || J.str(p, "name").isBlank()) throw new Http.ApiError(400, "VALIDATION_ERROR", "Naziv je obavezan");
        if (st.byId("vatGroups", J.integer(p, "vatGroupId")) == null) throw new Http.ApiError(400, "VALIDATION_ERROR", "Nepoznata PDV grupa");
        if (J.integer(p, "measureUnitId") == null && !st.c("measureUnits").isEmpty()) p.addProperty("measureUnitId", J.i(st.c("measureUnits").get(0), "id"));
        if (J.str(p, "type") == null) p.addProperty("type", "GOOD");
        String bc = J.str(p, "barcode");
        for (JsonObject o : st.c("products"))
            if (bc != null && o != p && bc.equals(J.str(o, "barcode"))) throw new Http.ApiError(409, "BARCODE_TAKEN", "Barkod već postoji");
        for (String k : List.of("priceListPrices", "productPrices", "prices"))
            for (JsonObject pp : J.objs(req.get(k))) {
                JsonObject pl = st.byId("priceLists", J.integer(pp, "priceListId"));
                if (pl == null) continue;
                setPrice(pl, J.i(p, "id"), J.dec(pp, "price"));
            }
        p.addProperty("updatedAt", J.iso(J.now()));
    }

    static void setPrice(JsonObject pl, int productId, BigDecimal price) {
        if (J.o(pl, "prices") == null) pl.add("prices", new JsonObject());
        if (price == null) J.o(pl, "prices").remove(String.valueOf(productId));
        else J.o(pl, "prices").add(String.valueOf(productId), J.el(J.r2(price)));
    }

    private JsonObject category(JsonObject c, JsonObject req) {
        for (String k : List.of("name", "type", "parentId", "color", "displayOrder", "icon")) if (req.has(k)) c.add(k, req.get(k));
        if (J.str(c, "name") == null || J.str(c, "name").isBlank()) throw new Http.ApiError(400, "VALIDATION_ERROR", "Naziv je obavezan");
        if (J.str(c, "type") == null) c.addProperty("type", "OTHER");
        return c;
    }

    private JsonObject priceList(JsonObject pl, JsonObject req) {
        for (String k : List.of("name", "description", "isDefault", "returnToDefaultPriceListAfterSale", "businessUnitIds")) if (req.has(k)) pl.add(k, req.get(k));
        if (J.str(pl, "name") == null || J.str(pl, "name").isBlank()) throw new Http.ApiError(400, "VALIDATION_ERROR", "Naziv je obavezan");
        if (J.bool(pl, "isDefault")) for (JsonObject o : st.c("priceLists")) if (o != pl) o.addProperty("isDefault", false);
        return pl;
    }

    private List<JsonObject> filterProducts(Http.Req r, JsonObject pl) {
        String search = r.q("search"), type = r.q("type", "productType");
        Integer cat = r.qi("categoryId"), vat = r.qi("vatGroupId");
        Boolean noCat = r.qb("hasNoCategory", "withoutCategory"), show = r.qb("showInArticlesSalesInterface", "visibility");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : st.c("products")) {
            if (pl != null && price(pl, J.i(p, "id")) == null && !J.bool(p, "isRentalArticle")) continue;
            if (search != null && !contains(J.str(p, "name"), search) && !contains(J.str(p, "sku"), search) && !contains(J.str(p, "barcode"), search)) continue;
            if (type != null && !type.equalsIgnoreCase(J.str(p, "type"))) continue;
            if (cat != null && !J.ints(p, "categoryIds").contains(cat)) continue;
            if (vat != null && J.i(p, "vatGroupId") != vat) continue;
            if (Boolean.TRUE.equals(noCat) && !J.ints(p, "categoryIds").isEmpty()) continue;
            if (Boolean.TRUE.equals(show) && p.has("showInArticlesSalesInterface") && !J.bool(p, "showInArticlesSalesInterface")) continue;
            out.add(p);
        }
        sort(out, r.q("sortBy", "orderBy"), r.q("order", "orderDir", "sortOrder"), "name");
        return out;
    }

    private static <T> List<JsonObject> map(List<T> in, Function<T, JsonObject> f) {
        List<JsonObject> out = new ArrayList<>();
        for (T t : in) out.add(f.apply(t));
        return out;
    }

    // ── routes ──

    void register(Http h) {
        h.on("GET", "admin/products", APP, r -> paged(map(filterProducts(r, null), this::productResponse),
                r.qi("page"), r.qi("perPage", "limit", "pageSize", "size", "per_page")));
        h.on("GET", "admin/products/{id}", APP, r -> productResponse(product(r.pi("id"))));
        h.on("GET", "admin/products/barcode/{barcode}", APP, r -> {
            JsonObject p = st.find("products", "barcode", r.p("barcode"));
            if (p == null) throw new Http.ApiError(404, "PRODUCT_NOT_FOUND", "Nema artikla sa barkodom " + r.p("barcode"));
            return J.merge(productResponse(p), saleProduct(p, defaultPriceList()));
        });
        h.on("GET", "admin/products/scale-code/{code}", APP, r -> {
            String code = r.p("code").replaceFirst("^0+", "");
            for (JsonObject p : st.c("products")) {
                String sku = J.str(p, "sku");
                if (sku != null && sku.matches("\\d{1,5}") && sku.replaceFirst("^0+", "").equals(code) && !"INGREDIENT".equals(J.str(p, "type")))
                    return saleProduct(p, defaultPriceList());
            }
            throw new Http.ApiError(404, "PRODUCT_NOT_FOUND", "Nema artikla sa vagarskom šifrom " + r.p("code"));
        });
        h.on("GET", "admin/products/rental-articles", APP, r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : st.c("products"))
                if (J.bool(p, "isRentalArticle")) {
                    JsonObject v = saleProduct(p, defaultPriceList());
                    v.add("measureUnit", unitSummary(J.integer(p, "measureUnitId")));
                    out.add(v);
                }
            return out;
        });
        h.on("POST", "admin/products", APP, r -> {
            JsonObject p = st.insert("products", J.obj("createdAt", J.iso(J.now())));
            try {
                applyProduct(p, r.json());
            } catch (Http.ApiError e) {
                st.remove("products", J.i(p, "id"));
                throw e;
            }
            return productResponse(p);
        });
        h.on("PATCH", "admin/products/{id}", APP, r -> {
            JsonObject p = product(r.pi("id")), before = p.deepCopy();
            try {
                applyProduct(p, r.json());
            } catch (Http.ApiError e) {
                J.merge(p, before);
                throw e;
            }
            return productResponse(p);
        });
        h.on("DELETE", "admin/products/{id}", APP, r -> {
            int id = product(r.pi("id")).get("id").getAsInt();
            st.remove("products", id);
            for (JsonObject pl : st.c("priceLists")) setPrice(pl, id, null);
            return Http.Raw.empty(204);
        });

        h.on("GET", "categories", APP, r -> {
            String search = r.q("search"), type = r.q("type");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : st.c("categories"))
                if ((search == null || contains(J.str(c, "name"), search)) && (type == null || type.equalsIgnoreCase(J.str(c, "type"))))
                    out.add(categoryView(c));
            sort(out, r.q("sortBy"), r.q("order"), "name");
            boolean all = Boolean.TRUE.equals(r.qb("all"));
            return paged(out, r.qi("page"), all ? Integer.valueOf(Math.max(1, out.size())) : r.qi("perPage", "limit", "pageSize", "size"));
        });
        h.on("GET", "categories/{id}", APP, r -> categoryView(st.need("categories", r.pi("id"))));
        h.on("POST", "categories", APP, r -> categoryView(st.insert("categories", category(new JsonObject(), r.json()))));
        h.on("PATCH", "categories/{id}", APP, r -> categoryView(category(st.need("categories", r.pi("id")), r.json())));
        h.on("DELETE", "categories/{id}", APP, r -> {
            int id = st.need("categories", r.pi("id")).get("id").getAsInt();
            st.remove("categories", id);
            for (JsonObject p : st.c("products")) {
                List<Integer> ids = J.ints(p, "categoryIds");
                if (ids.remove(Integer.valueOf(id))) p.add("categoryIds", J.el(ids));
            }
            return Http.Raw.empty(204);
        });

        h.on("GET", "price-lists", APP, r -> {
            String search = r.q("search");
            Integer bu = Boolean.TRUE.equals(r.qb("filterByBusinessUnit", "business_unit")) ? Integer.valueOf(J.i(st.businessUnitOfTerminal(
                    st.byId("terminals", r.session.terminalId())), "id")) : null;
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject pl : st.c("priceLists")) {
                List<Integer> bus = J.ints(pl, "businessUnitIds");
                if (search != null && !contains(J.str(pl, "name"), search)) continue;
                if (bu != null && !bus.isEmpty() && !bus.contains(bu)) continue;
                out.add(priceListView(pl));
            }
            sort(out, r.q("sortBy"), r.q("order"), "name");
            return paged(out, r.qi("page"), r.qi("perPage", "limit", "pageSize", "size"));
        });
        h.on("GET", "price-lists/{id}", APP, r -> priceListView(st.need("priceLists", r.pi("id"))));
        h.on("POST", "price-lists", APP, r -> priceListView(st.insert("priceLists", priceList(J.obj("prices", new JsonObject()), r.json()))));
        h.on("PATCH", "price-lists/{id}", APP, r -> priceListView(priceList(st.need("priceLists", r.pi("id")), r.json())));
        h.on("DELETE", "price-lists/{id}", APP, r -> {
            st.remove("priceLists", st.need("priceLists", r.pi("id")).get("id").getAsInt());
            return Http.Raw.empty(204);
        });
        h.on("GET", "price-lists/{priceListId}/products", APP, r -> {
            JsonObject pl = st.need("priceLists", r.pi("priceListId"));
            return paged(map(filterProducts(r, pl), p -> saleProduct(p, pl)), r.qi("page"),
                    r.qi("perPage", "per_page", "limit", "pageSize", "size"));
        });
        h.on("PATCH", "price-lists/{priceListId}/products/{productId}", APP, r -> {
            JsonObject pl = st.need("priceLists", r.pi("priceListId")), p = product(r.pi("productId"));
            setPrice(pl, J.i(p, "id"), J.dec(r.json(), "price"));
            return saleProduct(p, pl);
        });
        h.on("PATCH", "price-lists/{priceListId}/products/bulk", APP, r -> {
            JsonObject pl = st.need("priceLists", r.pi("priceListId"));
            int n = 0;
            for (String k : List.of("prices", "products", "updates", "items"))
                for (JsonObject u : J.objs(r.json().get(k))) {
                    JsonObject p = st.byId("products", J.integer(u, "productId"));
                    if (p == null) continue;
                    setPrice(pl, J.i(p, "id"), J.dec(u, "price"));
                    n++;
                }
            return J.obj("updatedCount", n, "updated", n);
        });
        h.on("DELETE", "price-lists/{priceListId}/products", APP, r -> {
            JsonObject pl = st.need("priceLists", r.pi("priceListId"));
            int n = 0;
            for (int id : J.ints(r.json(), "productIds"))
                if (price(pl, id) != null) { setPrice(pl, id, null); n++; }
            return J.obj("removedCount", n, "removed", n);
        });
        h.on("POST", "price-lists/{targetId}/copy-from/{sourceId}", APP, r -> {
            JsonObject target = st.need("priceLists", r.pi("targetId")), source = st.need("priceLists", r.pi("sourceId")), q = r.json();
            String filter = String.valueOf(J.str(q, "productFilter")).toUpperCase(), adj = String.valueOf(J.str(q, "priceAdjustment")).toUpperCase();
            String unit = String.valueOf(J.str(q, "adjustmentUnit") != null ? J.str(q, "adjustmentUnit") : J.str(q, "adjustmentType")).toUpperCase();
            BigDecimal value = J.d(q, "adjustmentValue");
            if (adj.contains("DEC")) value = value.negate();
            else if (!adj.contains("INC")) value = BigDecimal.ZERO;
            int copied = 0, updated = 0;
            JsonObject prices = J.o(source, "prices") == null ? new JsonObject() : J.o(source, "prices");
            for (Map.Entry<String, JsonElement> e : prices.entrySet()) {
                JsonObject p = st.byId("products", Integer.valueOf(e.getKey()));
                if (p == null) continue;
                if (filter.contains("CATEG") && J.ints(p, "categoryIds").stream().noneMatch(J.ints(q, "categoryIds")::contains)) continue;
                if (filter.contains("PROD") && !J.ints(q, "productIds").contains(J.i(p, "id"))) continue;
                boolean exists = price(target, J.i(p, "id")) != null;
                if (exists && !J.bool(q, "overwriteExisting")) continue;
                BigDecimal v = e.getValue().getAsBigDecimal();
                v = unit.contains("PERC") ? v.add(v.multiply(value).movePointLeft(2)) : v.add(value);
                setPrice(target, J.i(p, "id"), v.max(BigDecimal.ZERO));
                if (exists) updated++; else copied++;
            }
            return J.obj("copiedCount", copied, "updatedCount", updated);
        });

        h.on("GET", "measure-units", APP, r -> st.c("measureUnits"));
        h.on("GET", "vat-groups", APP, r -> st.c("vatGroups"));
        h.on("GET", "article-notes", APP, r -> st.c("articleNotes"));
        h.on("POST", "article-notes", APP, r -> {
            String text = J.str(r.json(), "text");
            if (text == null) throw new Http.ApiError(400, "VALIDATION_ERROR", "Tekst je obavezan");
            return st.insert("articleNotes", J.obj("text", text, "categoryId", J.integer(r.json(), "categoryId")));
        });
    }
}
