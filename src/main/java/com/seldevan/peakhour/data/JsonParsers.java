/*
 * Static helpers that turn server JSON into model objects, keep one shared RemoteRepository, read
 * saved payment records and record the device location. The parsers expect a top-level "data"
 * value and read every other field with opt* calls, so a missing field becomes "", 0, false or a
 * stated default, while a missing or mistyped "data" throws JSONException. For location, capture
 * takes the most accurate cached fix or else asks GPS and network for one update and releases the
 * listener after 30 seconds. save stores the coordinates, picks the nearest known city within 100
 * km and re-shows the current tab when home is visible.
 */
package com.seldevan.peakhour.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.model.CatalogItem;
import com.seldevan.peakhour.data.model.Offer;
import com.seldevan.peakhour.data.model.Product;
import com.seldevan.peakhour.data.model.Session;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.data.model.SupplierApplication;
import com.seldevan.peakhour.data.model.SupplierPayment;
import com.seldevan.peakhour.ui.home.HomeFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParsers {
    /**
     * The single RemoteRepository handed out by get(Context); it stays null until that method
     * first runs.
     */
    public static RemoteRepository instance;
    // Reference coordinates, in the same order as UserPrefs.CITIES.
    public static final double[][] CITY_COORDS = {
            {-20.1325, 28.6265}, {-17.8292, 31.0522}, {-19.45, 29.8167}, {-18.9707, 32.6709}};
    /**
     * The "data" object must be present, or JSONException is thrown. A missing status becomes
     * "none", and a missing categories array gives an empty list.
     */
    public static SupplierApplication application(String json) throws JSONException {
        JSONObject doc = new JSONObject(json);
        JSONObject d = doc.getJSONObject("data");
        ArrayList<String> cats = new ArrayList<>();
        JSONArray ca = d.optJSONArray("categories");
        // Each entry goes through optString, so a numeric element such as 5 is stored as "5".
        if (ca != null) for (int i = 0; i < ca.length(); i++) cats.add(ca.optString(i));
        return new SupplierApplication(d.optString("status", "none"),
                d.optString("name"), d.optString("city"), d.optString("address"),
                d.optString("phone"), d.optString("whatsapp"), cats, d.optString("reg_no"),
                d.optString("hours"), d.optString("about"), d.optString("approved_on"),
                d.optString("reason"));
    }

    public static void capture(MainActivity main) {
        Context app = main.getApplicationContext();
        // Returns quietly when neither location permission is granted; no permission is requested
        // here.
        if (!hasPermission(app)) return;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        // Only a weak reference goes to the save and listener paths, so a waiting location request
        // does not keep a closed activity alive.
        WeakReference ref = new WeakReference<>(main);
        // SecurityException and IllegalArgumentException from the other location calls end the
        // attempt without a result.
        try {
            Location best = null;
            // Only enabled providers are listed. A lower getAccuracy radius wins, so a 25 m fix is
            // kept over a 120 m one.
            for (String p : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(p);
                if (loc != null && (best == null || loc.getAccuracy() < best.getAccuracy())) best = loc;
            }
            if (best != null) {
                // The return skips requesting live updates once a cached fix has been saved.
                save(app, best, ref);
                return;
            }
            // No cached fix: wait for the first update, giving up after 30 seconds.
            FirstFixListener listener = new FirstFixListener(app, lm, ref);
            boolean asked = false;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.isProviderEnabled(p)) {
                    // minTime and minDistance of 0 ask for the earliest update. Callbacks arrive
                    // on the main looper.
                    // Before Android 12 GPS needs fine location; with coarse alone its refusal is
                    // skipped and the network provider is still asked.
                    try {
                        lm.requestLocationUpdates(p, 0, 0, listener, Looper.getMainLooper());
                        asked = true;
                    } catch (SecurityException skipped) {}
                }
            }
            // The 30-second release is posted only when at least one provider accepted the
            // request.
            if (asked) {
                new Handler(Looper.getMainLooper())
                        .postDelayed(listener::release, 30000L);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {}
    }

    /**
     * Every element of "data" must be an object, or getJSONObject throws. Price defaults to 0.0,
     * currency to "USD" and in_stock to true.
     */
    public static ArrayList<CatalogItem> catalogItems(String json) throws JSONException {
        JSONArray arr = new JSONObject(json).getJSONArray("data");
        ArrayList<CatalogItem> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            out.add(new CatalogItem(o.optString("product_id"), o.optString("name"),
                    o.optString("category"), o.optString("unit"), o.optDouble("price", 0.0),
                    o.optString("currency", "USD"), o.optBoolean("in_stock", true),
                    o.optString("updated"), null));
        }
        return out;
    }

    /**
     * Synchronized so two threads cannot both create the repository. It is built from the
     * application context, so the long-lived instance never holds an Activity.
     */
    public static synchronized RemoteRepository get(Context context) {
        if (instance == null) {
            instance = new RemoteRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Either fine or coarse permission is enough.
     */
    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Blank entries are dropped. For example, images ["", "a.jpg"] gives ["a.jpg"], and an empty
     * or missing array with image "b.jpg" gives ["b.jpg"].
     */
    public static ArrayList<String> imageList(JSONObject o) {
        ArrayList<String> out = new ArrayList<>();
        JSONArray ia = o.optJSONArray("images");
        if (ia != null) for (int i = 0; i < ia.length(); i++) {
            String s = ia.optString(i);
            if (s != null && !s.isEmpty()) out.add(s);
        }
        // Fall back to the single "image" field when the list is empty.
        if (out.isEmpty()) {
            String s = o.optString("image");
            if (s != null && !s.isEmpty()) out.add(s);
        }
        return out;
    }

    public static ArrayList<SupplierPayment> paymentMethods(String json) throws JSONException {
        JSONArray arr = new JSONObject(json).getJSONArray("data");
        ArrayList<SupplierPayment> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            // A missing type is read as "wallet".
            out.add(new SupplierPayment(o.optString("id"), o.optString("type", "wallet"),
                    o.optString("provider"), o.optString("account_name"),
                    o.optString("account_number"), o.optString("details")));
        }
        return out;
    }

    public static Product product(JSONObject o) {
        ArrayList<Offer> offers = new ArrayList<>();
        JSONArray oa = o.optJSONArray("offers");
        if (oa != null) for (int i = 0; i < oa.length(); i++) {
            // Non-object offer entries are skipped rather than failing the whole product, unlike
            // the list parsers above.
            JSONObject f = oa.optJSONObject(i);
            if (f == null) continue;
            offers.add(new Offer(f.optString("supplier_id"), f.optString("supplier_name"),
                    f.optBoolean("verified"), f.optDouble("price", 0),
                    f.optBoolean("in_stock"),
                    f.optString("updated"), f.optDouble("distance_km", 0),
                    f.optString("phone"), f.optString("whatsapp")));
        }
        // "image" is passed on its own and again through imageList, which falls back to it when
        // "images" has no usable entries.
        return new Product(o.optString("id"), o.optString("name"), o.optString("category"),
                o.optString("unit"), o.optString("image"), offers, imageList(o));
    }

    public static void save(Context app, Location loc, WeakReference ref) {
        SharedPreferences p = app.getApplicationContext()
                .getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE);
        // SharedPreferences has no double type, so raw long bits keep full precision, and readers
        // must convert back with Double.longBitsToDouble. loc_name is rounded for display:
        // latitude -17.82921 and longitude 31.05224 become "-17.8292, 31.0522".
        p.edit().putLong("loc_lat", Double.doubleToRawLongBits(loc.getLatitude()))
                .putLong("loc_lng", Double.doubleToRawLongBits(loc.getLongitude()))
                .putString("loc_name", String.format(Locale.US, "%.4f, %.4f",
                        loc.getLatitude(), loc.getLongitude()))
                .apply();

        // Pick the nearest known city, if one lies within 100 km.
        int near = -1;
        float best = Float.MAX_VALUE;
        float[] meters = new float[1];
        // The bound is the shorter of the two arrays, so a length mismatch cannot index past
        // either one.
        for (int i = 0; i < UserPrefs.CITIES.length && i < CITY_COORDS.length; i++) {
            Location.distanceBetween(
                    loc.getLatitude(), loc.getLongitude(),
                    CITY_COORDS[i][0], CITY_COORDS[i][1], meters);
            // Strict less-than lets the earlier city win when two distances tie.
            if (meters[0] < best) {
                best = meters[0];
                near = i;
            }
        }
        // 100000 m is 100 km. A fix 40 km from the second coordinate pair picks CITIES[1], while a
        // fix 150 km from every pair gives null.
        String city = (near >= 0 && best <= 100000.0F) ? UserPrefs.CITIES[near] : null;
        // This is a separate edit, so the saved city stays as it was when no city is near enough.
        if (city != null) p.edit().putString("city", city).apply();

        Activity act = (Activity) ref.get();
        // The reference may already be cleared, or the activity may be closing, and both cases
        // skip the refresh.
        if (act instanceof MainActivity && !act.isFinishing() && !act.isDestroyed()) {
            MainActivity main = (MainActivity) act;

            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
            if (f instanceof HomeFragment && f.isAdded()) {
                // Re-shows the currently selected tab, and only while HomeFragment is attached in
                // the container.
                main.showTab(main.nav.getSelectedItemId());
            }
        }
    }

    /**
     * Both "data" and "data.user" must be objects. phone_verified defaults to true when absent.
     */
    public static Session session(String json) throws JSONException {
        JSONObject doc = new JSONObject(json);
        JSONObject d = doc.getJSONObject("data");
        JSONObject u = d.getJSONObject("user");
        return new Session(
                d.optString("token"),
                u.optString("id"),
                u.optString("name"),
                u.optString("phone"),
                u.optString("email"),
                u.optString("photo_url"),
                u.optBoolean("phone_verified", true));
    }

    public static Supplier supplier(JSONObject o) {
        ArrayList<String> cats = new ArrayList<>();
        JSONArray ca = o.optJSONArray("categories");
        if (ca != null) for (int i = 0; i < ca.length(); i++) cats.add(ca.optString(i));
        // Rating and the lat and lng coordinates default to 0 when missing.
        return new Supplier(o.optString("id"), o.optString("name"), o.optString("city"),
                o.optBoolean("verified"), o.optBoolean("in_stock"),
                cats, o.optString("image"), o.optString("phone"), o.optString("whatsapp"),
                o.optDouble("rating", 0),
                o.optDouble("lat", 0), o.optDouble("lng", 0));
    }

    /**
     * Looks up "pay_" plus the id in "payments_store". It returns null when nothing is stored or
     * the stored text is not valid JSON, and missing numeric fields become 0.
     */
    public static PaymentStore.Record get(Context ctx, String paymentId) {
        Context app = ctx.getApplicationContext();
        String raw = app.getSharedPreferences("payments_store", Context.MODE_PRIVATE)
                .getString("pay_" + paymentId, null);
        if (raw == null) return null;
        try {
            JSONObject o = new JSONObject(raw);
            return new PaymentStore.Record(
                    o.optString("method_id"), o.optString("method_label"),
                    o.optString("payer"), o.optString("reference"),
                    o.optDouble("amount", 0d), o.optLong("paid_at", 0L),
                    o.optDouble("dest_lat", 0d), o.optDouble("dest_lng", 0d),
                    o.optString("address"));
        } catch (JSONException e) {
            return null;
        }
    }
}
