// Stand-in for the school server's store, fees and payments: vendors, categories, products with
// SKUs, a cart per child and vendor, addresses, checkout and orders with delivery challans, fees
// per child and academic year, gateways, payment notes and configs, receipts and the transaction
// history. Payment verification answers "failed" unless a test has called markPaid: nothing here
// marks a payment done by itself.
package com.rennonor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

final class StoreRoutes {

    private static final int PAGE_SIZE = 50;
    private final SchoolServer s;

    private StoreRoutes(SchoolServer s) {
        this.s = s;
    }

    static void register(SchoolServer s) {
        StoreRoutes t = new StoreRoutes(s);

        s.on("GET", "[Ss]tore/vendors/?", t.authed(t::vendors));
        s.on("GET", "[Ss]tore/vendors/(\\d+)", t.authed(t::storeType));
        s.on("GET", "store/categories/?", t.authed(t::categories));
        s.on("GET", "store/categories/(\\d+)/pagination/(\\d+)/products", t.authed((r, user) ->
                t.products(r, user, r.longGroup(1), Integer.parseInt(r.group(2)))));
        s.on("GET", "store/categories/(\\d+)/products", t.authed((r, user) -> t.products(r, user, r.longGroup(1), 0)));
        s.on("GET", "store/kit", t.authed(t::kit));
        s.on("GET", "store/cart", t.authed(t::cart));
        s.on("POST", "store/cart/modify", t.authed(t::modifyCart));
        s.on("POST", "store/cart/checkout", t.authed(t::checkout));
        s.on("POST", "store/zerocost/checkout", t.authed(t::zeroCostCheckout));
        s.on("GET", "store/myorders/?", t.authed(t::myOrders));
        s.on("GET", "store/myorders/(\\d+)/deliverychallans", t.authed(t::challans));
        s.on("GET", "store/children", t.authed(t::storeLink));

        s.on("GET", "address/states", t.authed((r, user) -> t.addressValues(r, "state", "country")));
        s.on("GET", "address/cities", t.authed((r, user) -> t.addressValues(r, "city", "country", "state")));
        s.on("GET", "address/zipcodes", t.authed((r, user) -> r.query.containsKey("zipcode")
                ? String.valueOf(!t.addresses(r, "country", "state", "city", "zipcode").isEmpty())
                : t.addressValues(r, "zipcode", "country", "state", "city")));
        s.on("GET", "address", t.authed((r, user) -> {
            JsonArray out = new JsonArray();
            TreeSet<String> seen = new TreeSet<>();
            for (JsonObject a : t.addresses(r, "country", "zipcode")) {
                if (!seen.add(str(a, "state") + "|" + str(a, "city"))) continue;
                JsonObject o = new JsonObject();
                o.add("city", a.get("city"));
                o.add("state", a.get("state"));
                out.add(o);
            }
            return out;
        }));

        s.on("GET", "paymentGateway/ApplicablePaymentGateways", t.authed(t::applicableGateways));
        s.on("GET", "paymentGateways", t.authed((r, user) -> t.gateways(user, intQuery(r, "type"))));
        s.on("GET", "paymentgateway/citrusappconfig", t.authed((r, user) -> {
            JsonObject c = t.gatewayConfig(user, "citrus");
            if (c == null) return notFound();
            JsonObject o = new JsonObject();
            for (String key : new String[]{"signInId", "signInSecret", "signupId", "signupSecret", "vanity", "billGeneratorURL", "environment"}) {
                o.add(key, c.get(key));
            }
            return o;
        }));
        s.on("GET", "paymentgateway/(atom|razorpay)/note", t.authed((r, user) -> {
            for (JsonElement e : s.table("paymentNotes")) {
                JsonObject n = e.getAsJsonObject();
                if (lng(n, "schoolId") == lng(user, "schoolId") && r.group(1).equalsIgnoreCase(str(n, "gateway"))
                        && lng(n, "type") == intQuery(r, "type")) {
                    JsonObject o = new JsonObject();
                    o.add("message", n.get("message"));
                    return o;
                }
            }
            return notFound();
        }));
        s.on("GET", "paymentgateway/atom/appconfig", t.authed(t::atomConfig));
        s.on("POST", "paymentgateway/atom/verify", t.authed((r, user) -> {
            JsonObject body = r.json().getAsJsonObject();
            return t.verify(user, number(str(body, "merchantTransactionId")), body);
        }));
        s.on("GET", "paymentgateway/razorpay/appconfig", t.authed(t::razorConfig));
        s.on("POST", "paymentgateway/razorpay/verify", t.authed((r, user) -> {
            JsonObject body = r.json().getAsJsonObject();
            return t.verify(user, number(str(body, "paymentDetailId")), body);
        }));
        s.on("GET", "transactions", t.authed(t::transactions));

        s.on("GET", "fees/child/(\\d+)", t.authed(t::fees));
        s.on("GET", "fees/receipt", t.authed(t::receipt));
    }

    /** Settles a transaction, or the order or fee payment with this id; false when none is known. */
    static boolean markPaid(SchoolServer s, long id) {
        StoreRoutes t = new StoreRoutes(s);
        JsonObject tx = s.find("transactions", "id", id);
        if (tx == null) {
            JsonObject order = s.find("storeOrders", "id", id);
            if (order != null) {
                tx = t.pendingTransaction("orderId", id);
                if (tx == null) tx = t.newTransaction(order.get("userId").getAsLong(), lng(order, "childId"), "store", id, new JsonArray(), dbl(order, "totalPrice"), "Online");
            } else {
                JsonObject[] found = t.feePayment(id);
                if (found == null) return false;
                tx = t.pendingTransaction("paymentId", id);
                if (tx == null) {
                    JsonArray ids = new JsonArray();
                    ids.add(id);
                    long parent = lng(s.find("children", "id", lng(found[0], "childId")), "parentId");
                    tx = t.newTransaction(parent, lng(found[0], "childId"), "fees", 0, ids, dbl(found[1], "amount"), "Online");
                }
            }
        }
        t.settle(tx);
        return true;
    }

