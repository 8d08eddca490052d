package com.seldevan.peakhour.ui.map

import android.content.Context
import com.seldevan.peakhour.data.model.Supplier
import java.util.concurrent.Callable

/** Fetches the route from the given point to one store. */
class RouteFetchCallable(
    private val context: Context,
    private val fromLat: Double,
    private val fromLng: Double,
    private val store: Supplier
) : Callable<RouteClient.Route> {

    /**
     * Routes to the store's own coordinates; any exception from RouteClient.fetch propagates out
     * of call().
     */
    override fun call(): RouteClient.Route =
        RouteClient.fetch(context, fromLat, fromLng, store.lat, store.lng)
}
