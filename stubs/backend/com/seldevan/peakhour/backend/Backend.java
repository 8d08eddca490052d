// Stands in for the app's PHP backend, which can't be had: an in-memory HTTP server seeded from seed.json.
package com.seldevan.peakhour.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import org.json.*;

/**
 * Serves the app's API under /api/<name>.php. Answers are {"data": ...}; failures are non-2xx with
 * {"message": ...} a user can read. Signed-in calls carry "Authorization: Bearer <token>" (401
 * without one). A Google ID token is "test-google-token:<email>" ({@link #googleToken}). SMS codes
 * are printed as "SMS to <phone>: your PeakHour code is <code>". State lives in memory only.
 */
public final class Backend {
    static final String GOOGLE = "test-google-token:";
    static final long HOUR = 3_600_000L, DAY = 24 * HOUR;
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
    static final Set<String> PAY_TYPES = Set.of("wallet", "bank", "cod");
    static final String[] ORDER_FIELDS = {"id", "supplier_id", "supplier_name", "supplier_phone",
            "supplier_whatsapp", "product_name", "unit", "quantity", "unit_price", "delivery", "address",
            "status", "reviewed", "payment_type", "payment_method", "payment_ref", "dest_lat", "dest_lng"};
    static final String[] INCOMING_FIELDS = {"id", "product_name", "unit", "quantity", "unit_price",
            "delivery", "address", "buyer_name", "buyer_phone", "notes", "status", "payment_type",
            "payment_method", "payment_ref"};

    /** A failure answered with its HTTP status and a message the app shows as is. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private volatile boolean stopped;
    private int seq = 2000;
    private long noteSeq;
    final Map<String, double[]> cities = new LinkedHashMap<>();
    final Map<String, String> categories = new LinkedHashMap<>();
    final Map<String, JSONObject> products = new LinkedHashMap<>(), suppliers = new LinkedHashMap<>(),
            users = new LinkedHashMap<>(), orders = new LinkedHashMap<>(), applications = new HashMap<>();
    /** token -> user id; phone -> email of a Google account waiting for its SMS code. */
    final Map<String, String> sessions = new HashMap<>(), pendingGoogle = new HashMap<>();
    /** phone -> {code, expiry millis}. */
    final Map<String, String[]> codes = new HashMap<>();
    final List<JSONObject> notes = new ArrayList<>(), events = new ArrayList<>(), reviews = new ArrayList<>();

