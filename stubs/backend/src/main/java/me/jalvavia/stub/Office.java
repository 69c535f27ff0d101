// Stand-in for the app's REST backend: the company and its business units, the company logo asset, contacts
// (CRUD, identification-number availability, business-registry look-up), support, telemetry and the health probes.
package me.jalvavia.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static me.jalvavia.stub.Http.Access.APP;
import static me.jalvavia.stub.Http.Access.PRE_APP;
import static me.jalvavia.stub.Http.Access.PUBLIC;

final class Office {
    private static final List<String> CONTACT_FIELDS = List.of("name", "identificationNumber", "identificationType", "secondaryVatNumber",
            "taxCardNumber", "street", "city", "postalCode", "country", "phone", "email", "secondaryEmail", "bankAccount", "notes", "type");
    private final Store st;

    Office(Store st) { this.st = st; }

    JsonObject companyInfo() {
        JsonObject c = st.company, v = new JsonObject();
        for (String k : List.of("id", "name", "schemaName", "taxNumber", "vatNumber", "email", "phoneNumber", "taxEnabled", "trackInventory",
                "allowNegativeStock", "invoiceLogoAssetId", "compactInvoiceHeader", "compactInvoiceNote", "address",
                "invoiceEmailSubjectTemplate", "invoiceEmailBodyTemplate", "bookkeepingEmail"))
            v.add(k, c.has(k) ? c.get(k).deepCopy() : null);
        return v;
    }

    private static void applyAddress(JsonObject owner, JsonObject a) {
        if (a == null) return;
        if (J.o(owner, "address") == null) owner.add("address", J.obj("id", J.i(owner, "id"), "country", "MNE"));
        for (String k : List.of("streetAndNumber", "city", "zipCode")) if (a.has(k)) J.o(owner, "address").add(k, a.get(k));
    }

    private static JsonObject businessUnitView(JsonObject b) {
        return J.obj("id", J.i(b, "id"), "name", J.str(b, "name"), "fiscalCode", J.str(b, "fiscalCode"), "phoneNumber", J.str(b, "phoneNumber"),
                "address", Store.copy(b.get("address")));
    }

    private JsonObject contact(JsonObject c, JsonObject req, Integer selfId) {
        for (String k : CONTACT_FIELDS) if (req.has(k)) c.add(k, req.get(k));
        if (J.str(c, "name") == null || J.str(c, "name").isBlank()) throw new Http.ApiError(400, "VALIDATION_ERROR", "Naziv je obavezan");
        if (J.str(c, "type") == null) c.addProperty("type", "CUSTOMER");
        if (J.str(c, "country") == null) c.addProperty("country", "MNE");
        if (!idAvailable(J.str(c, "identificationNumber"), J.str(c, "identificationType"), selfId))
            throw new Http.ApiError(409, "VALIDATION_ERROR", "Kontakt sa ovim identifikacionim brojem već postoji");
        c.addProperty("updatedAt", J.iso(J.now()));
        return c;
    }

    private boolean idAvailable(String number, String type, Integer excludeId) {
        if (number == null || number.isBlank()) return true;
        for (JsonObject o : st.c("contacts"))
            if (number.trim().equals(J.str(o, "identificationNumber")) && (type == null || type.equals(J.str(o, "identificationType")))
                    && (excludeId == null || J.i(o, "id") != excludeId)) return false;
        return true;
    }

