/*
 * Robolectric tests drive the app's activity through three map screens: the store map with
 * directions, order tracking, and the trail map that records where the buyer is. Each test signs
 * in, sets up location permission and fixes, opens a screen through the same taps a user would
 * make, and waits until the map has drawn. It then checks the markers, the route points, the
 * camera moves, the banner and status texts, and the intents the buttons start. The helpers at the
 * end share the navigation paths, so the tests depend on the order in which screens open and on
 * data the backend already holds.
 */
package com.seldevan.peakhour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seldevan.peakhour.ui.map.StoreMapFragment;
import com.seldevan.peakhour.ui.map.TrackOrderFragment;
import com.seldevan.peakhour.ui.map.TrailMapFragment;
import com.seldevan.peakhour.ui.orders.OrderDetailFragment;
import com.seldevan.peakhour.ui.orders.ReviewFragment;
import com.seldevan.peakhour.ui.supplier.SupplierFragment;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: store directions, order tracking and the trail map, driven through MainActivity. */
@Config(shadows = AppTest.KnownPlaces.class)
public class MapTest extends AppTest {
    /**
     * The tests compare these constants with map markers, route endpoints, intent URIs and backend
     * rows, so they must match the seeded store and the delivery address used below.
     */
    static final String STORE_PHONE = "+263772000001";
    static final double STORE_LAT = -20.1489, STORE_LNG = 28.5831;
    static final double HOME_LAT = -20.1560, HOME_LNG = 28.5960;

    // ---- store directions ----

    @Test
    public void directionsShowTheRouteToTheStoreAndHandOffToTheMapsApp() throws Exception {
        // The account signs in with the store's own phone number, so the position it reports is
        // the one the screen sends to the backend as the store's location.
        String token = signIn("tendai@example.com", "+263772000001");
        grantLocation();
        lastKnown(HOME_LAT, HOME_LNG);
        try {
            // The try/finally puts the store's coordinates back even when an assertion fails,
            // because the next steps overwrite them on the backend.
            directionsForTheSupplier();
        } finally {
            // The store goes back where the other tests expect it.
            api("POST", "/supplier_location.php", token, new JSONObject().put("country_code", "ZW")
                    .put("city", "Bulawayo").put("lat", STORE_LAT).put("lng", STORE_LNG));
        }
    }

    private void directionsForTheSupplier() throws Exception {
        StoreMapFragment f = openStoreMap();
        GoogleMap map = waitForMap(f);
        // The test waits for two polylines and takes the route points from the second one.
        waitFor(() -> map.polylines.size() == 2);

        // The store pin is found by its tag and the user's pin by its title, so the check does not
        // depend on the order of the markers.
        Marker pin = marker(map, m -> "s1".equals(m.getTag()));
        assertEquals(new LatLng(STORE_LAT, STORE_LNG), pin.getPosition());
        // The user's marker sits at the fix given by lastKnown, and the route starts at that fix
        // and ends at the store.
        assertEquals(new LatLng(HOME_LAT, HOME_LNG), marker(map, m -> str(R.string.map_you).equals(m.getTitle())).getPosition());
        List<LatLng> route = map.polylines.get(1).getPoints();
        assertEquals(new LatLng(HOME_LAT, HOME_LNG), route.get(0));
        assertEquals(new LatLng(STORE_LAT, STORE_LNG), route.get(route.size() - 1));
        assertEquals(STORE, text(f, R.id.tv_store));
        // The ETA must be whole minutes, as in "12 min", and the subtitle must be a road distance
        // followed by the city.
        assertTrue(text(f, R.id.tv_eta).matches("\\d+ min"));
        assertTrue(text(f, R.id.tv_store_sub), text(f, R.id.tv_store_sub).matches(".+ by road • Bulawayo"));
        // The supplier's position went to the backend as the store's location.
        waitFor(() -> str(R.string.map_listed_as).equals(text(f, R.id.tv_state)));
        // Once the state text shows the listed message, the supplier row on the backend holds the
        // supplier's own latitude. That is why the finally block above has to restore it.
        assertEquals(HOME_LAT, api("GET", "/supplier.php?id=s1", null, null).getDouble("lat"), 0);

        // The size is taken before the click, so the first camera move after the click is at index
        // moves, and it must target the user's position.
        int moves = map.cameraMoves.size();
        f.requireView().findViewById(R.id.btn_my_location).performClick();
        assertEquals(new LatLng(HOME_LAT, HOME_LNG), map.cameraMoves.get(moves).target);

        // Activities already started are cleared first, so that getNextStartedActivity returns the
        // one the button starts.
        drainStartedActivities();
        f.requireView().findViewById(R.id.btn_directions).performClick();
        Intent nav = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        // A driving-navigation URI to the store's coordinates is expected, addressed to the maps
        // app package.
        assertEquals("google.navigation:q=" + STORE_LAT + "," + STORE_LNG + "&mode=d", nav.getDataString());
    }

