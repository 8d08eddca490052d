/*
 * Routes two events back into the map fragment that owns it: the answer to the location permission
 * request, and taps on the map, which count only while pick mode is on.
 */
package com.seldevan.peakhour.ui.map;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

/** Permission result and map taps for {@link TrailMapFragment}. */
public final class TrailMapCallbacks
        implements ActivityResultCallback<Map<String, Boolean>>, GoogleMap.OnMapClickListener {

    private final TrailMapFragment fragment;

    public TrailMapCallbacks(TrailMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> grant) {
        // The grant map is ignored; startLocate rechecks both permissions itself.
        if (fragment.isAdded()) fragment.startLocate();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (!fragment.pickMode) return;
        fragment.stopUpdates();
        fragment.useLocation(latLng.latitude, latLng.longitude);
    }
}
