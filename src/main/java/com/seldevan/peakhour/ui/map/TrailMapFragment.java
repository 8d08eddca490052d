/*
 * Shows the route between an order's store and the user's position, and finds that position.
 * onViewCreated wires the buttons and starts the order lookup. startLocate then tries a recent
 * fix, then live location updates, then pick mode; a fix it accepts or a map tap goes through
 * useLocation, which saves the position, places the marker via setUser and so triggers loadRoute.
 * Route fetches run in the background and carry the routeToken value they started with. The helper
 * objects built here receive the fragment itself and work through its public fields and methods;
 * no marker appears until map is set, and no route until store is set too.
 */
package com.seldevan.peakhour.ui.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.button.MaterialButton;
import com.seldevan.peakhour.data.remote.RemoteRepository;
import com.seldevan.peakhour.R;
import com.seldevan.peakhour.data.Async;
import com.seldevan.peakhour.data.JsonParsers;
import com.seldevan.peakhour.data.ResultCallback;
import com.seldevan.peakhour.data.UserPrefs;
import com.seldevan.peakhour.data.model.Supplier;
import com.seldevan.peakhour.ui.common.HidesBottomNav;

import java.util.Arrays;
import java.util.List;

/** Map of the route between the order's store and the user's location, which
 *  comes from GPS or from a tap on the map. */
public class TrailMapFragment extends Fragment implements HidesBottomNav {