    void register(Http h) {
        h.on("GET", "/health", PUBLIC, r -> Http.bytes("text/plain", "ok".getBytes(StandardCharsets.UTF_8)));
        h.on("GET", "health", PUBLIC, r -> Http.bytes("text/plain", "ok".getBytes(StandardCharsets.UTF_8)));
        h.on("GET", "ping", PUBLIC, r -> Http.Raw.empty(200));
        h.on("POST", "terminal-observability", PUBLIC, r -> {
            st.c("observability").add(J.merge(J.obj("receivedAt", J.iso(J.now())), r.json()));
            return Http.bytes("application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        });

        h.on("GET", "admin/companies/me", APP, r -> J.obj("company", companyInfo()));
        h.on("PATCH", "admin/companies/{id}", APP, r -> {
            if (r.pi("id") != J.i(st.company, "id")) throw new Http.ApiError(404, "NOT_FOUND", "Kompanija ne postoji");
            JsonObject q = r.json();
            for (String k : List.of("name", "compactInvoiceHeader", "compactInvoiceNote")) if (q.has(k)) st.company.add(k, q.get(k));
            applyAddress(st.company, J.o(q, "address"));
            return companyInfo();
        });
        h.on("GET", "business-units", APP, r -> Catalog.paged(J.objs(J.arr(st.c("businessUnits"), Office::businessUnitView)), 1, r.qi("perPage")));
        h.on("PATCH", "business-units/{id}", APP, r -> {
            JsonObject b = st.need("businessUnits", r.pi("id"));
            if (r.json().has("name")) b.add("name", r.json().get("name"));
            applyAddress(b, J.o(r.json(), "addressData"));
            return businessUnitView(b);
        });
        h.on("GET", "company/assets/{id}", PRE_APP, r -> {
            if (r.pi("id") != J.i(st.company, "invoiceLogoAssetId")) throw new Http.ApiError(404, "NOT_FOUND", "Nema takvog fajla");
            return J.obj("id", r.pi("id"), "type", "INVOICE_LOGO", "mime", "image/png",
                    "dataBase64", Base64.getEncoder().encodeToString(st.logoPng), "width", 96, "height", 96);
        });
        h.on("GET", "company/assets/{id}/file", PUBLIC, r -> {
            if (r.pi("id") != J.i(st.company, "invoiceLogoAssetId")) return Http.Raw.empty(404);
            return Http.bytes("image/png", st.logoPng);
        });

        h.on("GET", "contacts", APP, r -> {
            String search = r.q("search"), type = r.q("type");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : st.c("contacts")) {
                if (type != null && !type.equalsIgnoreCase(J.str(c, "type"))) continue;
                if (search != null && !Catalog.contains(J.str(c, "name"), search) && !Catalog.contains(J.str(c, "identificationNumber"), search)
                        && !Catalog.contains(J.str(c, "email"), search) && !Catalog.contains(J.str(c, "city"), search)) continue;
                out.add(c);
            }
            Catalog.sort(out, r.q("sortBy"), r.q("order", "sortOrder"), "name");
            return Catalog.paged(out, r.qi("page"), r.qi("perPage", "limit", "size", "pageSize"));
        });
        h.on("GET", "contacts/{id}", APP, r -> st.need("contacts", r.pi("id")));
        h.on("POST", "contacts", APP, r -> st.insert("contacts", contact(J.obj("createdAt", J.iso(J.now())), r.json(), null)));
        h.on("PATCH", "contacts/{id}", APP, r -> {
            JsonObject c = st.need("contacts", r.pi("id")), before = c.deepCopy(), q = new JsonObject();
            for (Map.Entry<String, JsonElement> e : r.json().entrySet())       // every value travels as text; "" clears the field
                q.add(e.getKey(), e.getValue().isJsonPrimitive() && e.getValue().getAsString().isEmpty() && !e.getKey().equals("name") ? null : e.getValue());
            try {
                return contact(c, q, J.i(c, "id"));
            } catch (Http.ApiError e) {
                J.merge(c, before);
                throw e;
            }
        });
        h.on("DELETE", "contacts/{id}", APP, r -> {
            st.remove("contacts", st.need("contacts", r.pi("id")).get("id").getAsInt());
            return Http.Raw.empty(204);
        });
        h.on("GET", "contacts/check-identification-number-availability", APP, r ->
                J.obj("available", idAvailable(r.q("identificationNumber", "idNumber"), r.q("identificationType"), r.qi("excludeId", "contactId"))));
        h.on("GET", "business-registry/{pib}", APP, r -> {
            JsonObject hit = st.find("businessRegistry", "identificationNumber", r.p("pib").trim());
            if (hit == null) throw new Http.ApiError(404, "NOT_FOUND", "Subjekat nije pronađen u registru");
            return hit;
        });

        h.on("GET", "support/contact", PRE_APP, r -> J.merge(J.obj("status", null), J.o(st.settings, "support")));
        h.on("POST", "support/requests", PRE_APP, r -> {
            String message = J.str(r.json(), "message");
            if (message == null || message.isBlank()) throw new Http.ApiError(400, "VALIDATION_ERROR", "Poruka je obavezna");
            st.insert("supportRequests", J.merge(J.obj("userId", r.session.userId(), "receivedAt", J.iso(J.now())), r.json()));
            return J.merge(J.merge(new JsonObject(), J.o(st.settings, "support")), J.obj("status", "queued"));
        });
    }
}