    /** Starts on the port (0 = a free one), seeded from -Dpeakhour.seed or stubs/backend/seed.json. */
    public static Backend start(int port) {
        try {
            Backend b = new Backend(new JSONObject(readSeed()), port);
            b.server.start();
            return b;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend did not start: " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("PeakHour backend at " + b.baseUrl());
    }

    /** The Google ID token this backend accepts for the account with this email. */
    public static String googleToken(String email) {
        return GOOGLE + email;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api";
    }

    /** The last SMS code sent to this phone (any format), or null. */
    public synchronized String lastCode(String phone) {
        String[] c = codes.get(phone(phone));
        return c == null ? null : c[0];
    }

    /** The push tokens /device_register.php stored for the account with this email, as JSON ("[]" for none). */
    public synchronized String deviceTokens(String email) {
        JSONObject u = byField("email", email);
        JSONArray a = u == null ? null : u.optJSONArray("fcm_tokens");
        return a == null ? "[]" : a.toString();
    }

    /** A reviewer's decision on a pending supplier application (the app has no endpoint for reviewers). */
    public synchronized void rejectApplication(String userId, String reason) {
        JSONObject a = applications.get(userId);
        try {
            if (a != null) a.put("status", "rejected").put("reason", reason);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void stop() {
        stopped = true;
        synchronized (this) {
            notifyAll();
        }
        server.stop(0);
        pool.shutdownNow();
    }

    private static String readSeed() throws IOException {
        Path p = Path.of(System.getProperty("peakhour.seed", "stubs/backend/seed.json"));
        if (Files.exists(p)) return Files.readString(p);
        try (InputStream in = Backend.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json not found at " + p.toAbsolutePath());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Backend(JSONObject seed, int port) throws IOException, JSONException {
        long now = System.currentTimeMillis();
        JSONObject c = seed.getJSONObject("cities");
        for (Iterator<String> it = c.keys(); it.hasNext(); ) {
            String k = it.next();
            cities.put(k, new double[]{c.getJSONArray(k).getDouble(0), c.getJSONArray(k).getDouble(1)});
        }
        for (JSONArray a : arrays(seed.getJSONArray("categories"))) categories.put(a.getString(0), a.getString(1));
        for (JSONArray a : arrays(seed.getJSONArray("products")))
            products.put(a.getString(0), new JSONObject().put("id", a.getString(0)).put("name", a.getString(1))
                    .put("category", a.getString(2)).put("unit", a.getString(3)));
        for (JSONObject s : objects(seed.getJSONArray("suppliers"))) {
            JSONObject items = new JSONObject();
            for (JSONArray i : arrays(s.getJSONArray("items")))
                items.put(i.getString(0), item(i.getDouble(1), i.getInt(2) == 1, now - (long) (i.getDouble(3) * HOUR)));
            JSONArray pays = new JSONArray();
            for (JSONArray p : arrays(s.getJSONArray("payments")))
                pays.put(new JSONObject().put("id", "pm" + ++seq).put("type", p.getString(0)).put("provider", p.getString(1))
                        .put("account_name", p.getString(2)).put("account_number", p.getString(3)).put("details", p.getString(4)));
            s.put("items", items).put("payments", pays).put("phone", phone(s.getString("phone")))
                    .put("whatsapp", phone(s.optString("whatsapp")));
            suppliers.put(s.getString("id"), s);
        }
        for (JSONObject u : objects(seed.getJSONArray("users"))) {
            u.put("phone", phone(u.optString("phone"))).put("phone_verified", u.has("phone"));
            users.put(u.getString("id"), u);
        }
        for (JSONObject o : objects(seed.getJSONArray("orders"))) {
            JSONObject order = order(o.getString("id"), users.get(o.getString("buyer")),
                    suppliers.get(o.getString("supplier_id")), o, now - (long) (o.getDouble("days_ago") * DAY));
            orders.put(order.getString("id"), order.put("status", o.getString("status")));
        }
        for (JSONArray r : arrays(seed.getJSONArray("reviews")))
            reviews.add(new JSONObject().put("supplier_id", r.getString(0)).put("user_name", r.getString(1))
                    .put("rating", r.getInt(2)).put("comment", r.getString(3)).put("t", now - r.getLong(4) * DAY));
        for (JSONArray e : arrays(seed.getJSONArray("events")))
            events.add(event(e.getString(0), e.getString(1), e.getString(2), e.getString(3), now - e.getLong(4) * DAY));
        for (JSONArray n : arrays(seed.getJSONArray("notifications")))
            tell(n.getString(0), n.getString(1), n.getString(2), n.getString(3), now - n.getLong(4) * DAY);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/api/", this::exchange);
    }

    // ---- HTTP plumbing ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(5).replaceFirst("\\.php$", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (name.equals("events")) {
                stream(ex, q);
                return;
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Object data;
            synchronized (this) {
                data = handle(name, "POST".equals(ex.getRequestMethod()), ex, q, body);
            }
            if (data instanceof byte[]) send(ex, 200, "image/jpeg", (byte[]) data);
            else send(ex, 200, new JSONObject().put("data", data));
        } catch (Fail f) {
            send(ex, f.code, message(f.getMessage()));
        } catch (JSONException e) {
            send(ex, 400, message("The request could not be read."));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, message("Something went wrong on our side. Please try again."));
        }
    }

    private static JSONObject message(String m) {
        try {
            return new JSONObject().put("message", m);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Live events: "ready" with the cursor, then the user's notifications past it, a comment every 15 s. */
    private void stream(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        String uid;
        long after;
        synchronized (this) {
            uid = user(ex).getString("id");
            after = q.getOrDefault("after", "").matches("\\d{1,18}") ? Long.parseLong(q.get("after")) : noteSeq;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(("event: ready\ndata: " + new JSONObject().put("cursor", after) + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (!stopped) {
                StringBuilder sb = new StringBuilder();
                synchronized (this) {
                    long until = System.currentTimeMillis() + 15_000;
                    while (!stopped && fresh(uid, after).isEmpty() && System.currentTimeMillis() < until)
                        wait(Math.max(1, until - System.currentTimeMillis()));
                    for (JSONObject n : fresh(uid, after)) {
                        after = n.getLong("id");
                        sb.append("event: notification\ndata: ").append(note(n).put("id", after)).append("\n\n");
                    }
                }
                out.write((sb.length() == 0 ? ": keep-alive\n\n" : sb.toString()).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the app disconnected or the server stops
        }
    }

    private List<JSONObject> fresh(String uid, long after) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : notes) if (n.optString("user").equals(uid) && n.optLong("id") > after) out.add(n);
        return out;
    }

    // ---- endpoints ----

    private Object handle(String name, boolean post, HttpExchange ex, Map<String, String> q, JSONObject b)
            throws JSONException {
        switch (name) {
            case "categories": {
                JSONArray a = new JSONArray();
                for (String id : categories.keySet())
                    a.put(new JSONObject().put("id", id).put("name", categories.get(id)).put("icon", "cat_" + id));
                return a;
            }
            case "suppliers": {
                JSONArray a = new JSONArray();
                for (JSONObject s : suppliers.values())
                    if (s.getString("city").equalsIgnoreCase(q.getOrDefault("city", ""))) a.put(supplierJson(s));
                return a;
            }
            case "supplier": {
                JSONObject s = supplier(q.get("id")), d = supplierJson(s);
                JSONArray items = new JSONArray();
                for (String pid : keys(s.getJSONObject("items"))) items.put(catalogItem(s, pid));
                String uid = userId(ex), visitor = uid != null ? "u:" + uid : "ip:" + ex.getRemoteAddress().getAddress().getHostAddress();
                if (uid == null || !s.getString("id").equals(users.get(uid).optString("supplier_id")))
                    events.add(event(s.getString("id"), "", "store_view", visitor, System.currentTimeMillis()));
                return pick(s, d, "address", "hours", "about").put("review_count", reviewsOf(s).size()).put("products", items);
            }
            case "reviews": {
                JSONArray a = new JSONArray();
                for (JSONObject r : reviewsOf(supplier(q.get("supplier_id"))))
                    a.put(pick(r, new JSONObject(), "rating", "user_name", "comment", "user_photo").put("date", ts(r.getLong("t"))));
                return a;
            }
            case "product": {
                JSONObject p = products.get(q.getOrDefault("id", ""));
                if (p == null) throw new Fail(404, "This product is no longer listed.");
                return productJson(p, q.getOrDefault("city", ""));
            }
            case "search": return search(q.getOrDefault("q", "").trim().toLowerCase(), q.getOrDefault("category", ""), q.getOrDefault("city", ""));
            case "payment_methods": return supplier(q.get("supplier_id")).getJSONArray("payments");
            case "master_products": {
                JSONArray a = new JSONArray();
                for (JSONObject p : products.values()) {
                    double min = 0;
                    for (JSONObject s : suppliers.values()) {
                        JSONObject i = s.getJSONObject("items").optJSONObject(p.getString("id"));
                        if (i != null && (min == 0 || i.getDouble("price") < min)) min = i.getDouble("price");
                    }
                    a.put(new JSONObject().put("product_id", p.getString("id")).put("name", p.getString("name"))
                            .put("category", p.getString("category")).put("unit", p.getString("unit"))
                            .put("price", min).put("currency", "USD").put("in_stock", true));
                }
                return a;
            }
            case "track_event": {
                JSONObject s = supplier(b.optString("supplier_id"));
                String type = b.optString("type").trim();
                if (type.isEmpty()) throw new Fail(400, "Missing event type.");
                events.add(event(s.getString("id"), b.optString("product_id"), type, b.optString("visitor_id"), System.currentTimeMillis()));
                return ok();
            }
            case "route": return route(dbl(q, "from_lat"), dbl(q, "from_lng"), dbl(q, "to_lat"), dbl(q, "to_lng"));
            case "otp_request": {
                String phone = validPhone(b.optString("phone"));
                sendCode(phone);
                return new JSONObject().put("message", "We sent a new code to " + phone + ".");
            }
            case "google_login": return googleLogin(b.optString("id_token"), validPhone(b.optString("phone")));
            case "otp_verify": return otpVerify(validPhone(b.optString("phone")), b.optString("code").trim());
            case "profile": {
                String n = b.optString("name").trim();
                if (n.isEmpty()) throw new Fail(400, "Enter your name.");
                return userJson(user(ex).put("name", n));
            }
            case "device_register": {
                JSONObject u = user(ex);
                if (b.optString("fcm_token").isEmpty()) throw new Fail(400, "Missing device token.");
                if (u.optJSONArray("fcm_tokens") == null) u.put("fcm_tokens", new JSONArray());
                if (!u.getJSONArray("fcm_tokens").toString().contains(JSONObject.quote(b.getString("fcm_token"))))
                    u.getJSONArray("fcm_tokens").put(b.getString("fcm_token"));
                return ok();
            }
            case "orders": {
                String uid = user(ex).getString("id");
                JSONArray a = new JSONArray();
                for (JSONObject o : newestFirst(orders.values()))
                    if (o.getString("buyer_id").equals(uid)) a.put(pick(o, new JSONObject(), ORDER_FIELDS).put("created", ts(o.getLong("t"))));
                return a;
            }
            case "quote": return quote(user(ex), b);
            case "order_cancel": {
                JSONObject u = user(ex), o = orders.get(b.optString("order_id"));
                if (o == null || !o.getString("buyer_id").equals(u.getString("id"))) throw new Fail(404, "Order not found.");
                if (!Set.of("pending", "accepted").contains(o.getString("status"))) throw new Fail(409, "This order is already " + o.getString("status") + " and can't be cancelled.");
                o.put("status", "cancelled");
                for (JSONObject owner : owners(o.getString("supplier_id")))
                    tell(owner.getString("id"), "Order cancelled", name(u) + " cancelled the request for "
                            + o.getInt("quantity") + " x " + o.getString("product_name") + ".", null, System.currentTimeMillis());
                return ok();
            }
            case "review": return review(user(ex), b);
            case "notifications": {
                String uid = user(ex).getString("id");
                JSONArray a = new JSONArray();
                for (JSONObject n : newestFirst(notes)) if (n.getString("user").equals(uid)) a.put(note(n).put("read", n.getBoolean("read")));
                return a;
            }
            case "notifications_read": {
                String uid = user(ex).getString("id");
                for (JSONObject n : notes) if (n.getString("user").equals(uid)) n.put("read", true);
                return ok();
            }
            case "supplier_me": {
                JSONObject u = user(ex), s = suppliers.get(u.optString("supplier_id"));
                if (s == null) return applications.getOrDefault(u.getString("id"), new JSONObject().put("status", "none"));
                return pick(s, new JSONObject(), "name", "city", "address", "phone", "whatsapp", "reg_no", "hours", "about")
                        .put("status", "approved").put("categories", categoryNames(s)).put("approved_on", u.optString("approved_on"));
            }
            case "supplier_register": return register(user(ex), b);
            case "supplier_orders": {
                JSONObject s = store(ex);
                JSONArray a = new JSONArray();
                for (JSONObject o : newestFirst(orders.values())) if (o.getString("supplier_id").equals(s.getString("id"))) {
                    JSONObject j = pick(o, new JSONObject(), INCOMING_FIELDS).put("created", ts(o.getLong("t")));
                    a.put(o.has("proof") ? j.put("proof_url", baseUrl() + "/proof.php?order_id=" + o.getString("id")) : j);
                }
                return a;
            }
            case "proof": {
                JSONObject u = user(ex), o = orders.get(q.getOrDefault("order_id", ""));
                if (o == null || !o.has("proof") || !(o.getString("buyer_id").equals(u.getString("id"))
                        || o.getString("supplier_id").equals(u.optString("supplier_id")))) throw new Fail(404, "No payment proof for this order.");
                return Base64.getDecoder().decode(o.getString("proof"));
            }
            case "supplier_order_update": return updateOrder(store(ex), b.optString("order_id"), b.optString("action"));
            case "supplier_catalogue": {
                JSONObject s = store(ex);
                JSONArray a = new JSONArray();
                for (String pid : keys(s.getJSONObject("items"))) a.put(catalogItem(s, pid));
                return a;
            }
            case "supplier_item": {
                JSONObject s = store(ex);
                setItem(s, checkItem(b));
                return catalogItem(s, b.getString("product_id"));
            }
            case "supplier_items_bulk": {
                JSONObject s = store(ex);
                List<JSONObject> items = objects(b.optJSONArray("items") == null ? new JSONArray() : b.getJSONArray("items"));
                for (JSONObject i : items) checkItem(i);
                for (JSONObject i : items) setItem(s, i);
                return ok();
            }
            case "supplier_item_remove": {
                if (store(ex).getJSONObject("items").remove(b.optString("product_id")) == null)
                    throw new Fail(404, "That item is not in your catalogue.");
                return ok();
            }
            case "supplier_payments": {
                JSONObject s = store(ex);
                if (!post) return s.getJSONArray("payments");
                JSONArray out = new JSONArray();
                for (JSONObject m : objects(b.optJSONArray("methods") == null ? new JSONArray() : b.getJSONArray("methods"))) {
                    String type = m.optString("type");
                    if (!PAY_TYPES.contains(type)) throw new Fail(400, "Unknown payment type: " + type);
                    if (!type.equals("cod") && m.optString("account_number").trim().isEmpty())
                        throw new Fail(400, "Enter the account number for " + (m.optString("provider").isEmpty() ? type : m.optString("provider")) + ".");
                    out.put(pick(m, new JSONObject(), "type", "provider", "account_name", "account_number", "details")
                            .put("id", m.optString("id").isEmpty() ? "pm" + ++seq : m.getString("id")));
                }
                s.put("payments", out);
                return out;
            }
            case "supplier_analytics": {
                String d = q.getOrDefault("days", "30");
                return analytics(store(ex), Math.max(1, Math.min(365, d.matches("\\d{1,3}") ? Integer.parseInt(d) : 30)));
            }
            case "supplier_location": {
                JSONObject s = store(ex);
                double lat = b.optDouble("lat", 0), lng = b.optDouble("lng", 0);
                if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180 || (lat == 0 && lng == 0))
                    throw new Fail(400, "That location could not be read.");
                s.put("lat", lat).put("lng", lng);
                for (String city : cities.keySet()) if (city.equalsIgnoreCase(b.optString("city").trim())) s.put("city", city);
                return new JSONObject().put("listed", 1).put("updated", 1);
            }
            default: throw new Fail(404, "Unknown endpoint: " + name);
        }
    }

    // ---- sign-in ----

    private JSONObject googleLogin(String idToken, String phone) throws JSONException {
        // Real Google ID tokens are signed JWTs, and a server checks their signature, audience and
        // expiry against Google's keys. This stub checks none of that: it takes the email from the
        // text after the fixed prefix, trimmed and lower-cased, and accepts it if it has the shape
        // of an address.
        String email = idToken.startsWith(GOOGLE) ? idToken.substring(GOOGLE.length()).trim().toLowerCase() : "";
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(401, "Google sign-in could not be verified. Please try again.");
        JSONObject u = byField("email", email);
        if (u != null && phone.equals(u.optString("phone")) && u.optBoolean("phone_verified")) return session(u);
        pendingGoogle.put(phone, email);
        sendCode(phone);
        throw new Fail(428, "We sent a code by SMS to " + phone + ". Enter it to finish signing in.");
    }

    private JSONObject otpVerify(String phone, String code) throws JSONException {
        String[] c = codes.get(phone);
        if (c == null) throw new Fail(400, "Ask for a code first.");
        if (System.currentTimeMillis() > Long.parseLong(c[1])) throw new Fail(400, "That code has expired. Tap resend for a new one.");
        if (!c[0].equals(code)) throw new Fail(400, "That code is not right. Check the SMS and try again.");
        codes.remove(phone);
        String email = pendingGoogle.remove(phone);
        JSONObject u = email != null ? byField("email", email) : byField("phone", phone);
        if (u == null) {
            u = new JSONObject().put("id", "u" + ++seq).put("name", "").put("email", email == null ? "" : email);
            users.put(u.getString("id"), u);
        }
        for (JSONObject other : users.values()) if (other != u && phone.equals(other.optString("phone"))) other.remove("phone");
        return session(u.put("phone", phone).put("phone_verified", true));
    }

    private void sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + 10 * 60_000)});
        System.out.println("SMS to " + phone + ": your PeakHour code is " + code);
        System.out.flush();
    }

