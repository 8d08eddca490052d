package com.seldevan.peakhour.ui.map

import android.content.Context
import android.location.Geocoder
import java.util.Locale
import java.util.concurrent.Callable

/**
 * Convert a lat/lng to a short human-readable place name using the phone's
 * built-in geocoder. Runs off the UI thread via Async and falls back to the
 * raw coordinates if no address is found or the lookup fails.
 */
class AddressLookup(private val context: Context, private val lat: Double, private val lng: Double) : Callable<String> {
    override fun call(): String {
        // Locale.US keeps the decimal separator a dot in any device locale; 51.50735, -0.12776
        // gives "51.5074, -0.1278".
        val fallback = String.format(Locale.US, "%.4f, %.4f", lat, lng)
        try {
            if (!Geocoder.isPresent()) return fallback
            val results = Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)
            if (results.isNullOrEmpty()) return fallback
            val a = results[0]
            val street = coalesce(a.subLocality, a.thoroughfare, a.featureName)
            val area = coalesce(a.locality, a.subAdminArea, a.adminArea)
            return when {
                // Street and area are joined only when they differ, so a place whose sub-locality
                // equals its locality is not shown twice.
                street.isNotEmpty() && area.isNotEmpty() && street != area -> "$street, $area"
                street.isNotEmpty() -> street
                area.isNotEmpty() -> area
                else -> fallback
            }
        } catch (e: Exception) {
            // Any exception from the geocoder yields the coordinates instead of reaching the
            // caller.
            return fallback
        }
    }

    // First value that is not empty after trimming as java.lang.String.trim() does.
    private fun coalesce(vararg values: String?): String {
        for (v in values) {
            if (v != null) {
                val trimmed = v.trim { it <= ' ' }
                if (trimmed.isNotEmpty()) return trimmed
            }
        }
        return ""
    }
}