    private SchoolServer.Handler authed(AccountRoutes.UserHandler handler) {
        return r -> {
            JsonObject user = AccountRoutes.user(s, r);
            return user == null ? AccountRoutes.denied() : handler.handle(r, user);
        };
    }

    // ---- vendors, categories, products

    private JsonObject child(JsonObject user, String id) {
        if (id == null || id.isEmpty()) return null;
        for (JsonElement e : AccountRoutes.children(s, user)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject vendor(JsonObject user, long vendorId) {
        JsonObject v = s.find("storeVendors", "id", vendorId);
        return v != null && lng(v, "schoolId") == lng(user, "schoolId") ? v : null;
    }

    private boolean sells(JsonObject vendor, JsonObject child) {
        return child == null || contains(vendor.getAsJsonArray("gradeIds"), lng(child, "gradeId"));
    }

    private JsonObject vendorJson(JsonObject v) {
        JsonObject o = new JsonObject();
        o.add("id", v.get("id"));
        o.add("name", v.get("name"));
        o.addProperty("imageUrl", AccountRoutes.url(s, v.get("imageUrl")));
        o.addProperty("fullBleedImageUrl", AccountRoutes.url(s, v.get("fullBleedImageUrl")));
        o.add("categories", categoriesOf(lng(v, "id")));
        return o;
    }

    private JsonArray categoriesOf(long vendorId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("storeCategories")) {
            JsonObject c = e.getAsJsonObject();
            if (lng(c, "vendorId") != vendorId) continue;
            JsonObject o = new JsonObject();
            o.add("id", c.get("id"));
            o.add("name", c.get("name"));
            out.add(o);
        }
        return out;
    }

    private Object vendors(SchoolServer.Request r, JsonObject user) {
        JsonObject child = child(user, r.query.get("childId"));
        if (child == null) return notFound();
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("storeVendors")) {
            JsonObject v = e.getAsJsonObject();
            if (lng(v, "schoolId") == lng(user, "schoolId") && sells(v, child)) out.add(vendorJson(v));
        }
        return out;
    }

    private Object storeType(SchoolServer.Request r, JsonObject user) {
        JsonObject child = child(user, r.query.get("childId"));
        JsonObject vendor = vendor(user, r.longGroup(1));
        if (child == null || vendor == null || !sells(vendor, child)) return notFound();
        JsonObject o = new JsonObject();
        o.add("type", vendor.get("type"));
        if ("kit".equalsIgnoreCase(str(vendor, "type"))) {
            if (cartLines(lng(child, "id"), lng(vendor, "id")).isEmpty()) fillKitCart(user, child, vendor);
            o.add("storeProduct", kitProducts(lng(vendor, "id")));
        } else {
            JsonArray vendors = new JsonArray();
            vendors.add(vendorJson(vendor));
            o.add("vendors", vendors);
        }
        return o;
    }

    /** A kit vendor's cart starts as the kit: each SKU at its kit quantity, as far as the stock goes. */
    private void fillKitCart(JsonObject user, JsonObject child, JsonObject vendor) {
        for (JsonElement e : s.table("storeProducts")) {
            JsonObject p = e.getAsJsonObject();
            if (lng(p, "vendorId") != lng(vendor, "id") || !flag(p, "kit")) continue;
            for (JsonElement k : p.getAsJsonArray("skus")) {
                JsonObject sku = k.getAsJsonObject();
                long quantity = Math.min(lng(sku, "stock"), lng(sku, "kitQuantity"));
                if (quantity <= 0) continue;
                JsonObject line = new JsonObject();
                line.addProperty("id", s.nextId("storeCart"));
                line.add("childId", child.get("id"));
                line.add("vendorId", vendor.get("id"));
                line.add("skuId", sku.get("id"));
                line.addProperty("price", dbl(sku.getAsJsonObject("price"), "price"));
                line.addProperty("quantity", quantity);
                line.add("userId", user.get("id"));
                s.table("storeCart").add(line);
            }
        }
    }