    /**
     * This test checks the directions fallback: first another map app, then a toast when no app
     * can handle the request.
     */
    @Test
    public void withoutTheMapsAppDirectionsOpenAnotherMapAppOrSayThereIsNone() throws Exception {
        StoreMapFragment f = storeMapWithRoute();
        assertEquals("", text(f, R.id.tv_state));   // nothing left over the drawn route
        GoogleMap map = f.getMap();
        // With activity checking on, Robolectric refuses intents that no registered activity
        // resolves, so the maps-app intent fails and the fragment has to try the next intent.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The geo URI must match the fragment's own string exactly, label encoding included.
        // Otherwise the registered ResolveInfo will not match and nothing starts.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + STORE_LAT + "," + STORE_LNG
                + "?q=" + STORE_LAT + "," + STORE_LNG + "(" + Uri.encode(STORE) + ")"));
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.osmand";
        other.activityInfo.name = "org.osmand.MapActivity";
        other.isDefault = true;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(geo, other);

        drainStartedActivities();
        f.requireView().findViewById(R.id.btn_directions).performClick();
        assertEquals(geo.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once the resolver is removed, no app handles the geo intent either, so no activity is
        // started and the fragment shows its no-app toast.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(geo, "org.osmand");
        f.requireView().findViewById(R.id.btn_directions).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(str(R.string.map_no_app), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picking a spot moves the user's marker there and reroutes from it. A later GPS fix must
     * leave both the marker and the route alone.
     */
    @Test
    public void aPickedSpotRoutesFromThereAndTheNextFixDoesNotMoveIt() throws Exception {
        StoreMapFragment f = storeMapWithRoute();
        GoogleMap map = f.getMap();

        f.requireView().findViewById(R.id.btn_pick).performClick();
        assertEquals(str(R.string.map_pick_hint), text(f, R.id.tv_banner));
        LatLng picked = new LatLng(-20.1400, 28.5700);
        map.click(picked);
        assertEquals(str(R.string.map_using_picked), text(f, R.id.tv_banner));
        Marker you = marker(map, m -> str(R.string.map_you).equals(m.getTitle()));
        assertEquals(picked, you.getPosition());
        // Redrawing the route is asynchronous, so the wait holds until the new route starts at the
        // picked point and not at home.
        waitFor(() -> map.polylines.size() == 2 && map.polylines.get(1).getPoints().get(0).equals(picked));

        Location far = fix(-20.1700, 28.6100);
        shadowOf(locationManager()).simulateLocation(far);
        idle();
        // The check reuses the same Marker object, so it also proves that the marker was not
        // replaced by a new one at the far fix.
        assertEquals(picked, you.getPosition());
        assertEquals(picked, map.polylines.get(1).getPoints().get(0));
        assertEquals(str(R.string.map_using_picked), text(f, R.id.tv_banner));
    }

    /**
     * This test checks the screen after the location permission is denied.
     */
    @Test
    public void deniedLocationLeavesTheStoreOnTheMapAndTheBannerLeadsToSettings() throws Exception {
        signIn("ana@example.com", "+263771234567");
        StoreMapFragment f = openStoreMap();
        GoogleMap map = waitForMap(f);
        // The permission dialog is answered only after the fragment has actually asked for fine
        // location. Otherwise answerPermissions would have no request to reply to.
        waitFor(() -> requested(Manifest.permission.ACCESS_FINE_LOCATION));
        answerPermissions(false);

        assertEquals(str(R.string.map_allow_location), text(f, R.id.tv_banner));
        // With location denied, only the store marker is shown and no route is drawn, and the last
        // camera move centres on the store.
        assertEquals(1, map.markers.size());
        assertTrue(map.polylines.isEmpty());
        assertEquals(new LatLng(STORE_LAT, STORE_LNG), map.cameraMoves.get(map.cameraMoves.size() - 1).target);
        drainStartedActivities();
        f.requireView().findViewById(R.id.tv_banner).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A tap on the banner opens this app's details page in system settings, where the
        // permission can be turned on.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    /**
     * This test checks what the store map shows when the route cannot be fetched.
     */
    @Test
    public void aFailedRouteStillFramesTheUserAndTheStore() throws Exception {
        signIn("ana@example.com", "+263771234567");
        grantLocation();
        StoreMapFragment f = openStoreMap();
        GoogleMap map = waitForMap(f);
        // Permission is granted but there is no last-known fix, so the banner shows the locating
        // message until a simulated fix arrives.
        waitFor(() -> str(R.string.map_locating).equals(text(f, R.id.tv_banner)));

        // The route service is unreachable while the first fix arrives.
        String base = System.getProperty("peakhour.baseUrl");
        // The base URL is pointed at a local port for as long as the first fix is handled, so the
        // route request fails.
        System.setProperty("peakhour.baseUrl", "http://127.0.0.1:1/api");
        try {
            shadowOf(locationManager()).simulateLocation(fix(HOME_LAT, HOME_LNG));
            waitFor(() -> str(R.string.map_no_route).equals(text(f, R.id.tv_store_sub)));
        } finally {
            // The base URL is restored before any assertion, so later requests in this test reach
            // the backend again.
            System.setProperty("peakhour.baseUrl", base);
        }
        assertTrue(map.polylines.isEmpty());
        assertEquals(View.GONE, f.requireView().findViewById(R.id.tv_eta).getVisibility());
        // The last camera move carries bounds rather than one target, which means the camera
        // framed both the user and the store even though no route was drawn.
        assertNotNull(map.cameraMoves.get(map.cameraMoves.size() - 1).bounds);
        assertEquals(View.GONE, f.requireView().findViewById(R.id.tv_banner).getVisibility());
    }

    // ---- order tracking ----

    @Test
    public void trackingShowsTheStoreTheDropOffAndTheRouteAndCallsTheStore() throws Exception {
        // This test checks what the tracking screen shows for a new delivery order, and its call
        // button.
        String token = signIn("ana@example.com", "+263771234567");
        String id = placeDeliveryOrder(token);
        TrackOrderFragment f = openTracking(id);
        waitFor(() -> f.map != null && f.map.polylines.size() == 2);

        // Exactly two markers are expected: the store, titled with its name, and the drop-off,
        // titled with the address label.
        assertEquals(2, f.map.markers.size());
        assertEquals(new LatLng(STORE_LAT, STORE_LNG), marker(f.map, m -> STORE.equals(m.getTitle())).getPosition());
        assertEquals(new LatLng(HOME_LAT, HOME_LNG),
                marker(f.map, m -> str(R.string.co_track_address).equals(m.getTitle())).getPosition());
        List<LatLng> route = f.map.polylines.get(1).getPoints();
        // The tracking route runs from the store to the drop-off, the reverse of the store-map
        // route.
        assertEquals(new LatLng(STORE_LAT, STORE_LNG), route.get(0));
        assertEquals(new LatLng(HOME_LAT, HOME_LNG), route.get(route.size() - 1));
        assertEquals(str(R.string.co_track_confirmed), text(f, R.id.tv_store));
        assertEquals(STORE + " confirmed your order", text(f, R.id.tv_store_sub));

        // On this screen the directions button is reused to call the store, and it must start a
        // dial intent for the store's number.
        TextView call = f.requireView().findViewById(R.id.btn_directions);
        assertEquals(str(R.string.co_track_call_store), call.getText().toString());
        drainStartedActivities();
        call.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + STORE_PHONE, dial.getDataString());
    }

    /**
     * This test checks that the tracking screen picks up a change that only a poll can bring.
     */
    @Test
    public void trackingPollsTheOrderEveryThirtySeconds() throws Exception {
        String token = signIn("ana@example.com", "+263771234567");
        String id = placeDeliveryOrder(token);
        TrackOrderFragment f = openTracking(id);
        waitFor(() -> str(R.string.co_track_confirmed).equals(text(f, R.id.tv_store)));

        // Cancelled from another device: no live event reaches this one, only the next poll.
        api("POST", "/order_cancel.php", token, new JSONObject().put("order_id", id));
        // Right after the cancel, only pending tasks run and no time passes, so the status must
        // still read confirmed.
        idle();
        assertEquals(str(R.string.co_track_confirmed), text(f, R.id.tv_store));
        // Moving the main looper clock forward by 30 seconds fires the poll timer, which then
        // fetches the cancelled status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> str(R.string.co_track_cancelled).equals(text(f, R.id.tv_store)));
    }

    /**
     * This test walks the order through the supplier's accept and complete steps, then into the
     * rating screen.
     */
    @Test
    public void trackingFollowsLiveUpdatesThenOffersRating() throws Exception {
        String token = signIn("ana@example.com", "+263771234567");
        String id = placeDeliveryOrder(token);
        TrackOrderFragment f = openTracking(id);
        waitFor(() -> str(R.string.co_track_confirmed).equals(text(f, R.id.tv_store)));

        // Each change notifies the buyer; the live event refreshes the screen at once.
        updateOrderAsSupplier(id, "accept");
        waitFor(() -> str(R.string.co_track_preparing).equals(text(f, R.id.tv_store)));
        updateOrderAsSupplier(id, "complete");
        waitFor(() -> str(R.string.co_track_delivered).equals(text(f, R.id.tv_store)));
        waitFor(() -> dialogWithTitle(str(R.string.rate_supplier_title)) != null);
        AlertDialog prompt = dialogWithTitle(str(R.string.rate_supplier_title));
        // Dismissing the prompt with its negative button leaves the screen. The same button then
        // turns into a rate action, which opens ReviewFragment with this order's id.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        TextView rate = f.requireView().findViewById(R.id.btn_directions);
        assertEquals(str(R.string.rate_supplier_title), rate.getText().toString());
        rate.performClick();
        idle();
        assertTrue(current() instanceof ReviewFragment);
        assertEquals(id, current().requireArguments().getString("order"));
    }

    // ---- trail map ----

    @Test
    public void trailMapRoutesFromTheStoreToTheCurrentPositionSavesItsPlaceNameAndReusesIt() throws Exception {
        // This test checks that the trail map saves its place and uses it again on the next visit.
        signIn("ana@example.com", "+263771234567");
        grantLocation();
        lastKnown(HOME_LAT, HOME_LNG);
        TrailMapFragment f = openTrailMap("1001");
        waitFor(() -> f.map != null && f.map.polylines.size() == 2);

        List<LatLng> route = f.map.polylines.get(1).getPoints();
        // The trail route starts at the store and ends at the user's current fix.
        assertEquals(new LatLng(STORE_LAT, STORE_LNG), route.get(0));
        assertEquals(new LatLng(HOME_LAT, HOME_LNG), route.get(route.size() - 1));
        assertTrue(text(f, R.id.tv_eta).matches("\\d+ min"));
        assertTrue(text(f, R.id.tv_store_sub).endsWith(" by road"));
        // The place name is stored under loc_name in preferences. The toast shows that same name,
        // formatted into loc_saved.
        waitFor(() -> "Fife Street, Bulawayo".equals(prefs().getString("loc_name", "")));
        assertEquals(str(R.string.loc_saved, "Fife Street, Bulawayo"), ShadowToast.getTextOfLatestToast());

        // Next time the saved position is used, wherever the last fix is.
        lastKnown(-20.1700, 28.6100);
        activity.getSupportFragmentManager().popBackStack();
        idle();
        TrailMapFragment again = openTrailMapFromDetail();
        waitFor(() -> again.map != null && again.map.polylines.size() == 2);
        List<LatLng> second = again.map.polylines.get(1).getPoints();
        assertEquals(new LatLng(HOME_LAT, HOME_LNG), second.get(second.size() - 1));
        // No location listener is registered on the second visit, because the saved position makes
        // a fresh fix unnecessary.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    /**
     * This test checks what the trail map does when no fix arrives in time.
     */
    @Test
    public void withoutAFixWithinFifteenSecondsTheTrailMapTakesATappedSpot() throws Exception {
        signIn("ana@example.com", "+263771234567");
        grantLocation();
        TrailMapFragment f = openTrailMap("1001");
        // No last-known fix is set, so the fragment waits for a fix, shows the locating banner and
        // draws no route.
        waitFor(() -> f.map != null && str(R.string.map_locating).equals(text(f, R.id.tv_banner)));
        assertTrue(f.map.polylines.isEmpty());

        // Once 15 seconds pass without a fix, the fragment stops listening for location and asks
        // for a tap instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(str(R.string.co_trail_set_location), text(f, R.id.tv_banner));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

        LatLng tapped = new LatLng(-20.1450, 28.5900);
        f.map.click(tapped);
        waitFor(() -> f.map.polylines.size() == 2);
        List<LatLng> route = f.map.polylines.get(1).getPoints();
        assertEquals(tapped, route.get(route.size() - 1));
        assertEquals(View.GONE, f.requireView().findViewById(R.id.tv_banner).getVisibility());
        waitFor(() -> "Fife Street, Bulawayo".equals(prefs().getString("loc_name", "")));
        // loc_lat holds the raw bits of the double, so it is read back with longBitsToDouble. An
        // exact match shows that the tapped latitude was saved unchanged.
        assertEquals(tapped.latitude, Double.longBitsToDouble(prefs().getLong("loc_lat", 0)), 0);
    }

    // ---- helpers ----

    /** A delivery order placed earlier on this device: the backend has it, the device its payment record. */
    private String placeDeliveryOrder(String token) throws Exception {
        // The backend creates the order and returns its id. That id becomes the key for the local
        // payment record below.
        String id = api("POST", "/quote.php", token, new JSONObject().put("supplier_id", "s1").put("product_id", "p1")
                .put("quantity", 1).put("delivery", true).put("address", "12 Jason Moyo Street")
                .put("dest_lat", HOME_LAT).put("dest_lng", HOME_LNG).put("payment_type", "cod")
                .put("payment_method", "Cash on delivery")).getString("id");
        // The payment record is saved under "pay_" plus the order id. commit writes it
        // synchronously, so it is on disk before the order screens open.
        app().getSharedPreferences("payments_store", Context.MODE_PRIVATE).edit().putString("pay_" + id,
                new JSONObject().put("method_id", "cod").put("method_label", "Cash on delivery").put("payer", "")
                        .put("reference", "PH00000001").put("amount", 9.5).put("paid_at", System.currentTimeMillis())
                        .put("dest_lat", HOME_LAT).put("dest_lng", HOME_LNG).put("address", "12 Jason Moyo Street")
                        .toString()).commit();
        return id;
    }

    /** Home, the store's row, its page, Directions. */
    private StoreMapFragment openStoreMap() {
        // The supplier page is ready only when its directions button is enabled and its map
        // placeholder is hidden. Clicking any earlier might do nothing.
        start();
        waitFor(() -> findText(activity.findViewById(R.id.rv_suppliers), STORE) != null);
        tap(findText(activity.findViewById(R.id.rv_suppliers), STORE));
        waitFor(() -> current() instanceof SupplierFragment
                && current().requireView().findViewById(R.id.btn_directions).isEnabled()
                && current().requireView().findViewById(R.id.map_skeleton).getVisibility() == View.GONE);
        current().requireView().findViewById(R.id.btn_directions).performClick();
        idle();
        assertTrue(current() instanceof StoreMapFragment);
        return (StoreMapFragment) current();
    }

    /**
     * The wait holds until the map exists and has at least one marker, and then checks that its
     * container is visible.
     */
    private static GoogleMap waitForMap(StoreMapFragment f) {
        waitFor(() -> f.getMap() != null && !f.getMap().markers.isEmpty());
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.map_container).getVisibility());
        return f.getMap();
    }

    /** My orders, the order's row, its detail. */
    private OrderDetailFragment openOrder(String id) {
        // Each order row's text starts with the order id followed by " •". That prefix is how the
        // row is found and tapped.
        start();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_orders);
        idle();
        waitFor(() -> find(activity.findViewById(R.id.container), t -> t.startsWith(id + " •")) != null);
        tap(find(activity.findViewById(R.id.container), t -> t.startsWith(id + " •")));
        waitFor(() -> current() instanceof OrderDetailFragment
                && current().requireView().findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
        return (OrderDetailFragment) current();
    }

    /**
     * The track button must be visible on the order detail before it is clicked, and the click
     * must lead to TrackOrderFragment.
     */
    private TrackOrderFragment openTracking(String id) {
        OrderDetailFragment detail = openOrder(id);
        View track = detail.requireView().findViewById(R.id.btn_track);
        assertEquals(View.VISIBLE, track.getVisibility());
        track.performClick();
        idle();
        assertTrue(current() instanceof TrackOrderFragment);
        return (TrackOrderFragment) current();
    }

    /**
     * openOrder leaves the detail screen on top, and openTrailMapFromDetail opens the menu from
     * there.
     */
    private TrailMapFragment openTrailMap(String id) {
        openOrder(id);
        return openTrailMapFromDetail();
    }

    /** The detail's overflow menu, "Set my location". */
    private TrailMapFragment openTrailMapFromDetail() {
        // The overflow button is found by its content description. The first menu item must be the
        // trail entry, and its click listener is called directly through the popup shadow.
        waitFor(() -> current() instanceof OrderDetailFragment);
        View more = findDescribed(current().requireView(), str(R.string.co_menu_more));
        more.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(str(R.string.co_menu_trail), menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        idle();
        assertTrue(current() instanceof TrailMapFragment);
        return (TrailMapFragment) current();
    }

    /**
     * Both fine and coarse location permissions are granted on the application itself, before any
     * screen asks for them.
     */
    private static void grantLocation() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Returns false when no permission request has been made yet, or when the last request did not
     * include the given permission.
     */
    private boolean requested(String permission) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        return r != null && java.util.Arrays.asList(r.requestedPermissions).contains(permission);
    }

    /**
     * Returns the first marker that matches. When none matches, the error message reports how many
     * markers were there.
     */
    private static Marker marker(GoogleMap map, Predicate<Marker> p) {
        for (Marker m : map.markers) if (p.test(m)) return m;
        throw new AssertionError("no such marker among " + map.markers.size());
    }

    /** Ana, located at home, on the store map once the route to the store is drawn. */
    private StoreMapFragment storeMapWithRoute() {
        // The signed-in buyer is at home, with permission already granted, when the store map
        // opens. The method returns only after both polylines are drawn.
        signIn("ana@example.com", "+263771234567");
        grantLocation();
        lastKnown(HOME_LAT, HOME_LNG);
        StoreMapFragment f = openStoreMap();
        GoogleMap map = waitForMap(f);
        waitFor(() -> map.polylines.size() == 2);
        return f;
    }
}