    private JSONObject session(JSONObject u) throws JSONException {
        byte[] t = new byte[24];
        random.nextBytes(t);
        String token = java.util.HexFormat.of().formatHex(t);
        sessions.put(token, u.getString("id"));
        return new JSONObject().put("token", token).put("user", userJson(u));
    }

    private static JSONObject userJson(JSONObject u) throws JSONException {
        return pick(u, new JSONObject(), "id", "name", "phone", "email").put("photo_url", u.optString("photo_url"))
                .put("phone_verified", u.optBoolean("phone_verified"));
    }

    /** "+263771234567" for "0771 234 567", "+263 77 123 4567" or "771234567"; null when too short. */
    static String phone(String raw) {
        String d = raw == null ? "" : raw.replaceAll("\\D", "");
        if (d.startsWith("00")) d = d.substring(2);
        if (d.startsWith("0")) d = "263" + d.substring(1);
        else if (d.length() == 9) d = "263" + d;
        return d.length() < 9 ? null : "+" + d;
    }

    private static String validPhone(String raw) {
        String p = phone(raw);
        if (p == null) throw new Fail(400, "Enter a valid phone number.");
        return p;
    }

    private String userId(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? sessions.get(h.substring(7).trim()) : null;
    }

    private JSONObject user(HttpExchange ex) {
        String uid = userId(ex);
        if (uid == null) throw new Fail(401, "Please sign in to continue.");
        return users.get(uid);
    }