    private JsonArray kitProducts(long vendorId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("storeProducts")) {
            JsonObject p = e.getAsJsonObject();
            if (lng(p, "vendorId") == vendorId && flag(p, "kit")) out.add(productJson(p, null));
        }
        return out;
    }

    private Object categories(SchoolServer.Request r, JsonObject user) {
        String vendorId = r.query.get("vendorId");
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("storeVendors")) {
            JsonObject v = e.getAsJsonObject();
            if (lng(v, "schoolId") != lng(user, "schoolId")) continue;
            if (vendorId != null && !vendorId.isEmpty() && lng(v, "id") != Long.parseLong(vendorId)) continue;
            out.addAll(categoriesOf(lng(v, "id")));
        }
        return out;
    }

    /** A category's products; page 0 means all of them, pages from 1 hold 50 each. */
    private Object products(SchoolServer.Request r, JsonObject user, long categoryId, int page) {
        JsonObject category = s.find("storeCategories", "id", categoryId);
        JsonObject vendor = category == null ? null : vendor(user, lng(category, "vendorId"));
        JsonObject child = child(user, r.query.get("childId"));
        if (vendor == null || child == null || !sells(vendor, child)) return notFound();
        String query = r.query.get("query");
        String word = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.table("storeProducts")) {
            JsonObject p = e.getAsJsonObject();
            if (lng(p, "categoryId") != categoryId || flag(p, "kit")) continue;
            String text = (str(p, "title") + " " + str(p, "description")).toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && !text.contains(word)) continue;
            found.add(p);
        }
        int from = page == 0 ? 0 : Math.min(found.size(), (page - 1) * PAGE_SIZE);
        int to = page == 0 ? found.size() : Math.min(found.size(), from + PAGE_SIZE);
        JsonArray out = new JsonArray();
        for (JsonObject p : found.subList(from, to)) out.add(productJson(p, null));
        return out;
    }

    private Object kit(SchoolServer.Request r, JsonObject user) {
        JsonObject child = child(user, r.query.get("childId"));
        JsonObject vendor = vendor(user, longQuery(r, "vendorId"));
        if (child == null || vendor == null || !sells(vendor, child)) return notFound();
        return kitProducts(lng(vendor, "id"));
    }

    /**
     * With lines null every SKU is listed with its stock (a kit SKU with its kit quantity, as far
     * as the stock goes); otherwise only the SKUs in lines, with the line's quantity and price.
     */
    private JsonObject productJson(JsonObject p, Map<Long, JsonObject> lines) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "title", "description", "vendorId"}) o.add(key, p.get(key));
        o.addProperty("kit", flag(p, "kit"));
        o.add("media", media(p.getAsJsonArray("media")));
        o.add("attributes", p.has("attributes") ? p.get("attributes") : new JsonArray());
        JsonArray skus = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("skus")) {
            JsonObject sku = e.getAsJsonObject();
            JsonObject line = lines == null ? null : lines.get(lng(sku, "id"));
            if (lines != null && line == null) continue;
            JsonObject k = new JsonObject();
            k.add("id", sku.get("id"));
            k.add("type", sku.get("type"));
            int stock = (int) lng(sku, "stock");
            k.addProperty("quantity", line != null ? (int) lng(line, "quantity")
                    : flag(p, "kit") ? Math.min(stock, (int) lng(sku, "kitQuantity")) : stock);
            JsonObject price = new JsonObject();
            price.addProperty("price", line != null ? dbl(line, "price") : dbl(sku.getAsJsonObject("price"), "price"));
            price.addProperty("tax", line != null ? dbl(line, "tax") : dbl(sku.getAsJsonObject("price"), "tax"));
            k.add("price", price);
            k.add("media", media(sku.getAsJsonArray("media")));
            k.add("attributes", sku.has("attributes") ? sku.get("attributes") : new JsonArray());
            skus.add(k);
        }
        o.add("skus", skus);
        return o;
    }

    private JsonArray media(JsonArray media) {
        JsonArray out = new JsonArray();
        if (media == null) return out;
        for (JsonElement e : media) {
            JsonObject m = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("url", AccountRoutes.url(s, m.get("url")));
            o.addProperty("isCover", flag(m, "isCover"));
            out.add(o);
        }
        return out;
    }

    private JsonObject productOfSku(long skuId) {
        for (JsonElement e : s.table("storeProducts")) {
            if (sku(e.getAsJsonObject(), skuId) != null) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject sku(JsonObject product, long skuId) {
        for (JsonElement e : product.getAsJsonArray("skus")) {
            if (lng(e.getAsJsonObject(), "id") == skuId) return e.getAsJsonObject();
        }
        return null;
    }

    private Object storeLink(SchoolServer.Request r, JsonObject user) {
        JsonObject product = s.find("storeProducts", "id", longQuery(r, "productId"));
        JsonObject vendor = product == null ? null : vendor(user, lng(product, "vendorId"));
        if (vendor == null) return notFound();
        JsonArray ids = new JsonArray();
        for (JsonElement e : AccountRoutes.children(s, user)) {
            if (sells(vendor, e.getAsJsonObject())) ids.add(e.getAsJsonObject().get("id"));
        }
        JsonObject o = new JsonObject();
        o.add("childrenIds", ids);
        o.add("product", productJson(product, null));
        return o;
    }

    // ---- cart

    private List<JsonObject> cartLines(long childId, long vendorId) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonElement e : s.table("storeCart")) {
            JsonObject line = e.getAsJsonObject();
            if (lng(line, "childId") == childId && lng(line, "vendorId") == vendorId) lines.add(line);
        }
        return lines;
    }

    /** The cart as products holding only the SKUs in it, at today's prices. */
    private JsonArray cartJson(long childId, long vendorId) {
        Map<Long, Map<Long, JsonObject>> byProduct = new LinkedHashMap<>();
        for (JsonObject line : cartLines(childId, vendorId)) {
            JsonObject product = productOfSku(lng(line, "skuId"));
            if (product == null) continue;
            JsonObject price = sku(product, lng(line, "skuId")).getAsJsonObject("price");
            JsonObject l = new JsonObject();
            l.add("quantity", line.get("quantity"));
            l.add("price", price.get("price"));
            l.add("tax", price.get("tax"));
            byProduct.computeIfAbsent(lng(product, "id"), k -> new LinkedHashMap<>()).put(lng(line, "skuId"), l);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<Long, Map<Long, JsonObject>> e : byProduct.entrySet()) {
            out.add(productJson(s.find("storeProducts", "id", e.getKey()), e.getValue()));
        }
        return out;
    }

    private Object cart(SchoolServer.Request r, JsonObject user) {
        JsonObject child = child(user, r.query.get("childId"));
        if (child == null) return notFound();
        return cartJson(lng(child, "id"), longQuery(r, "vendorId"));
    }

    private Object modifyCart(SchoolServer.Request r, JsonObject user) {
        JsonObject vendor = vendor(user, longQuery(r, "vendorId"));
        JsonElement body = r.json();
        if (vendor == null || !body.isJsonArray()) return notFound();
        long vendorId = lng(vendor, "id");
        long lastChild = 0;
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject change = e.getAsJsonObject();
            JsonObject child = child(user, str(change, "childId"));
            JsonObject product = productOfSku(lng(change, "skuId"));
            if (child == null || product == null || lng(product, "vendorId") != vendorId || !sells(vendor, child)) {
                return new SchoolServer.Reply(400, "{\"message\":\"This item cannot be added to the cart.\"}");
            }
            lastChild = lng(child, "id");
            JsonObject line = null;
            for (JsonObject l : cartLines(lastChild, vendorId)) if (lng(l, "skuId") == lng(change, "skuId")) line = l;
            long quantity = lng(change, "quantity");
            if (quantity <= 0) {
                if (line != null) s.table("storeCart").remove(line);
                continue;
            }
            if (line == null) {
                line = new JsonObject();
                line.addProperty("id", s.nextId("storeCart"));
                line.addProperty("childId", lastChild);
                line.addProperty("vendorId", vendorId);
                line.add("skuId", change.get("skuId"));
                line.addProperty("price", dbl(sku(product, lng(change, "skuId")).getAsJsonObject("price"), "price"));
                s.table("storeCart").add(line);
            }
            line.addProperty("quantity", quantity);
            line.addProperty("userId", lng(user, "id"));
        }
        return cartJson(lastChild, vendorId);
    }

    // ---- checkout and orders

    private JsonObject totals(JsonObject vendor, List<JsonObject> lines) {
        double amount = 0, tax = 0;
        for (JsonObject line : lines) {
            JsonObject price = sku(productOfSku(lng(line, "skuId")), lng(line, "skuId")).getAsJsonObject("price");
            amount += dbl(price, "price") * lng(line, "quantity");
            tax += dbl(price, "tax") * lng(line, "quantity");
        }
        boolean free = amount == 0 || "School".equalsIgnoreCase(str(vendor, "deliverTo"))
                || (vendor.has("freeDeliveryAbove") && amount >= dbl(vendor, "freeDeliveryAbove"));
        double delivery = free ? 0 : dbl(vendor, "deliveryCharges");
        double fee = amount == 0 ? 0 : dbl(vendor, "convenienceFee");
        JsonObject t = new JsonObject();
        t.addProperty("cartAmount", amount);
        t.addProperty("tax", tax);
        t.addProperty("deliveryCharges", delivery);
        t.addProperty("convenienceFee", fee);
        t.addProperty("totalAmount", amount + delivery + fee);
        return t;
    }

    private JsonObject checkOut(int code, String message, JsonObject vendor, JsonObject totals, long orderId) {
        JsonObject o = new JsonObject();
        o.addProperty("status", code == 0 || code == 100 ? "success" : "failure");
        o.addProperty("statusCode", code);
        if (message != null) o.addProperty("message", message);
        if (totals != null) for (String key : totals.keySet()) o.add(key, totals.get(key));
        o.addProperty("orderId", orderId);
        o.add("deliverTo", vendor.get("deliverTo"));
        o.add("deliverToFields", vendor.has("deliverToFields") ? vendor.get("deliverToFields") : new JsonArray());
        o.addProperty("alternateAddressConfig", vendor.has("alternateAddressConfig") ? str(vendor, "alternateAddressConfig") : "notRequired");
        if (vendor.has("deliveryChargeMessage")) o.add("deliveryChargeMessage", vendor.get("deliveryChargeMessage"));
        return o;
    }

    /** Whether the request carries what the vendor's kind of delivery needs. */
    private static boolean hasDeliveryDetails(JsonObject vendor, JsonObject body) {
        String deliverTo = str(vendor, "deliverTo");
        if ("School".equalsIgnoreCase(deliverTo)) return true;
        if ("configurable".equalsIgnoreCase(deliverTo)) {
            JsonArray sent = body.has("deliverToFields") && body.get("deliverToFields").isJsonArray() ? body.getAsJsonArray("deliverToFields") : new JsonArray();
            for (JsonElement f : vendor.has("deliverToFields") ? vendor.getAsJsonArray("deliverToFields") : new JsonArray()) {
                boolean filled = false;
                for (JsonElement e : sent) {
                    JsonObject field = e.getAsJsonObject();
                    if (str(f.getAsJsonObject(), "name").equals(str(field, "name")) && str(field, "value") != null && !str(field, "value").trim().isEmpty()) filled = true;
                }
                if (!filled) return false;
            }
            return true;
        }
        boolean alternate = "mandatory".equals(str(vendor, "alternateAddressConfig"));
        return body.has("deliveryAddress") && body.get("deliveryAddress").isJsonObject()
                && (!alternate || (body.has("alternateDeliveryAddress") && body.get("alternateDeliveryAddress").isJsonObject()));
    }

    private Object checkout(SchoolServer.Request r, JsonObject user) {
        JsonObject vendor = vendor(user, longQuery(r, "vendorId"));
        JsonElement sent = r.json();
        if (vendor == null) return notFound();
        if (!sent.isJsonObject()) return new SchoolServer.Reply(400, "{\"message\":\"Nothing to check out.\"}");
        JsonObject body = sent.getAsJsonObject();
        long vendorId = lng(vendor, "id");
        JsonObject child = child(user, lng(body, "childId") == 0 ? null : str(body, "childId"));
        if (lng(body, "childId") == 0) {
            for (JsonElement e : AccountRoutes.children(s, user)) {
                if (child == null && !cartLines(lng(e.getAsJsonObject(), "id"), vendorId).isEmpty()) child = e.getAsJsonObject();
            }
        }
        List<JsonObject> lines = child == null ? new ArrayList<>() : cartLines(lng(child, "id"), vendorId);
        if (lines.isEmpty()) return checkOut(1, "Your cart is empty.", vendor, null, 0);
        long childId = lng(child, "id");

        boolean changed = false, repriced = false;
        for (JsonObject line : lines) {
            JsonObject product = productOfSku(lng(line, "skuId"));
            JsonObject sku = product == null ? null : sku(product, lng(line, "skuId"));
            long stock = sku == null ? 0 : lng(sku, "stock");
            if (stock <= 0) {
                s.table("storeCart").remove(line);
                changed = true;
                continue;
            }
            if (lng(line, "quantity") > stock) {
                line.addProperty("quantity", stock);
                changed = true;
            }
            double price = dbl(sku.getAsJsonObject("price"), "price");
            if (dbl(line, "price") != price) {
                line.addProperty("price", price);
                repriced = true;
            }
        }
        if (changed) {
            JsonObject o = checkOut(2, "Some items in your cart have changed.", vendor, null, 0);
            o.add("cartProducts", cartJson(childId, vendorId));
            return o;
        }
        if (repriced) {
            JsonObject o = checkOut(3, "The price of some items has changed.", vendor, null, 0);
            o.add("cartProducts", cartJson(childId, vendorId));
            return o;
        }
        JsonObject totals = totals(vendor, lines);
        if (!hasDeliveryDetails(vendor, body)) return checkOut(0, null, vendor, totals, 0);

        JsonObject order = newOrder(user, childId, vendor, lines, body, totals);
        if (dbl(totals, "totalAmount") == 0) {
            placeOrder(order, "Free", null);
            return checkOut(100, "Your order has been placed.", vendor, totals, lng(order, "id"));
        }
        return checkOut(0, null, vendor, totals, lng(order, "id"));
    }

    private JsonObject newOrder(JsonObject user, long childId, JsonObject vendor, List<JsonObject> lines, JsonObject body, JsonObject totals) {
        for (Iterator<JsonElement> it = s.table("storeOrders").iterator(); it.hasNext(); ) {
            JsonObject o = it.next().getAsJsonObject();
            if (lng(o, "childId") == childId && lng(o, "vendorId") == lng(vendor, "id") && "awaitingPayment".equals(str(o, "status"))) it.remove();
        }
        JsonObject order = new JsonObject();
        long id = s.nextId("storeOrders");
        order.addProperty("id", id);
        order.addProperty("orderNumber", "ORD-" + id);
        order.add("userId", user.get("id"));
        order.addProperty("childId", childId);
        order.add("vendorId", vendor.get("id"));
        order.addProperty("orderDate", AccountRoutes.now());
        order.addProperty("status", "awaitingPayment");
        order.add("deliverTo", vendor.get("deliverTo"));
        order.addProperty("totalPrice", dbl(totals, "totalAmount"));
        order.add("deliveryCharges", totals.get("deliveryCharges"));
        order.add("convenienceFee", totals.get("convenienceFee"));
        for (String key : new String[]{"deliveryAddress", "alternateDeliveryAddress", "deliverToFields"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) order.add(key, body.get(key));
        }
        JsonArray items = new JsonArray();
        for (JsonObject line : lines) {
            JsonObject product = productOfSku(lng(line, "skuId"));
            JsonObject price = sku(product, lng(line, "skuId")).getAsJsonObject("price");
            JsonObject item = new JsonObject();
            item.add("skuId", line.get("skuId"));
            item.add("productId", product.get("id"));
            item.add("quantity", line.get("quantity"));
            item.add("price", price.get("price"));
            item.add("tax", price.get("tax"));
            items.add(item);
        }
        order.add("items", items);
        s.table("storeOrders").add(order);
        return order;
    }

    /** The order is placed: stock goes down and its SKUs leave the child's cart. */
    private void placeOrder(JsonObject order, String paymentMethod, String externalId) {
        if (!"awaitingPayment".equals(str(order, "status"))) return;
        order.addProperty("status", "placed");
        order.addProperty("paymentMethod", paymentMethod);
        if (externalId != null) order.addProperty("externalId", externalId);
        for (JsonElement e : order.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject sku = sku(s.find("storeProducts", "id", lng(item, "productId")), lng(item, "skuId"));
            sku.addProperty("stock", Math.max(0, lng(sku, "stock") - lng(item, "quantity")));
            for (JsonObject line : cartLines(lng(order, "childId"), lng(order, "vendorId"))) {
                if (lng(line, "skuId") == lng(item, "skuId")) s.table("storeCart").remove(line);
            }
        }
    }

    private Object zeroCostCheckout(SchoolServer.Request r, JsonObject user) {
        JsonObject vendor = vendor(user, longQuery(r, "vendorId"));
        JsonObject body = r.json().getAsJsonObject();
        JsonObject child = child(user, str(body, "childId"));
        JsonObject product = productOfSku(lng(body, "skuId"));
        if (vendor == null || child == null || product == null || lng(product, "vendorId") != lng(vendor, "id") || !sells(vendor, child)) return notFound();
        JsonObject sku = sku(product, lng(body, "skuId"));
        int code = dbl(sku.getAsJsonObject("price"), "price") != 0 ? 3 : lng(sku, "stock") <= 0 ? 2 : 0;
        boolean post = flag(body, "isPostCheckout");
        if (code != 0) {
            return post ? checkOut(code, code == 3 ? "This product is no longer free." : "This product is out of stock.", vendor, null, 0)
                    : status(code, vendor);
        }
        if (post && !hasDeliveryDetails(vendor, body)) return checkOut(4, "Please fill in every delivery field.", vendor, null, 0);
        if (!post && !"School".equalsIgnoreCase(str(vendor, "deliverTo"))) return status(0, vendor);

        JsonObject line = new JsonObject();
        line.add("skuId", sku.get("id"));
        line.addProperty("quantity", 1);
        List<JsonObject> lines = new ArrayList<>();
        lines.add(line);
        JsonObject totals = totals(vendor, lines);
        JsonObject order = newOrder(user, lng(child, "id"), vendor, lines, body, totals);
        placeOrder(order, "Free", null);
        return post ? checkOut(100, "Your order has been placed.", vendor, totals, lng(order, "id")) : status(0, vendor);
    }

    private static JsonObject status(int code, JsonObject vendor) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", code);
        o.add("deliverTo", vendor.get("deliverTo"));
        o.add("deliverToFields", vendor.has("deliverToFields") ? vendor.get("deliverToFields") : new JsonArray());
        return o;
    }

    private Object myOrders(SchoolServer.Request r, JsonObject user) {
        JsonObject child = child(user, r.query.get("childId"));
        if (child == null) return notFound();
        List<JsonObject> orders = new ArrayList<>();
        for (JsonElement e : s.table("storeOrders")) {
            JsonObject o = e.getAsJsonObject();
            if (lng(o, "childId") == lng(child, "id") && !"awaitingPayment".equals(str(o, "status"))) orders.add(0, o);
        }
        JsonArray out = new JsonArray();
        for (JsonObject order : orders) out.add(orderJson(order));
        return out;
    }

    private JsonObject orderJson(JsonObject order) {
        JsonObject o = new JsonObject();
        o.add("orderId", order.get("id"));
        for (String key : new String[]{"orderNumber", "orderDate", "status", "totalPrice", "deliveryCharges", "convenienceFee", "externalId", "paymentMethod"}) {
            if (order.has(key)) o.add(key, order.get(key));
        }
        if (order.has("deliveryAddress")) o.addProperty("deliveryAddress", address(order.getAsJsonObject("deliveryAddress")));
        if (order.has("alternateDeliveryAddress")) o.addProperty("alternateDeliveryAddress", address(order.getAsJsonObject("alternateDeliveryAddress")));
        o.add("deliverToFields", order.has("deliverToFields") ? order.get("deliverToFields") : new JsonArray());
        Map<Long, Map<Long, JsonObject>> byProduct = new LinkedHashMap<>();
        for (JsonElement e : order.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            byProduct.computeIfAbsent(lng(item, "productId"), k -> new LinkedHashMap<>()).put(lng(item, "skuId"), item);
        }
        JsonArray products = new JsonArray();
        for (Map.Entry<Long, Map<Long, JsonObject>> e : byProduct.entrySet()) {
            products.add(productJson(s.find("storeProducts", "id", e.getKey()), e.getValue()));
        }
        o.add("products", products);
        return o;
    }

    private static String address(JsonObject a) {
        StringBuilder b = new StringBuilder();
        for (String key : new String[]{"fullName", "flat", "street", "landmark", "city", "state", "pincode", "mobileNumber"}) {
            String v = str(a, key);
            if (v != null && !v.trim().isEmpty()) b.append(b.length() == 0 ? "" : ", ").append(v.trim());
        }
        return b.toString();
    }

    private Object challans(SchoolServer.Request r, JsonObject user) {
        JsonObject order = s.find("storeOrders", "id", r.longGroup(1));
        if (order == null || child(user, str(order, "childId")) == null) return notFound();
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("deliveryChallans")) {
            JsonObject c = e.getAsJsonObject();
            if (lng(c, "orderId") != lng(order, "id")) continue;
            JsonObject o = new JsonObject();
            o.add("status", c.get("status"));
            o.add("skus", c.get("skus"));
            out.add(o);
        }
        return out;
    }

    // ---- addresses

    private List<JsonObject> addresses(SchoolServer.Request r, String... keys) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table("addresses")) {
            JsonObject a = e.getAsJsonObject();
            boolean match = true;
            for (String key : keys) match &= str(a, key).equalsIgnoreCase(String.valueOf(r.query.get(key)).trim());
            if (match) out.add(a);
        }
        return out;
    }

    private JsonArray addressValues(SchoolServer.Request r, String field, String... keys) {
        TreeSet<String> values = new TreeSet<>();
        for (JsonObject a : addresses(r, keys)) values.add(str(a, field));
        JsonArray out = new JsonArray();
        for (String v : values) out.add(v);
        return out;
    }

    // ---- gateways and payments

    private JsonArray gateways(JsonObject user, long type) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("paymentGateways")) {
            JsonObject g = e.getAsJsonObject();
            if (lng(g, "schoolId") != lng(user, "schoolId") || !contains(g.getAsJsonArray("types"), type)) continue;
            JsonObject o = new JsonObject();
            o.add("paymentGateway", g.get("paymentGateway"));
            o.add("returnUrl", g.get("returnUrl"));
            o.add("webUrl", g.get("webUrl"));
            out.add(o);
        }
        return out;
    }

    private Object applicableGateways(SchoolServer.Request r, JsonObject user) {
        long type = intQuery(r, "type");
        long orderId = longQuery(r, "paymentforIds");
        if (type == 1 && orderId != 0) {
            JsonObject order = s.find("storeOrders", "id", orderId);
            if (order == null || child(user, str(order, "childId")) == null || !"awaitingPayment".equals(str(order, "status"))) return new JsonArray();
        }
        return gateways(user, type);
    }

    private JsonObject gatewayConfig(JsonObject user, String gateway) {
        for (JsonElement e : s.table("gatewayConfigs")) {
            JsonObject c = e.getAsJsonObject();
            if (lng(c, "schoolId") == lng(user, "schoolId") && gateway.equalsIgnoreCase(str(c, "gateway"))) return c;
        }
        return null;
    }

    /** [fees row, payment] for a fee payment id, or null. */
    private JsonObject[] feePayment(long paymentId) {
        for (JsonElement e : s.table("fees")) {
            for (JsonElement p : e.getAsJsonObject().getAsJsonArray("payments")) {
                if (lng(p.getAsJsonObject(), "id") == paymentId) return new JsonObject[]{e.getAsJsonObject(), p.getAsJsonObject()};
            }
        }
        return null;
    }

    /**
     * Opens a pending transaction for the store order, or for the fee payments named in
     * feeDetailIds ("12,13"); a String when there is nothing of the user's to pay.
     */
    private Object openTransaction(JsonObject user, String feeDetailIds, long orderId, String gateway, JsonArray products) {
        if (orderId != 0) {
            JsonObject order = s.find("storeOrders", "id", orderId);
            if (order == null || child(user, str(order, "childId")) == null || !"awaitingPayment".equals(str(order, "status"))) {
                return "This order cannot be paid.";
            }
            JsonObject p = new JsonObject();
            p.addProperty("id", orderId);
            p.add("name", s.find("storeVendors", "id", lng(order, "vendorId")).get("name"));
            p.add("amount", order.get("totalPrice"));
            products.add(p);
            return newTransaction(lng(user, "id"), lng(order, "childId"), "store", orderId, new JsonArray(), dbl(order, "totalPrice"), gateway);
        }
        JsonArray ids = new JsonArray();
        double amount = 0;
        long childId = 0;
        for (String id : feeDetailIds == null ? new String[0] : feeDetailIds.split(",")) {
            if (id.trim().isEmpty()) continue;
            JsonObject[] found = feePayment(Long.parseLong(id.trim()));
            if (found == null || child(user, str(found[0], "childId")) == null || flag(found[1], "isPaid")) return "This fee cannot be paid.";
            double due = dbl(found[1], "amount") + dbl(found[1], "calculatedLateFee");
            JsonObject p = new JsonObject();
            p.add("id", found[1].get("id"));
            p.addProperty("name", str(found[1], "installment") != null ? str(found[1], "installment") : str(found[1], "feeTypes"));
            p.addProperty("amount", due);
            products.add(p);
            ids.add(found[1].get("id"));
            amount += due;
            childId = lng(found[0], "childId");
        }
        if (ids.isEmpty()) return "Nothing to pay.";
        return newTransaction(lng(user, "id"), childId, "fees", 0, ids, amount, gateway);
    }

    private JsonObject newTransaction(long userId, long childId, String type, long orderId, JsonArray paymentIds, double amount, String gateway) {
        JsonObject tx = new JsonObject();
        tx.addProperty("id", s.nextId("transactions"));
        tx.addProperty("userId", userId);
        tx.addProperty("childId", childId);
        tx.addProperty("transactionType", type);
        tx.addProperty("orderId", orderId);
        tx.add("paymentIds", paymentIds);
        tx.addProperty("amount", amount);
        tx.addProperty("gateway", gateway);
        tx.addProperty("status", "Pending");
        tx.addProperty("suggestedAction", "Wait for the payment to be confirmed.");
        tx.addProperty("date", AccountRoutes.now());
        s.table("transactions").add(tx);
        return tx;
    }

    private JsonObject pendingTransaction(String field, long id) {
        for (JsonElement e : s.table("transactions")) {
            JsonObject tx = e.getAsJsonObject();
            if (!"Pending".equals(str(tx, "status"))) continue;
            if (field.equals("orderId") ? lng(tx, "orderId") == id : contains(tx.getAsJsonArray("paymentIds"), id)) return tx;
        }
        return null;
    }

    private void settle(JsonObject tx) {
        tx.addProperty("status", "Paid");
        tx.addProperty("suggestedAction", "");
        if (lng(tx, "orderId") != 0) {
            JsonObject order = s.find("storeOrders", "id", lng(tx, "orderId"));
            if (order != null) placeOrder(order, str(tx, "gateway"), tx.get("id").getAsString());
        }
        for (JsonElement id : tx.getAsJsonArray("paymentIds")) {
            JsonObject[] found = feePayment(id.getAsLong());
            if (found == null) continue;
            found[1].addProperty("isPaid", true);
            found[1].addProperty("paidStatus", "paid");
            found[1].addProperty("paidDate", AccountRoutes.now());
            found[1].addProperty("paymentMethod", str(tx, "gateway"));
        }
    }

    private Object atomConfig(SchoolServer.Request r, JsonObject user) {
        JsonObject c = gatewayConfig(user, "atom");
        if (c == null) return notFound();
        JsonArray products = new JsonArray();
        Object opened = openTransaction(user, r.query.get("feeDetailIds"), longQuery(r, "orderId"), "ATOM", products);
        if (opened instanceof String) return message(400, (String) opened);
        JsonObject tx = (JsonObject) opened;
        JsonObject o = new JsonObject();
        for (String key : new String[]{"merchantLogin", "merchantPassword", "clientCode", "customerAccountNo", "mdd", "reqHashKey", "respHashKey", "returnUrl", "productId"}) {
            o.add(key, c.get(key));
        }
        o.addProperty("transactionCurrency", "INR");
        o.addProperty("transactionAmount", String.format(Locale.ROOT, "%.2f", dbl(tx, "amount")));
        o.addProperty("transactionId", tx.get("id").getAsString());
        o.addProperty("transactionDateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(new Date()));
        o.addProperty("isMultiProductPayment", products.size() > 1);
        o.addProperty("rennonorFlatCharge", str(c, "flatCharge"));
        o.add("products", products);
        return o;
    }

    private Object razorConfig(SchoolServer.Request r, JsonObject user) {
        JsonObject c = gatewayConfig(user, "razorpay");
        JsonArray products = new JsonArray();
        Object opened = c == null ? "RazorPay is not set up for this school." : openTransaction(user, r.query.get("feeDetailIds"), longQuery(r, "orderId"), "RazorPay", products);
        JsonObject o = new JsonObject();
        if (opened instanceof String) {
            o.addProperty("status", "error");
            o.addProperty("description", (String) opened);
            return o;
        }
        JsonObject tx = (JsonObject) opened;
        o.add("merchantKeyId", c.get("merchantKeyId"));
        o.add("merchantName", c.get("merchantName"));
        o.addProperty("paymentId", tx.get("id").getAsString());
        o.addProperty("transactionAmount", String.format(Locale.ROOT, "%.2f", dbl(tx, "amount")));
        o.addProperty("transactionCurrency", "INR");
        o.addProperty("description", products.get(0).getAsJsonObject().get("name").getAsString());
        o.addProperty("rennonorFlatCharge", str(c, "flatCharge"));
        return o;
    }

    /** Success only for a transaction a test has marked paid; any other answer is "failed". */
    private Object verify(JsonObject user, long transactionId, JsonObject sent) {
        JsonObject tx = s.find("transactions", "id", transactionId);
        JsonObject o = new JsonObject();
        if (tx == null || lng(tx, "userId") != lng(user, "id")) {
            o.addProperty("status", "failed");
            o.addProperty("message", "No such payment.");
            return o;
        }
        if (!tx.has("verifications")) tx.add("verifications", new JsonArray());
        tx.getAsJsonArray("verifications").add(sent);
        if ("Paid".equals(str(tx, "status"))) {
            o.addProperty("status", "success");
            o.addProperty("message", "Payment received.");
        } else {
            tx.addProperty("status", "Failed");
            tx.addProperty("suggestedAction", "Payment not received; please try again.");
            o.addProperty("status", "failed");
            o.addProperty("message", "Payment not received.");
        }
        return o;
    }

    private Object transactions(SchoolServer.Request r, JsonObject user) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : s.table("transactions")) {
            JsonObject tx = e.getAsJsonObject();
            JsonObject owner = s.find("users", "id", lng(tx, "userId"));
            if (owner != null && lng(owner, "loginId") == lng(user, "loginId")) mine.add(0, tx);
        }
        JsonArray result = new JsonArray();
        for (JsonObject tx : mine) {
            JsonObject child = s.find("children", "id", lng(tx, "childId"));
            JsonObject o = new JsonObject();
            o.add("childId", tx.get("childId"));
            o.addProperty("childName", child == null ? "" : (str(child, "firstName") + " " + (child.has("lastName") ? str(child, "lastName") : "")).trim());
            for (String key : new String[]{"amount", "date", "status", "suggestedAction", "orderId", "transactionType"}) o.add(key, tx.get(key));
            o.add("transactionId", tx.get("id"));
            result.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("result", result);
        return o;
    }

    // ---- fees

    private Object fees(SchoolServer.Request r, JsonObject user) {
        JsonObject child = child(user, r.group(1));
        if (child == null) return notFound();
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("fees")) {
            JsonObject f = e.getAsJsonObject();
            if (lng(f, "childId") != lng(child, "id")) continue;
            JsonObject year = s.find("academicYears", "id", lng(f, "academicYearId"));
            JsonObject o = new JsonObject();
            o.add("childId", f.get("childId"));
            JsonObject y = new JsonObject();
            y.add("id", year.get("id"));
            y.add("label", year.get("label"));
            y.add("isCurrentYear", year.get("isCurrentYear"));
            o.add("academicYear", y);
            o.add("totalFees", f.get("totalFees"));
            o.addProperty("showLoanOption", flag(f, "showLoanOption"));
            o.add("loanURL", f.get("loanURL"));
            JsonArray payments = new JsonArray();
            for (JsonElement p : f.getAsJsonArray("payments")) {
                JsonObject payment = p.getAsJsonObject().deepCopy();
                if (flag(payment, "isPaid")) {
                    payment.addProperty("feeReceipt", s.origin() + "/api/fees/receipt?academicYearId=" + lng(f, "academicYearId")
                            + "&childId=" + lng(child, "id") + "&paymentId=" + lng(payment, "id"));
                }
                payments.add(payment);
            }
            o.add("payments", payments);
            out.add(o);
        }
        return out;
    }

    private Object receipt(SchoolServer.Request r, JsonObject user) {
        JsonObject child = child(user, r.query.get("childId"));
        JsonObject[] found = feePayment(longQuery(r, "paymentId"));
        if (child == null || found == null || lng(found[0], "childId") != lng(child, "id")
                || lng(found[0], "academicYearId") != longQuery(r, "academicYearId") || !flag(found[1], "isPaid")) return notFound();
        JsonObject payment = found[1];
        JsonObject school = s.find("schools", "id", lng(user, "schoolId"));
        List<String> lines = new ArrayList<>();
        lines.add(str(school, "name") + " - Fee receipt");
        lines.add("Receipt no: " + lng(payment, "id"));
        lines.add("Student: " + str(child, "firstName") + " " + str(child, "lastName") + " (" + str(child, "scholarNumber") + ")");
        lines.add("Academic year: " + str(s.find("academicYears", "id", lng(found[0], "academicYearId")), "label"));
        lines.add("Installment: " + str(payment, "installment") + "  Fees: " + str(payment, "feeTypes"));
        lines.add(String.format(Locale.ROOT, "Amount paid: INR %.2f", dbl(payment, "amount") + dbl(payment, "calculatedLateFee")));
        lines.add("Paid on: " + str(payment, "paidDate") + "  Method: " + str(payment, "paymentMethod"));
        return new SchoolServer.Reply(pdf(lines), "application/pdf");
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 50 780 Td");
        for (String line : lines) {
            text.append(" (").append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- small helpers

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long lng(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static double dbl(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private static boolean flag(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long longQuery(SchoolServer.Request r, String key) {
        return number(r.query.get(key));
    }

    private static long intQuery(SchoolServer.Request r, String key) {
        return number(r.query.get(key));
    }

    private static boolean contains(JsonArray ids, long id) {
        if (ids == null) return false;
        for (JsonElement e : ids) if (e.getAsLong() == id) return true;
        return false;
    }

    private static SchoolServer.Reply message(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return new SchoolServer.Reply(code, o.toString());
    }

    private static SchoolServer.Reply notFound() {
        return new SchoolServer.Reply(404, "");
    }
}
