package com.seldevan.peakhour;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.seldevan.peakhour.backend.Backend;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.LiveEvents;
import com.seldevan.peakhour.ui.search.CompareFragment;
import com.seldevan.peakhour.ui.search.SearchFragment;
import com.seldevan.peakhour.ui.supplier.SupplierFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

/** Runs the app under Robolectric against the backend stand-in, started in-process for each test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String STORE = "Mzilikazi Wholesalers";
    protected static Backend backend;
    protected MainActivity activity;
    /** The controller of the activity started last. */
    protected ActivityController<MainActivity> controller;
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * The device's geocoder (for the classes that name it in their @Config shadows): it knows one
     * street address of Bulawayo and places every point on Fife Street, Bulawayo.
     */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            if (!name.startsWith("12 Jason Moyo Street, Bulawayo")) return Collections.emptyList();
            Address a = new Address(Locale.US);
            a.setLatitude(-20.1512);
            a.setLongitude(28.5869);
            return List.of(a);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.US);
            a.setThoroughfare("Fife Street");
            a.setLocality("Bulawayo");
            a.setLatitude(lat);
            a.setLongitude(lng);
            return Collections.singletonList(a);
        }
    }

    @BeforeClass
    public static void startBackend() {
        backend = Backend.start(0);
        System.setProperty("peakhour.baseUrl", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Process-wide state outlives a test: the repository holds the previous test's application
     * context, the live stream (and its cursor, counting the previous backend's notifications) may
     * still run for an earlier activity, and a test may have pointed the app at another host or
     * picked the Google account.
     */
    @Before
    public void resetSingletons() {
        JsonParsers.instance = null;
        LiveEvents events = LiveEvents.INSTANCE;
        synchronized (events) {
            events.running = false;
            events.generation++;
            events.cursor = -1;
        }
        events.listeners.clear();
        System.setProperty("peakhour.baseUrl", backend.baseUrl());
        System.clearProperty("peakhour.googleAccount");
        // This device has no framework credential service, so Credential Manager asks the provider the
        // manifest names: the Google identity stand-in (stubs/google-identity).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    protected MainActivity start() {
        return start(null);
    }

    /** Launches MainActivity with this intent (null: as the launcher does). */
    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        activity = controller.get();
        idle();
        return activity;
    }

    /** Stops the activities started, as leaving the app would, which also stops their live-events stream. */
    @After
    public void stopActivities() {
        for (ActivityController<MainActivity> c : started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background calls post their results there. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs work, turning a checked exception into a test failure. */
    protected static <T> T unchecked(Callable<T> work) {
        try {
            return work.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("peakhour_prefs", Context.MODE_PRIVATE);
    }

    protected static String str(int res, Object... args) {
        return app().getString(res, args);
    }

    // ---- the backend ----

    /** The backend's reply (JSON) to a request, with its HTTP status as "status". */
    protected static JSONObject reply(String method, String path, String token, JSONObject body) {
        return unchecked(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            try (InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("status", code);
            }
        });
    }

    /** The "data" object of the backend's reply; fails unless the request succeeds. */
    protected static JSONObject api(String method, String path, String token, JSONObject body) {
        return unchecked(() -> succeeded(method, path, reply(method, path, token, body)).getJSONObject("data"));
    }

    /** The "data" array of the backend's reply; fails unless the request succeeds. */
    protected static JSONArray apiArray(String method, String path, String token, JSONObject body) {
        return unchecked(() -> succeeded(method, path, reply(method, path, token, body)).getJSONArray("data"));
    }

    private static JSONObject succeeded(String method, String path, JSONObject reply) throws Exception {
        if (reply.getInt("status") != 200) throw new AssertionError(method + " " + path + ": " + reply);
        return reply;
    }

    /** A backend session ("token", "user"): Google sign-in, then the SMS code when the server asks for one. */
    protected static JSONObject session(String email, String phone) {
        return unchecked(() -> {
            JSONObject r = reply("POST", "/google_login.php", null,
                    new JSONObject().put("id_token", Backend.googleToken(email)).put("phone", phone));
            if (r.getInt("status") == 428)
                r = reply("POST", "/otp_verify.php", null, new JSONObject().put("phone", phone).put("code", backend.lastCode(phone)));
            return succeeded("POST", "/google_login.php", r).getJSONObject("data");
        });
    }

    protected static String token(String email, String phone) {
        return unchecked(() -> session(email, phone).getString("token"));
    }

    /** Signs in as a returning user whose location and notification prompts are behind them; returns the token. */
    protected static String signIn(String email, String phone) {
        return signIn(email, phone, true);
    }

    /** Stores a backend session the way SignInDialogFragment.finishSession does; sign-in is tested elsewhere. */
    protected static String signIn(String email, String phone, boolean locationStepDone) {
        return unchecked(() -> {
            JSONObject s = session(email, phone), u = s.getJSONObject("user");
            prefs().edit().putString("token", s.getString("token")).putString("user_id", u.getString("id"))
                    .putString("user_name", u.getString("name")).putString("user_phone", u.getString("phone"))
                    .putBoolean("phone_verified", true).putString("buyer_name", u.getString("name"))
                    .putString("buyer_phone", u.getString("phone")).putString("google_email", email)
                    .putBoolean("location_step_done", locationStepDone).putBoolean("notif_asked", true).commit();
            return s.getString("token");
        });
    }

    /** The store owner (Tendai, store s1) accepts or completes the order. */
    protected static void updateOrderAsSupplier(String orderId, String action) {
        unchecked(() -> api("POST", "/supplier_order_update.php", token("tendai@example.com", "+263772000001"),
                new JSONObject().put("order_id", orderId).put("action", action)));
    }

    /** A small picture, encoded in this format ("png", "jpg"). */
    protected static byte[] image(String format) {
        return unchecked(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), format, out);
            return out.toByteArray();
        });
    }

    protected static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix at this point, taken now. */
    protected static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    protected static void lastKnown(double lat, double lng) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
    }

    // ---- the screen ----

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected View root() {
        return current().requireView();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) root().findViewById(id);
    }

    protected String text(int id) {
        return text(root(), id);
    }

    protected static String text(Fragment f, int id) {
        return text(f.requireView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the current screen shows this text. */
    protected View shown(String text) {
        View[] hit = new View[1];
        waitFor(() -> {
            layout();
            return (hit[0] = findText(root(), text)) != null;
        });
        return hit[0];
    }

    protected boolean showing(String text) {
        idle();
        layout();
        return findText(root(), text) != null;
    }

    /** Lays the window out, so lists create the rows of their new items. */
    protected void layout() {
        View d = activity.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
        d.layout(0, 0, d.getWidth(), d.getHeight());
    }

    /** The list row holding this view. */
    protected static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The texts of one view in each row the list shows, top to bottom. */
    protected List<String> rowTexts(RecyclerView rv, int id) {
        idle();
        layout();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(text(rv.getChildAt(i), id));
        return out;
    }

    /** The first visible view under root showing exactly this text, or null. */
    protected static View findText(View root, String text) {
        return find(root, false, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** A view showing this text anywhere under root, shown yet or still animating in (a snackbar). */
    protected static View anyText(View root, String text) {
        return find(root, true, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first visible view under root whose text passes the test, or null. */
    protected static View find(View root, Predicate<String> text) {
        return find(root, false, v -> v instanceof TextView && text.test(((TextView) v).getText().toString()));
    }

    /** The first visible view under root with this content description, or null. */
    protected static View findDescribed(View root, String description) {
        return find(root, false, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    /** The non-empty texts of the visible views under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        find(root, false, v -> {
            if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
            return false;  // visits every view
        });
        return out;
    }

    /** The first view under root (hidden ones too, if asked) that passes the test, or null. */
    private static View find(View root, boolean hiddenToo, Predicate<View> test) {
        if (!hiddenToo && root.getVisibility() != View.VISIBLE) return null;
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), hiddenToo, test);
                if (v != null) return v;
            }
        }
        return null;
    }

    // ---- actions ----

    /** Clicks the row or button holding this view (the first ancestor that listens for clicks). */
    protected static void tap(View v) {
        assertNotNull(v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        idle();
    }

    protected static void type(Fragment f, int id, String text) {
        type(f.requireView(), id, text);
    }

    /** A tap on the bottom navigation's item. */
    protected void tab(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** Drops what was started so far (such as the notification permission prompt). */
    protected void drainStartedActivities() {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /** The system permission prompt answered for the last request. */
    protected void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(req);
        int[] results = new int[req.requestedPermissions.length];
        if (grant) shadowOf((Application) app()).grantPermissions(req.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        idle();
    }

    // ---- dialogs ----

    protected DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The window of the dialog fragment with this tag, once it shows. */
    protected View dialogView(String tag) {
        waitFor(() -> dialog(tag) != null && dialog(tag).getDialog() != null);
        return dialog(tag).getDialog().getWindow().getDecorView();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog if it shows with this title, or null. */
    protected static AlertDialog dialogWithTitle(String title) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        View t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t instanceof TextView && title.contentEquals(((TextView) t).getText()) ? (AlertDialog) d : null;
    }

    // ---- ways in ----

    /** Home, then the supplier's row, then its page once loaded. */
    protected void openSupplier(String name) {
        start();
        tap(row(shown(name)));
        waitFor(() -> current() instanceof SupplierFragment);
        waitFor(() -> name.contentEquals(((CollapsingToolbarLayout) view(R.id.collapsing)).getTitle()));
    }

    /** Search for the query, then the product's Compare page. */
    protected void openCompare(String query, String product) {
        start();
        activity.nav.setSelectedItemId(R.id.nav_search);
        waitFor(() -> current() instanceof SearchFragment);
        EditText q = view(R.id.et_query);
        q.setText(query);
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> ((RecyclerView) view(R.id.rv_results)).getAdapter().getItemCount() == 1);
        tap(row(shown(product)));
        waitFor(() -> current() instanceof CompareFragment);
    }
}
