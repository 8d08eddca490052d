package com.seldevan.peakhour.data.remote;

import android.content.Context;

import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.model.Category;
import com.seldevan.peakhour.data.model.IncomingOrder;
import com.seldevan.peakhour.data.model.Notice;
import com.seldevan.peakhour.data.model.QuoteRequest;
import com.seldevan.peakhour.data.model.Review;
import com.seldevan.peakhour.data.model.Session;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.data.model.SupplierAnalytics;
import com.seldevan.peakhour.data.model.SupplierApplication;
import com.seldevan.peakhour.data.model.SupplierDetail;
import com.seldevan.peakhour.data.model.SupplierPayment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend: a JSON-over-HTTPS client (client, this same object) and the calls the screens
 * make. The endpoint logic lives in the task classes of this package; "sync" methods block and
 * throw, so callers run them through Async.run. Methods taking a ResultCallback run in the
 * background themselves and answer on the main thread.
 */
public final class RemoteRepository {
    /** This same object, as the HTTP client that RouteClient calls get on. */
    public final RemoteRepository client = this;
    /** App prefs: the bearer token and the visitor id. */
    public final UserPrefs prefs;

    public RemoteRepository(Context appContext) {
        this.prefs = new UserPrefs(appContext);
    }

    /**
     * API root without a trailing slash, e.g. "https://app-server.example/api". The system property
     * peakhour.baseUrl points the app (and LiveEvents, ImageLoader) at another server.
     */
    public static String baseUrl() {
        String url = System.getProperty("peakhour.baseUrl", "https://app-server.example/api");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** URL-encodes one query value; null counts as empty. */
    public static String enc(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);   // every platform has UTF-8
        }
    }

    public String get(String path) throws IOException {
        return request("GET", path, null);
    }

    public String post(String path, String json) throws IOException {
        return request("POST", path, json);
    }

    /**
     * Sends the JSON body (when not null) with the bearer token of a signed-in user and returns the
     * response text. A non-2xx answer throws with the server's "message" (or "error"), else
     * "HTTP <code>".
     */
    public String request(String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("Accept", "application/json");
            String token = prefs.sp.getString("token", "");
            if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String body = read(ok ? c.getInputStream() : c.getErrorStream());
            if (ok) return body;
            String message = null;
            try {
                JSONObject o = new JSONObject(body);
                message = o.optString("message", o.optString("error", ""));
            } catch (JSONException ignored) {
                // not JSON: fall back to the status code
            }
            throw new IOException(message == null || message.isEmpty() ? "HTTP " + code : message);
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // ---- sign-in (cb) ----

    /** Asks for an SMS code; delivers the server's message. */
    public void sendCode(String phone, ResultCallback<Object> cb) {
        Async.run(new RemoteQueryTask(this, phone, 1), cb);
    }

    /** Google sign-in with the phone number. */
    public void verifyPhone(String idToken, String phone, ResultCallback<Session> cb) {
        Async.run(new RemoteLookupTask(1, this, idToken, phone), cb);
    }

    /** Phone + SMS code sign-in. */
    public void verifyPhoneCode(String phone, String code, ResultCallback<Session> cb) {
        Async.run(new RemoteLookupTask(3, this, phone, code), cb);
    }

    public void updateName(String name, ResultCallback<Object> cb) {
        Async.run(new RemoteQueryTask(this, name, 6), cb);
    }

    /** Delivers the buyer's orders (List of Order). */
    public void getOrders(ResultCallback cb) {
        Async.run(new RemoteFetchTask(this, 3), cb);
    }

    // ---- sync ----

    public int unreadNotifications() throws IOException, JSONException {
        int n = 0;
        for (Object o : (List) new RemoteFetchTask(this, 5).call()) if (!((Notice) o).read) n++;
        return n;
    }

    public SupplierApplication myApplication() throws IOException, JSONException {
        return (SupplierApplication) new RemoteFetchTask(this, 0).call();
    }

    /** Inbox orders still waiting for the supplier's answer. */
    public int supplierUnreadCount() throws IOException, JSONException {
        int n = 0;
        for (IncomingOrder o : getIncomingOrders()) if ("pending".equals(o.status)) n++;
        return n;
    }

    public List<Category> categories() throws IOException, JSONException {
        return (List<Category>) new RemoteFetchTask(this, 1).call();
    }

    public List<Category> getCategories() throws IOException, JSONException {
        return categories();
    }

    public List<Supplier> suppliers(String city) throws IOException, JSONException {
        return (List<Supplier>) new RemoteQueryTask(this, city, 2).call();
    }

    public List<Supplier> getStoresInCity(String city) throws IOException, JSONException {
        return suppliers(city);
    }

    public Supplier getMapStore(String id) throws IOException, JSONException {
        return ((SupplierDetail) new RemoteQueryTask(this, id, 3).call()).supplier;
    }

    /**
     * Lists the signed-in supplier's store at this position (POST /supplier_location.php); returns
     * how many of the user's stores were updated, 0 when the user has none.
     */
    public int updateSupplierLocation(String countryCode, String regionCode, String city, double lat, double lng)
            throws IOException, JSONException {
        JSONObject body = new JSONObject().put("country_code", countryCode).put("region_code", regionCode)
                .put("city", city).put("lat", lat).put("lng", lng);
        return new JSONObject(request("POST", "/supplier_location.php", body.toString()))
                .getJSONObject("data").optInt("updated", 0);
    }

    /** The supplier with its products and reviews. */
    public SupplierDetail fetchSupplier(String id) throws IOException, JSONException {
        SupplierDetail d = (SupplierDetail) new RemoteQueryTask(this, id, 3).call();
        d.reviews.addAll((List<Review>) new RemoteQueryTask(this, id, 0).call());
        return d;
    }

    /** What the supplier screen's map card shows (a plain class: records need API 34 on Android). */
    public static final class StoreMap {
        private final String name, address, openHours, area;
        private final boolean live;
        private final double lat, lng;

        StoreMap(String name, String address, String openHours, String area, boolean live, double lat, double lng) {
            this.name = name;
            this.address = address;
            this.openHours = openHours;
            this.area = area;
            this.live = live;
            this.lat = lat;
            this.lng = lng;
        }

        public String name() { return name; }
        public String address() { return address; }
        public String openHours() { return openHours; }
        public String area() { return area; }
        public boolean live() { return live; }
        public double lat() { return lat; }
        public double lng() { return lng; }
    }

    public StoreMap fetchStoreMap(String id) throws IOException, JSONException {
        SupplierDetail d = (SupplierDetail) new RemoteQueryTask(this, id, 3).call();
        Supplier s = d.supplier;
        return new StoreMap(s.name, d.address, d.hours, s.city, s.hasLocation(), s.lat, s.lng);
    }

    /** A shop's item list, or the error message that kept it from loading. */
    public static final class ShopItems {
        public final String error;
        public final List<CatalogItem> items;

        public ShopItems(String error, List<CatalogItem> items) {
            this.error = error;
            this.items = items;
        }
    }

    /** Never null: a failure comes back in {@code error}. */
    public ShopItems shopItems(String supplierId) {
        try {
            return new ShopItems(null, (List<CatalogItem>) ((SupplierDetail) new RemoteQueryTask(this, supplierId, 3).call()).items);
        } catch (Exception e) {
            return new ShopItems(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), null);
        }
    }

    public List<SupplierPayment> fetchSupplierPayments(String supplierId) throws IOException, JSONException {
        return (List<SupplierPayment>) new RemoteQueryTask(this, supplierId, 4).call();
    }

    /** Places one quote request; returns the new order's id, null when the server gave none. */
    public String requestQuote(QuoteRequest req) throws IOException, JSONException {
        String id = ((com.seldevan.peakhour.data.model.QuoteReceipt) new RemoteActionTask(2, this, req).call()).id;
        return id.isEmpty() ? null : id;
    }

    /** Coordinates of a place in the user's city (platform Geocoder, then the saved location). */
    public static double[] geocode(Context ctx, String place) throws IOException, JSONException {
        return (double[]) new RemoteActionTask(3, ctx, place).call();
    }

    public SupplierAnalytics fetchSupplierAnalytics(int days) throws IOException, JSONException {
        return (SupplierAnalytics) new SupplierAnalyticsTask(this, days).call();
    }

    /** The signed-in supplier's catalogue. */
    public List<CatalogItem> fetchMyProducts() throws IOException, JSONException {
        return (List<CatalogItem>) new RemoteFetchTask(this, 8).call();
    }

    public SupplierApplication registerSupplier(SupplierApplication s) throws IOException, JSONException {
        return (SupplierApplication) new RemoteActionTask(0, this, s).call();
    }

    public List<IncomingOrder> getIncomingOrders() throws IOException, JSONException {
        return (List<IncomingOrder>) new RemoteFetchTask(this, 6).call();
    }

    /** action: accept, decline or complete. */
    public Boolean updateOrderStatus(String orderId, String action) throws IOException, JSONException {
        return (Boolean) new RemoteLookupTask(2, this, orderId, action).call();
    }
}
