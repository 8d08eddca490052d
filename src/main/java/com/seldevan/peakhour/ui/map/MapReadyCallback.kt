/*
 * Finishes setting up a Google map once it is ready, for one of three fragments chosen by
 * callbackType: 0 for StoreMapFragment, 1 for TrackOrderFragment and any other value for
 * TrailMapFragment. Each branch returns early if its fragment is no longer added. Otherwise it
 * stores the map on the fragment, applies the same UI settings and 20 dp padding, adds store pins,
 * swaps the state view for the map container and positions the camera. Each branch then hands off
 * to its fragment. The store map wires tap listeners and restores a selection. Order tracking
 * starts a background TrailMapTask. The trail map restores a saved location or starts locating.
 */
package com.seldevan.peakhour.ui.map

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.seldevan.peakhour.R
import com.seldevan.peakhour.data.Async
import com.seldevan.peakhour.ui.home.HomeResultCallback
import com.seldevan.peakhour.ui.map.MapIcons.storePin
import java.util.Arrays

class MapReadyCallback(
    private val callbackType: Int,
    private val owner: Fragment
) : OnMapReadyCallback {

    override fun onMapReady(googleMap: GoogleMap) {
        when (callbackType) {
            0 -> {
                // The owner is cast unchecked, so type code 0 must come with a StoreMapFragment.
                val fragment = owner as StoreMapFragment
                val list = fragment.stores

                if (!fragment.isAdded) return

                fragment.map = googleMap
                googleMap.uiSettings.isZoomControlsEnabled = true
                googleMap.uiSettings.isMapToolbarEnabled = false
                googleMap.uiSettings.isCompassEnabled = true
                googleMap.uiSettings.isRotateGesturesEnabled = false
                // Density converts dp to pixels. On a density of 2.0, 20 dp becomes
                // Math.round(40f) = 40 px on each side.
                val dp = fragment.resources.displayMetrics.density
                googleMap.setPadding(Math.round(20 * dp), Math.round(20 * dp), Math.round(20 * dp),
                    Math.round(20 * dp))

                val bounds = LatLngBounds.builder()
                for (store in list) {
                    val pos = LatLng(store.lat, store.lng)
                    val marker = googleMap.addMarker(
                        MarkerOptions().position(pos).title(store.name)
                            .snippet(store.city)
                            .anchor(0.5f, 1f)
                            .icon(fragment.storeIcon(false))
                    )
                    // If addMarker returns null, that store gets no tag and no entry in markers,
                    // but its position still counts toward the bounds.
                    if (marker != null) {
                        // The tag is how StoreMapCallbacks.onMarkerClick maps a tapped marker back
                        // to its Supplier.
                        marker.setTag(store)
                        fragment.markers[store.id] = marker
                    }
                    bounds.include(pos)
                }
                // With an empty store list the builder holds no points and build() throws. The
                // catch then leaves the camera unmoved, with the map already shown.
                try {
                    // Reveal the map and fit the cluster.
                    fragment.requireView().findViewById<View>(R.id.map_container).visibility = View.VISIBLE
                    fragment.state.visibility = View.GONE
                    // Center on a single store at a fixed zoom instead of fitting bounds.
                    if (list.size == 1) googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(LatLng(list[0].lat, list[0].lng), 14f)
                    ) else googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 120))
                } catch (e: Exception) {
                    // Ignored.
                }
                // Marker taps and map taps each get their own StoreMapCallbacks instance. The only
                // state either holds is the fragment.
                googleMap.setOnMarkerClickListener(StoreMapCallbacks(fragment))
                // Map taps set the user location while in pick mode.
                googleMap.setOnMapClickListener(StoreMapCallbacks(fragment))

                // Re-focus a store that was selected before the map was (re)ready.
                fragment.selected?.let(fragment::selectStore)
                // If wantRoute is set, location updates start now that the map exists to draw on.
                if (fragment.wantRoute) fragment.startLocation()
            }

            1 -> {
                // Type code 1 must come with a TrackOrderFragment, because the cast is unchecked.
                val fragment = owner as TrackOrderFragment

                if (!fragment.isAdded) return

                fragment.map = googleMap
                fragment.map.uiSettings.isZoomControlsEnabled = true
                fragment.map.uiSettings.isMapToolbarEnabled = false
                fragment.map.uiSettings.isCompassEnabled = true
                fragment.map.uiSettings.isRotateGesturesEnabled = false
                val dp = fragment.resources.displayMetrics.density
                fragment.map.setPadding(Math.round(20 * dp), Math.round(20 * dp), Math.round(20 * dp),
                    Math.round(20 * dp))

                val ctx = fragment.requireContext()
                val storePos = LatLng(fragment.store.lat, fragment.store.lng)
                // The store gets a primary-coloured pin and the delivery address a danger-coloured
                // pin, both 32 in size.
                fragment.map.addMarker(MarkerOptions().position(storePos).title(fragment.store.name)
                    .anchor(0.5f, 1f)
                    .icon(storePin(ctx, ctx.getColor(R.color.primary), 32f)))
                fragment.map.addMarker(MarkerOptions().position(fragment.dest).title(fragment.getString(R.string.co_track_address))
                    .anchor(0.5f, 1f)
                    .icon(storePin(ctx, ctx.getColor(R.color.danger), 32f)))
                fragment.requireView().findViewById<View>(R.id.map_container).visibility = View.VISIBLE
                fragment.state.visibility = View.GONE
                // The camera is fitted to frame both the store and the destination.
                fragment.fit(Arrays.asList(storePos, fragment.dest))
                fragment.btnCall.isEnabled = true
                fragment.showCallOrRate()
                // TrailMapTask runs off the UI thread with the store position, and
                // HomeResultCallback receives its outcome with type code 1.
                Async.run<Any?>(TrailMapTask(fragment, ctx.applicationContext, storePos), HomeResultCallback(fragment, storePos, 1))
                fragment.render()
            }

            else -> {
                // Any type code other than 0 or 1 must come with a TrailMapFragment.
                val fragment = owner as TrailMapFragment

                if (!fragment.isAdded) return

                fragment.map = googleMap
                fragment.map.uiSettings.isZoomControlsEnabled = true
                fragment.map.uiSettings.isMapToolbarEnabled = false
                fragment.map.uiSettings.isCompassEnabled = true
                fragment.map.uiSettings.isRotateGesturesEnabled = false
                val dp = fragment.resources.displayMetrics.density
                fragment.map.setPadding(Math.round(20 * dp), Math.round(20 * dp), Math.round(20 * dp),
                    Math.round(20 * dp))

                val ctx = fragment.requireContext()
                val storePos = LatLng(fragment.store.lat, fragment.store.lng)
                fragment.map.addMarker(MarkerOptions().position(storePos).title(fragment.store.name)
                    .snippet(fragment.store.city)
                    .anchor(0.5f, 1f)
                    .icon(storePin(ctx, ctx.getColor(R.color.primary), 34f)))
                // With only one pin, the trail map centres on the store at zoom 14 instead of
                // fitting bounds.
                fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(storePos, 14f))
                fragment.requireView().findViewById<View>(R.id.map_container).visibility = View.VISIBLE
                fragment.state.visibility = View.GONE
                fragment.map.setOnMapClickListener(TrailMapCallbacks(fragment))
                fragment.tvStore.text = fragment.store.name
                fragment.tvSub.text = fragment.store.city
                fragment.btnUpdate.isEnabled = true
                // Saved coordinates are kept as the raw bit pattern of each Double in long
                // preferences, and Double.fromBits restores the exact values.
                if (fragment.prefs.hasSavedLocation()) {
                    fragment.setUser(
                        Double.fromBits(fragment.prefs.sp.getLong("loc_lat", 0L)),
                        Double.fromBits(fragment.prefs.sp.getLong("loc_lng", 0L))
                    )
                } else {
                    // Without a saved location a fresh fix is requested. LocationUpdateListener's
                    // trail branch then stops updates after the first fix arrives.
                    fragment.startLocate()
                }
            }
        }
    }
}