    /**
     * setUser, fit, loadRoute and startLocate all return early while this is null, and
     * onDestroyView sets it back to null.
     */
    public GoogleMap map;
    /**
     * Created by the first setUser call and only moved afterwards; cleared with the map in
     * onDestroyView, so a new map gets a new marker.
     */
    public Marker userMarker;
    /**
     * The two polylines of the current route; loadRoute removes both before each new request, so
     * an old route never stays on screen beside a pending one.
     */
    public Polyline casing, line;
    public Supplier store;
    /**
     * Last position given to setUser; the my-location button needs it and shows a locating toast
     * while it is null.
     */
    public LatLng userPos;
    public UserPrefs prefs;
    public TextView banner, state, tvStore, tvSub, tvEta;
    public MaterialButton btnUpdate;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While true, map taps set the location through TrailMapCallbacks.
     */
    public boolean pickMode = false;          /* false => GPS locate mode */
    /**
     * Lets startLocate launch the permission dialog only once; after that, missing permission
     * sends it straight to pick mode, so a denial can't reopen the dialog in a loop.
     */
    public boolean permissionAsked = false;
    /** Bumped for each route request and on view-destroy, so results of older
     *  requests can be told apart from the current one. */
    public int routeToken = 0;
    /**
     * Both are set lazily by startLocate; the listener is kept across calls, so stopUpdates
     * unregisters the same object that was registered.
     */
    public LocationManager lm;
    public LocationListener listener;
    /** Asks for location permission; locating is retried once it's answered. */
    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    new TrailMapCallbacks(this));

    @Override public View onCreateView(@NonNull LayoutInflater i, ViewGroup c, Bundle b) {
        return i.inflate(R.layout.fragment_store_map, c, false);
    }

    @Override public void onViewCreated(@NonNull View v, Bundle b) {
        prefs = new UserPrefs(requireContext());
        ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.co_trail_title);
        v.findViewById(R.id.btn_back).setOnClickListener(x -> getParentFragmentManager().popBackStack());
        v.findViewById(R.id.map_container).setVisibility(View.INVISIBLE);

        /* Reuse the store-map layout; the banner shows the locate status. */
        banner = v.findViewById(R.id.tv_banner);
        banner.setVisibility(View.GONE);
        // Acts only in GPS mode, where the banner shows the locating status or a locate failure.
        // With permission it retries locating; if the system would show a rationale, the request
        // is launched again; otherwise the dialog may no longer appear, so the app's settings page
        // opens instead.
        banner.setOnClickListener(x -> {
            if (!pickMode) {
                if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocate();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permissionLauncher.launch(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION});
                } else {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", requireContext().getPackageName(), null)));
                }
            }
        });

        state = v.findViewById(R.id.tv_state);
        tvStore = v.findViewById(R.id.tv_store);
        tvSub = v.findViewById(R.id.tv_store_sub);
        tvEta = v.findViewById(R.id.tv_eta);
        tvStore.setText(R.string.loading);

        /* Toggle picking your spot on the map. */
        v.findViewById(R.id.btn_pick).setOnClickListener(x -> {
            // Turning pick mode off only hides the banner; it doesn't restart location updates.
            pickMode = !pickMode;
            if (pickMode) {
                banner.setText(R.string.map_pick_hint);
                banner.setVisibility(View.VISIBLE);
            } else {
                banner.setVisibility(View.GONE);
            }
        });

        /* Fit the store and your location in view. */
        v.findViewById(R.id.btn_my_location).setOnClickListener(x -> {
            if (map == null) return;
            if (userPos == null) {
                Toast.makeText(requireContext(), R.string.map_locating, Toast.LENGTH_SHORT).show();
                return;
            }
            fit(Arrays.asList(new LatLng(store.lat, store.lng), userPos));
        });

        /* Bottom button: re-locate / re-route from where you are now. */
        btnUpdate = v.findViewById(R.id.btn_directions);
        btnUpdate.setText(R.string.co_trail_update);
        btnUpdate.setIconResource(R.drawable.ic_my_location);
        btnUpdate.setIconTint(ColorStateList.valueOf(Color.WHITE));
        // Starts disabled; once enabled, a tap re-runs startLocate, which reuses a last fix under
        // ten minutes old before asking for a new one.
        btnUpdate.setEnabled(false);
        btnUpdate.setOnClickListener(x -> startLocate());

        loadStoreLabel();
    }

    /** Looks up this order among the orders. */
    private void loadStoreLabel() {
        // A missing order argument becomes an empty id rather than an exception.
        String oid = requireArguments().getString("order", "");
        RemoteRepository repo = JsonParsers.get(requireContext());
        repo.getOrders(new OrderMapCallback(this, oid, repo, 12));
    }

    public void setUser(double la, double ln) {
        // Ignored while there is no map, and userPos isn't stored either, so a position that
        // arrives first is dropped here.
        if (map == null) return;
        userPos = new LatLng(la, ln);
        // The marker is added once and then moved, so repeated fixes never stack markers.
        if (userMarker == null) {
            /* Custom "you are here" dot, centred and drawn above other markers. */
            userMarker = map.addMarker(new MarkerOptions()
                    .position(userPos).title(getString(R.string.map_you))
                    .anchor(0.5f, 0.5f).zIndex(3f)
                    .icon(MapIcons.userDot(requireContext())));
        } else {
            userMarker.setPosition(userPos);
        }
        // Every new position requests a fresh route.
        loadRoute();
    }

    private void loadRoute() {
        // Needs the map, a position and the store; if any one is missing, nothing is drawn or
        // cleared.
        if (map == null || userPos == null || store == null) return;
        if (casing != null) casing.remove();
        if (line != null) line.remove();
        casing = null;
        line = null;
        // The pre-incremented value belongs to this request alone, and the callback gets it to
        // compare with routeToken when the result comes back. For example, two quick positions
        // start requests 1 and 2, and when request 1 finishes routeToken is already 2.
        final int token = ++routeToken;      /* current request */
        LatLng dest = new LatLng(store.lat, store.lng);
        // Locals fix the endpoints of this request, so a later userPos change doesn't alter what
        // the callback is told.
        LatLng user = userPos;
        tvEta.setVisibility(View.GONE);
        tvSub.setText(R.string.co_trail_loading);
        // The application context outlives the fragment, so the background task keeps no reference
        // to its activity.
        Context app = requireContext().getApplicationContext();
        // Kind 0 takes a context, a start and an end in that order, so the route is fetched from
        // the store to the user.
        Async.run(new TrailMapTask(0, app, dest, user), new TrailRouteCallback(this, token, dest, user));
    }

    public void fit(List<LatLng> pts) {
        if (map == null) return;
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (LatLng p : pts) b.include(p);
        try {
            // Pads the bounds by 140 pixels on each side.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 140));
        } catch (Exception e) {
            // newLatLngBounds with padding fails when the map view has no size yet; the fallback
            // centres on the last point, which is the user in the my-location button's list, at
            // zoom 13.
            LatLng last = pts.get(pts.size() - 1);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(last, 13f));
        }
    }

    /* ---------------- GPS locate / map pick ---------------- */

    /** Locates the user: asks for permission once, then uses a recent fix or
     *  requests a fresh one; otherwise the user picks the spot on the map. */
    public void startLocate() {
        // Needs an attached fragment, since the permission checks use requireContext, and a map to
        // put the result on.
        if (!isAdded() || map == null) return;
        boolean fine = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            // First time without permission: ask, and TrailMapCallbacks calls startLocate again
            // when the answer comes, whatever it is.
            if (!permissionAsked) {
                permissionAsked = true;
                permissionLauncher.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION});
            } else {
                // Already asked and still refused: fall back to choosing the spot on the map.
                pickMode = true;
                banner.setText(R.string.co_trail_set_location);
                banner.setVisibility(View.VISIBLE);
            }
            return;
        }
        lm = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are searched for a last fix.
            List<String> provs = lm.getProviders(true);
            android.location.Location best = null;
            for (String p : provs) {
                android.location.Location l = lm.getLastKnownLocation(p);
                // Keeps the fix with the smallest accuracy radius, whatever its age.
                if (l != null && (best == null || l.getAccuracy() < best.getAccuracy())) best = l;
            }
            // Freshness is checked only after choosing by accuracy: with a 5 m fix from 20 minutes
            // ago and a 50 m fix from 1 minute ago, the 5 m one wins, is stale, and a new fix is
            // requested.
            boolean fresh = best != null
                    && (System.currentTimeMillis() - best.getTime()) < 10 * 60 * 1000;
            if (best != null && fresh) {
                useLocation(best.getLatitude(), best.getLongitude());
                return;
            }
            /* Stale or no last fix — request a fresh one. */
            if (listener == null) listener = new LocationUpdateListener(1, this);
            // Set once any provider accepts the request; GPS and network are both asked, so
            // updates can come from either.
            boolean asked = false;
            for (String p : new String[]{LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER}) {
                if (lm.isProviderEnabled(p)) {
                    // Zero minimum time and distance deliver every update, on the main looper.
                    // Before Android 12 GPS needs fine location; with coarse alone its refusal is
                    // skipped and the network provider is still asked.
                    try {
                        lm.requestLocationUpdates(p, 0, 0, listener, Looper.getMainLooper());
                        asked = true;
                    } catch (SecurityException skipped) {}
                }
            }
            if (!asked) {
                /* Location is off: use any known fix, else let the user tap the map. */
                if (best != null) {
                    // A stale fix is still used when no provider can deliver a new one.
                    useLocation(best.getLatitude(), best.getLongitude());
                    return;
                }
                pickMode = true;
                banner.setText(R.string.map_location_off);
                banner.setVisibility(View.VISIBLE);
                return;
            }
            banner.setText(R.string.map_locating);
            banner.setVisibility(View.VISIBLE);
            // Clears any earlier timeout before posting one, so repeated taps leave a single
            // MapTimer due 15 seconds after the last request.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new MapTimer(this, 25), 15000);
        } catch (SecurityException | IllegalArgumentException e) {
            /* Fall back to choosing your spot by tapping the map. */
            pickMode = true;
            // Permission revoked during the call, or a provider the manager rejects, lands here in
            // the same pick mode as a refusal.
            banner.setText(R.string.co_trail_set_location);
            banner.setVisibility(View.VISIBLE);
        }
    }

    public void stopUpdates() {
        // Does nothing until startLocate has created both; the listener object is kept, so a later
        // startLocate registers it again.
        if (lm != null && listener != null) {
            try { lm.removeUpdates(listener); } catch (SecurityException ignored) {}
        }
    }

    public void useLocation(double la, double ln) {
        // Accepting a position ends pick mode and cancels the locate timeout.
        pickMode = false;
        banner.setVisibility(View.GONE);
        handler.removeCallbacksAndMessages(null);
        // The label starts as coordinates at four decimals, with the US locale for a dot
        // separator: 48.85661, 2.35222 is saved as "48.8566, 2.3522" until the address lookup
        // replaces it.
        prefs.setSavedLocation(la, ln, String.format(java.util.Locale.US, "%.4f, %.4f", la, ln));
        setUser(la, ln);
        /* Save the label resolved in the background, then confirm with a toast. */
        Context app = requireContext().getApplicationContext();
        // On error the coordinate label saved above stays; on success the looked-up string
        // replaces it under the same coordinates.
        Async.run(
                new AddressLookup(app, la, ln),
                new ResultCallback() {
                    @Override public void onError(String error) {}

                    @Override public void onSuccess(Object result) {
                        String s = (String) result;
                        prefs.setSavedLocation(la, ln, s);
                        // Uses the application context, so the toast can show even if the
                        // fragment's view is gone by then.
                        Toast.makeText(app, app.getString(R.string.loc_saved, s),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override public void onDestroyView() {
        routeToken++;            /* invalidate in-flight route requests */
        // Drops the pending locate timeout, so it can't fire on a destroyed view.
        handler.removeCallbacksAndMessages(null);
        stopUpdates();
        // A new view gets a new listener from the next startLocate.
        listener = null;
        // These map objects belong to the destroyed map view; clearing map also makes setUser,
        // loadRoute and fit return early until a new map is set.
        map = null; userMarker = null; casing = null; line = null;
        super.onDestroyView();
    }
}