    private JSONObject store(HttpExchange ex) {
        JSONObject s = suppliers.get(user(ex).optString("supplier_id"));
        if (s == null) throw new Fail(403, "This needs an approved supplier account.");
        return s;
    }

    // ---- orders, reviews, applications ----

    private JSONObject order(String id, JSONObject u, JSONObject s, JSONObject b, long t) throws JSONException {
        String pid = b.optString("product_id");
        JSONObject p = products.get(pid), item = s.getJSONObject("items").optJSONObject(pid);
        if (p == null || item == null) throw new Fail(409, s.getString("name") + " no longer offers this product.");
        int qty = b.optInt("quantity", 1);
        if (qty < 1 || qty > 100_000) throw new Fail(400, "Enter a quantity of at least 1.");
        boolean delivery = b.optBoolean("delivery");
        if (delivery && b.optString("address").trim().isEmpty()) throw new Fail(400, "Enter a delivery address.");
        String pay = b.optString("payment_type");
        if (!pay.isEmpty() && !PAY_TYPES.contains(pay)) throw new Fail(400, "Choose a payment method.");
        JSONObject o = new JSONObject().put("id", id).put("buyer_id", u.getString("id")).put("t", t)
                .put("supplier_id", s.getString("id")).put("supplier_name", s.getString("name"))
                .put("supplier_phone", s.optString("phone")).put("supplier_whatsapp", s.optString("whatsapp"))
                .put("product_id", pid).put("product_name", p.getString("name")).put("unit", p.getString("unit"))
                .put("quantity", qty).put("unit_price", item.getDouble("price")).put("delivery", delivery)
                .put("address", b.optString("address").trim()).put("status", "pending").put("reviewed", false)
                .put("buyer_name", b.optString("buyer_name").isEmpty() ? name(u) : b.getString("buyer_name"))
                .put("buyer_phone", b.optString("buyer_phone").isEmpty() ? u.optString("phone") : b.getString("buyer_phone"))
                .put("notes", b.optString("notes")).put("payment_type", pay)
                .put("payment_method", b.optString("payment_method")).put("payment_ref", b.optString("payment_ref"));
        if (delivery) o.put("dest_lat", b.optDouble("dest_lat", 0)).put("dest_lng", b.optDouble("dest_lng", 0));
        return o;
    }

