/*
 * Draws the result of a background route request for StoreMapFragment. Each request carries the
 * token that was current when it was made. A result whose token no longer equals
 * fragment.routeToken is dropped, so only the newest request draws. On success it draws a white
 * casing under a primary-coloured route line, sets the ETA and distance text, shows the store and
 * fits the camera to the route. On error it draws a dashed straight line from start to store,
 * clears both texts and fits the two endpoints.
 */
package com.seldevan.peakhour.ui.map

import android.graphics.Color
import android.util.Log
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.seldevan.peakhour.R
import com.seldevan.peakhour.data.ResultCallback
import com.seldevan.peakhour.data.model.Supplier
import com.seldevan.peakhour.ui.common.Format.distance
import java.util.Arrays

class StoreRouteCallback(
    private val fragment: StoreMapFragment,
    private val token: Int,
    private val fromLat: Double,
    private val fromLng: Double,
    private val store: Supplier
) : ResultCallback<Any> {

    override fun onSuccess(result: Any) {
        // The result is cast unchecked, so the task behind it must yield a RouteClient.Route, as
        // RouteFetchCallable does.
        val route = result as RouteClient.Route
        if (fragment.isAdded && fragment.map != null) {
            if (token != fragment.routeToken) return
            val pts = route.points
            // Opaque white 22 px casing under the 13 px primary line, ordered by zIndex.
            fragment.routeCasing = fragment.map!!.addPolyline(
                PolylineOptions().addAll(pts).color(Color.WHITE).width(22f).zIndex(1f)
                    .startCap(RoundCap()).endCap(RoundCap()).jointType(JointType.ROUND))
            fragment.routeLine = fragment.map!!.addPolyline(
                PolylineOptions().addAll(pts).color(fragment.requireContext().getColor(R.color.primary)).width(13f).zIndex(2f)
                    .startCap(RoundCap()).endCap(RoundCap()).jointType(JointType.ROUND))
            // Seconds are rounded to whole minutes, with a floor of one. For example, 30 s rounds
            // to 1 min, and 3900 s gives 65 minutes, shown as "1 h 5 min".
            val mins = Math.max(1, Math.round(route.seconds / 60f))
            fragment.routeEta = if (mins < 60) "$mins min" else "${mins / 60} h ${mins % 60} min"
            // distance() is given kilometres, taken as meters / 1000.0.
            fragment.routeDist = fragment.getString(R.string.map_route_dist,
                distance(route.meters / 1000.0))
            fragment.showStore()
            fragment.fit(pts)
        }
    }

    override fun onError(message: String) {
        if (fragment.isAdded && fragment.map != null) {
            if (token != fragment.routeToken) return
            // The fallback line runs straight from the request's start point to the store and
            // carries no ETA or distance.
            Log.w("StoreMap", "Route request failed: $message")
            val from = LatLng(fromLat, fromLng)
            val target = LatLng(store.lat, store.lng)
            val points = Arrays.asList(from, target).toTypedArray()
            fragment.routeLine = fragment.map!!.addPolyline(
                PolylineOptions().add(*points).color(fragment.requireContext().getColor(R.color.primary))
                    .width(10f)
                    .pattern(Arrays.asList<PatternItem>(Dash(20f), Gap(10f)))
            )
            fragment.routeEta = ""
            fragment.routeDist = ""
            fragment.showStore()
            fragment.fit(Arrays.asList(*points))
        }
    }
}
