/*
 * Handles three user-driven events for the store map and forwards each one to the wrapped
 * StoreMapFragment. A location-permission result restarts location whenever the fragment is still
 * attached, whichever permissions were granted. A marker tap selects the Supplier held in the
 * marker's tag. A map tap matters only in pick mode, where the tapped point replaces the live
 * location and starts an address lookup plus a route or nearest-store selection.
 */
package com.seldevan.peakhour.ui.map

import android.location.Location
import android.view.View
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.seldevan.peakhour.R
import com.seldevan.peakhour.data.Async
import com.seldevan.peakhour.data.model.Supplier

/**
 * Location-permission result, marker taps and map taps for the nearby-store map.
 */
class StoreMapCallbacks(private val fragment: StoreMapFragment) : ActivityResultCallback<Map<String, Boolean>>,
    GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
    override fun onActivityResult(perms: Map<String, Boolean>) {
        if (fragment.isAdded) {
            fragment.startLocation()
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // A marker without a Supplier tag returns false, so the map's default marker handling
        // runs.
        val store = marker.tag as? Supplier ?: return false
        fragment.selected = store
        fragment.selectStore(store)
        return true
    }

    override fun onMapClick(point: LatLng) {
        if (fragment.pickMode) {
            fragment.pickMode = false
            // Setting manual makes LocationUpdateListener ignore later fixes. The listener is also
            // removed here, and any SecurityException from removeUpdates is swallowed.
            fragment.manual = true
            val lm = fragment.lm
            if (lm != null) {
                val l = fragment.listener
                if (l != null) {
                    try {
                        lm.removeUpdates(l)
                    } catch (e: SecurityException) {
                    }
                }
            }
            val fake = Location("manual")
            fake.latitude = point.latitude
            fake.longitude = point.longitude
            fake.accuracy = 0f
            fake.time = System.currentTimeMillis()
            fragment.userLoc = fake
            // lastRouteFrom is cleared because the user position has just moved to the picked
            // point.
            fragment.lastRouteFrom = null
            fragment.updateUserMarker(fake)
            fragment.banner.setText(R.string.map_using_picked)
            fragment.banner.visibility = View.VISIBLE
            val lat = point.latitude
            val lng = point.longitude
            val ctx = fragment.requireContext().applicationContext
            // AddressLookup resolves the place name in the background. On failure it returns the
            // coordinate text, and PickedPlaceCallback receives the result.
            Async.run<String?>(AddressLookup(ctx, lat, lng), PickedPlaceCallback(fragment, lat, lng))
            if (fragment.selected != null) {
                fragment.drawRoute()
            } else {
                val nearest = fragment.nearest()
                fragment.selected = nearest
                if (nearest != null) {
                    fragment.selectStore(nearest)
                }
            }
            return
        }
    }
}
