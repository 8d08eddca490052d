/*
 * Adapts platform location callbacks to one of two map fragments, chosen by callbackType: 0 sends
 * them to a StoreMapFragment and any other value to a TrailMapFragment. The owner is cast without
 * a check, so the caller must pair the type code with the matching fragment class, or a
 * ClassCastException follows when a fix arrives. Of the four callbacks, only onLocationChanged
 * acts on the fragment. The provider and status events go to separate store-map and trail-map
 * handlers.
 */
package com.seldevan.peakhour.ui.map

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.fragment.app.Fragment

class LocationUpdateListener(
    private val callbackType: Int,
    private val owner: Fragment
) : LocationListener {

    override fun onProviderEnabled(provider: String?) {
        when (callbackType) {
            0 -> onProviderEnabledForStoreMap(provider)
            else -> onProviderEnabledForTrailMap(provider)
        }
    }

    override fun onProviderDisabled(provider: String?) {
        when (callbackType) {
            0 -> onProviderDisabledForStoreMap(provider)
            else -> onProviderDisabledForTrailMap(provider)
        }
    }

    override fun onLocationChanged(location: Location) {
        when (callbackType) {
            0 -> {
                val fragment = owner as StoreMapFragment
                // A fix is ignored once the fragment is detached or once a map tap has set manual
                // in StoreMapCallbacks.onMapClick. This keeps a picked point from being
                // overwritten by GPS.
                if (fragment.isAdded && !fragment.manual) {
                    fragment.onUserLocation(location, true)
                }
            }

            else -> {
                val fragment = owner as TrailMapFragment
                if (fragment.isAdded) {
                    // The trail map takes a single fix. Updates stop before the coordinates are
                    // used, so later fixes cannot move the user position again.
                    fragment.stopUpdates()
                    fragment.useLocation(location.latitude, location.longitude)
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        when (callbackType) {
            0 -> onStatusChangedForStoreMap(provider, status, extras)
            else -> onStatusChangedForTrailMap(provider, status, extras)
        }
    }

    private fun onProviderEnabledForStoreMap(provider: String?) {}

    private fun onProviderDisabledForStoreMap(provider: String?) {}

    @Suppress("DEPRECATION")
    private fun onStatusChangedForStoreMap(provider: String?, status: Int, extras: Bundle?) {}

    private fun onProviderEnabledForTrailMap(provider: String?) {}

    private fun onProviderDisabledForTrailMap(provider: String?) {}

    @Suppress("DEPRECATION")
    private fun onStatusChangedForTrailMap(provider: String?, status: Int, extras: Bundle?) {}
}