    private JSONObject quote(JSONObject u, JSONObject b) throws JSONException {
        JSONObject s = supplier(b.optString("supplier_id"));
        JSONObject o = order(String.valueOf(++seq), u, s, b, System.currentTimeMillis());
        if (!b.optString("proof_image").isEmpty()) {
            try {
                Base64.getDecoder().decode(b.getString("proof_image"));
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "The payment proof image could not be read.");
            }
            o.put("proof", b.getString("proof_image"));
        } else if (!b.optString("proof_from").isEmpty()) {
            JSONObject from = orders.get(b.getString("proof_from"));
            if (from != null && from.getString("buyer_id").equals(u.getString("id"))) o.put("proof", from.optString("proof", null));
        }
        orders.put(o.getString("id"), o);
        for (JSONObject owner : owners(s.getString("id")))
            tell(owner.getString("id"), "New order request", o.getString("buyer_name") + " asked for " + o.getInt("quantity")
                    + " x " + o.getString("product_name") + (o.getBoolean("delivery") ? " (delivery)." : " (collection)."), null, o.getLong("t"));
        return new JSONObject().put("id", o.getString("id"));
    }

    private JSONObject updateOrder(JSONObject s, String id, String action) throws JSONException {
        JSONObject o = orders.get(id);
        if (o == null || !o.getString("supplier_id").equals(s.getString("id"))) throw new Fail(404, "Order not found.");
        String from = o.getString("status");
        if (!Set.of("accept", "decline", "complete").contains(action)) throw new Fail(400, "Unknown action: " + action);
        String to = action.equals("accept") && from.equals("pending") ? "accepted"
                : action.equals("decline") && from.equals("pending") ? "declined"
                : action.equals("complete") && from.equals("accepted") ? "completed" : null;
        if (to == null) throw new Fail(409, "This order is " + from + "; it can't be " + (action.equals("accept") ? "accepted" : action + "d") + " now.");
        o.put("status", to);
        tell(o.getString("buyer_id"), "Order " + to, s.getString("name") + " " + to + " your order of "
                + o.getInt("quantity") + " x " + o.getString("product_name") + ".", id, System.currentTimeMillis());
        return pick(o, new JSONObject(), INCOMING_FIELDS).put("created", ts(o.getLong("t")));
    }

    private JSONObject review(JSONObject u, JSONObject b) throws JSONException {
        JSONObject o = orders.get(b.optString("order_id"));
        if (o == null || !o.getString("buyer_id").equals(u.getString("id"))) throw new Fail(404, "Order not found.");
        if (!o.getString("status").equals("completed")) throw new Fail(409, "You can rate an order once it is completed.");
        if (o.getBoolean("reviewed")) throw new Fail(409, "You already rated this order.");
        int rating = b.optInt("rating");
        if (rating < 1 || rating > 5) throw new Fail(400, "Choose a rating from 1 to 5 stars.");
        reviews.add(new JSONObject().put("supplier_id", o.getString("supplier_id")).put("rating", rating)
                .put("user_name", name(u)).put("comment", b.optString("comment").trim())
                .put("user_photo", u.optString("photo_url")).put("t", System.currentTimeMillis()));
        o.put("reviewed", true);
        JSONObject s = suppliers.get(o.getString("supplier_id"));
        return new JSONObject().put("rating", rating(s)).put("review_count", reviewsOf(s).size());
    }

    private JSONObject register(JSONObject u, JSONObject b) throws JSONException {
        if (suppliers.containsKey(u.optString("supplier_id"))) throw new Fail(409, "Your store is already approved.");
        if (b.optString("name").trim().isEmpty()) throw new Fail(400, "Enter the business name.");
        if (!cities.containsKey(b.optString("city"))) throw new Fail(400, "Choose a city we serve.");
        if (b.optString("address").trim().isEmpty()) throw new Fail(400, "Enter the business address.");
        JSONArray cats = b.optJSONArray("categories");
        if (cats == null || cats.length() == 0) throw new Fail(400, "Choose at least one category.");
        JSONObject a = pick(b, new JSONObject(), "name", "city", "address", "reg_no", "hours", "about")
                .put("phone", validPhone(b.optString("phone"))).put("whatsapp", phone(b.optString("whatsapp")))
                .put("categories", cats).put("status", "pending").put("submitted", ts(System.currentTimeMillis()));
        applications.put(u.getString("id"), a);
        return a;
    }

    // ---- catalogue ----

    private JSONObject checkItem(JSONObject i) {
        if (!products.containsKey(i.optString("product_id"))) throw new Fail(404, "Unknown product.");
        double price = i.optDouble("price", 0);
        if (!(price > 0) || Double.isInfinite(price)) throw new Fail(400, "Enter a price above zero.");
        return i;
    }

    private void setItem(JSONObject s, JSONObject i) throws JSONException {
        String pid = i.getString("product_id"), cat = products.get(pid).getString("category");
        s.getJSONObject("items").put(pid, item(i.getDouble("price"), i.optBoolean("in_stock", true), System.currentTimeMillis()));
        if (!s.getJSONArray("categories").toString().contains(JSONObject.quote(cat))) s.getJSONArray("categories").put(cat);
    }

    private static JSONObject item(double price, boolean inStock, long t) throws JSONException {
        return new JSONObject().put("price", price).put("in_stock", inStock).put("t", t);
    }

    private JSONObject catalogItem(JSONObject s, String pid) throws JSONException {
        JSONObject p = products.get(pid), i = s.getJSONObject("items").getJSONObject(pid);
        return new JSONObject().put("product_id", pid).put("name", p.getString("name")).put("category", p.getString("category"))
                .put("unit", p.getString("unit")).put("price", i.getDouble("price")).put("currency", "USD")
                .put("in_stock", i.getBoolean("in_stock")).put("updated", ts(i.getLong("t")));
    }

    // ---- suppliers, products, search ----

    private JSONObject supplier(String id) {
        JSONObject s = suppliers.get(id == null ? "" : id);
        if (s == null) throw new Fail(404, "This store is no longer listed.");
        return s;
    }

    private JSONObject supplierJson(JSONObject s) throws JSONException {
        boolean inStock = false;
        for (String pid : keys(s.getJSONObject("items"))) inStock |= s.getJSONObject("items").getJSONObject(pid).getBoolean("in_stock");
        return pick(s, new JSONObject(), "id", "name", "city", "verified", "image", "phone", "whatsapp", "lat", "lng")
                .put("in_stock", inStock).put("categories", categoryNames(s)).put("rating", rating(s));
    }

    private JSONArray categoryNames(JSONObject s) throws JSONException {
        JSONArray out = new JSONArray(), ids = s.getJSONArray("categories");
        for (int i = 0; i < ids.length(); i++) out.put(categories.getOrDefault(ids.getString(i), ids.getString(i)));
        return out;
    }

    private List<JSONObject> reviewsOf(JSONObject s) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : newestFirst(reviews)) if (r.optString("supplier_id").equals(s.optString("id"))) out.add(r);
        return out;
    }

    private double rating(JSONObject s) {
        List<JSONObject> rs = reviewsOf(s);
        double sum = 0;
        for (JSONObject r : rs) sum += r.optInt("rating");
        return rs.isEmpty() ? 0 : Math.round(10 * sum / rs.size()) / 10.0;
    }

    /** The product with its offers from suppliers in the city (all cities when empty), cheapest first. */
    private JSONObject productJson(JSONObject p, String city) throws JSONException {
        List<JSONObject> offers = new ArrayList<>();
        double[] centre = cities.get(city);
        for (JSONObject s : suppliers.values()) {
            JSONObject i = s.getJSONObject("items").optJSONObject(p.getString("id"));
            if (i == null || !(city.isEmpty() || s.getString("city").equalsIgnoreCase(city))) continue;
            double lat = s.optDouble("lat", 0), lng = s.optDouble("lng", 0);
            double km = centre == null || (lat == 0 && lng == 0) ? 0 : Math.round(haversine(centre[0], centre[1], lat, lng) / 100) / 10.0;
            offers.add(pick(s, new JSONObject(), "verified", "phone", "whatsapp").put("supplier_id", s.getString("id"))
                    .put("supplier_name", s.getString("name")).put("price", i.getDouble("price"))
                    .put("in_stock", i.getBoolean("in_stock")).put("updated", ts(i.getLong("t"))).put("distance_km", km));
        }
        offers.sort(Comparator.comparingDouble(o -> o.optDouble("price")));
        return pick(p, new JSONObject(), "id", "name", "category", "unit").put("offers", new JSONArray(offers));
    }

    private JSONArray search(String q, String category, String city) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : products.values()) {
            if (!category.isEmpty() && !p.getString("category").equals(category)) continue;
            if (!q.isEmpty() && !(p.getString("name") + " " + p.getString("unit") + " "
                    + categories.getOrDefault(p.getString("category"), "")).toLowerCase().contains(q)) continue;
            JSONObject j = productJson(p, city);
            if (j.getJSONArray("offers").length() > 0) out.put(j);
        }
        return out;
    }

    // ---- analytics and route ----

    private JSONObject analytics(JSONObject s, int days) throws JSONException {
        long now = System.currentTimeMillis(), span = days * DAY, today = now - now % DAY;
        String sid = s.getString("id");
        JSONArray daily = new JSONArray(), prods = new JSONArray();
        for (int i = days - 1; i >= 0; i--) {
            Set<String> visitors = new HashSet<>();
            for (JSONObject e : events) if (e.getString("supplier_id").equals(sid) && e.getLong("t") >= today - i * DAY
                    && e.getLong("t") < today - (i - 1) * DAY) visitors.add(e.getString("visitor"));
            daily.put(new JSONObject().put("date", DATE.format(Instant.ofEpochMilli(today - i * DAY))).put("visits", visitors.size()));
        }
        for (String pid : keys(s.getJSONObject("items"))) {
            int views = 0, requests = 0, units = 0;
            double revenue = 0;
            for (JSONObject e : events) if (e.getString("supplier_id").equals(sid) && e.getString("product_id").equals(pid)
                    && e.getString("type").equals("product_view") && e.getLong("t") >= now - span) views++;
            for (JSONObject o : orders.values()) if (o.getString("supplier_id").equals(sid) && o.getString("product_id").equals(pid) && o.getLong("t") >= now - span) {
                requests++;
                units += o.getInt("quantity");
                if (o.getString("status").equals("completed")) revenue += o.getInt("quantity") * o.getDouble("unit_price");
            }
            prods.put(new JSONObject().put("product_id", pid).put("name", products.get(pid).getString("name"))
                    .put("unit", products.get(pid).getString("unit")).put("views", views).put("requests", requests)
                    .put("units", units).put("revenue", revenue));
        }
        return new JSONObject().put("days", days).put("totals", totals(sid, now - span, now))
                .put("previous", totals(sid, now - 2 * span, now - span)).put("daily", daily).put("products", prods);
    }

    private JSONObject totals(String sid, long from, long to) throws JSONException {
        Set<String> visits = new HashSet<>(), visitors = new HashSet<>();
        Map<String, Integer> count = new HashMap<>();
        for (JSONObject e : events) if (e.getString("supplier_id").equals(sid) && e.getLong("t") >= from && e.getLong("t") < to) {
            visitors.add(e.getString("visitor"));
            visits.add(e.getString("visitor") + "|" + e.getLong("t") / DAY);
            count.merge(e.getString("type"), 1, Integer::sum);
        }
        int requests = 0, completed = 0;
        double revenue = 0;
        for (JSONObject o : orders.values()) if (o.getString("supplier_id").equals(sid) && o.getLong("t") >= from && o.getLong("t") < to) {
            requests++;
            if (o.getString("status").equals("completed")) {
                completed++;
                revenue += o.getInt("quantity") * o.getDouble("unit_price");
            }
        }
        return new JSONObject().put("store_views", visits.size()).put("unique_visitors", visitors.size())
                .put("product_views", count.getOrDefault("product_view", 0)).put("calls", count.getOrDefault("call", 0))
                .put("whatsapp", count.getOrDefault("whatsapp", 0)).put("directions", count.getOrDefault("directions", 0))
                .put("requests", requests).put("completed", completed).put("revenue", Math.round(revenue * 100) / 100.0);
    }

    /** A gently bent line of 9 points; meters along it, seconds at 30 km/h. */
    private static JSONObject route(double fLat, double fLng, double tLat, double tLng) throws JSONException {
        JSONArray pts = new JSONArray();
        double meters = 0, pLat = fLat, pLng = fLng;
        for (int i = 0; i <= 8; i++) {
            double f = i / 8.0, bend = 0.06 * Math.sin(Math.PI * f);
            double lat = fLat + (tLat - fLat) * f - (tLng - fLng) * bend, lng = fLng + (tLng - fLng) * f + (tLat - fLat) * bend;
            meters += haversine(pLat, pLng, lat, lng);
            pts.put(new JSONObject().put("lat", lat).put("lng", lng));
            pLat = lat;
            pLng = lng;
        }
        return new JSONObject().put("points", pts).put("meters", Math.round(meters)).put("seconds", Math.round(meters / (30 / 3.6)));
    }

    private static double dbl(Map<String, String> q, String key) {
        try {
            double d = Double.parseDouble(q.getOrDefault(key, ""));
            if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw new Fail(400, "Missing or bad " + key + ".");
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    // ---- small helpers ----

    // A store owner's notices carry no order id: the app opens a notice's order as the buyer's order.
    private synchronized void tell(String uid, String title, String body, String orderId, long t) {
        try {
            notes.add(new JSONObject().put("id", ++noteSeq).put("user", uid).put("title", title).put("body", body)
                    .put("order_id", orderId).put("t", t).put("read", false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        notifyAll();
    }

    private static JSONObject note(JSONObject n) throws JSONException {
        return pick(n, new JSONObject(), "id", "title", "body", "order_id").put("date", ts(n.getLong("t")));
    }

    private static JSONObject event(String sid, String pid, String type, String visitor, long t) throws JSONException {
        return new JSONObject().put("supplier_id", sid).put("product_id", pid == null ? "" : pid).put("type", type)
                .put("visitor", visitor == null || visitor.isEmpty() ? "anonymous" : visitor).put("t", t);
    }

    private List<JSONObject> owners(String sid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : users.values()) if (sid.equals(u.optString("supplier_id"))) out.add(u);
        return out;
    }

    private JSONObject byField(String key, String value) {
        for (JSONObject u : users.values()) if (value.equalsIgnoreCase(u.optString(key))) return u;
        return null;
    }

    private static String name(JSONObject u) {
        return u.optString("name").isEmpty() ? "A PeakHour user" : u.optString("name");
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    private static String ts(long t) {
        return TS.format(Instant.ofEpochMilli(t));
    }

    /** Copies the keys present in from into to. */
    private static JSONObject pick(JSONObject from, JSONObject to, String... keys) throws JSONException {
        for (String k : keys) if (from.has(k)) to.put(k, from.get(k));
        return to;
    }

    private static List<JSONObject> newestFirst(Iterable<JSONObject> all) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all) out.add(o);
        out.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("t")).thenComparingLong(o -> o.optLong("id")).reversed());
        return out;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static List<JSONArray> arrays(JSONArray a) throws JSONException {
        List<JSONArray> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONArray(i));
        return out;
    }
}
