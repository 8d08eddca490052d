package com.seldevan.peakhour.ui.map

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.material.button.MaterialButton
import com.seldevan.peakhour.R
import com.seldevan.peakhour.data.Async
import com.seldevan.peakhour.data.JsonParsers
import com.seldevan.peakhour.data.UserPrefs
import com.seldevan.peakhour.data.model.Supplier
import com.seldevan.peakhour.ui.common.HidesBottomNav
import com.seldevan.peakhour.ui.common.Format

/**
 * Map of supplier stores. Mode 0 shows the stores of the user's city, mode 1
 * previews one store, mode 2 opens one store with the route to it.
 */
class StoreMapFragment : Fragment(), HidesBottomNav {

    companion object {
        /** Mode 2: one store with the route to it. */
        const val MODE_DIRECTIONS = 2
    }

    var map: GoogleMap? = null
    @JvmField
    val stores = mutableListOf<Supplier>()
    val markers = HashMap<String, Marker>()
    @JvmField
    var selected: Supplier? = null
    var userMarker: Marker? = null

    lateinit var banner: TextView
    lateinit var state: TextView
    var panel: View? = null
    lateinit var tvStore: TextView
    lateinit var tvSub: TextView
    lateinit var tvEta: TextView
    lateinit var btnDirections: MaterialButton
    lateinit var btnPick: MaterialButton
    lateinit var prefs: UserPrefs

    // 0 locate-near-me, 1 preview one store, 2 jump straight to directions.
    var mode = 0
    // Whether tapping/directions should draw a route (vs just center the pin).
    var wantRoute = true
    var userLoc: Location? = null
    @JvmField
    var manual = false       // user opted to use a picked location
    @JvmField
    var pickMode = false
    var lm: LocationManager? = null
    var listener: LocationListener? = null
    var autoSaved = false    // uploaded this visit's location yet?
    @JvmField
    var updatePending = false // save again on the next live fix
    var permissionAsked = false
    var lastRouteFrom: Location? = null // throttles refreshes after live moves
    var routeToken = 0        // drops stale route replies (user moves fast)
    var routeLine: Polyline? = null
    var routeCasing: Polyline? = null
    var routeEta = ""
    var routeDist = ""

    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[android.Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) startLocation()
        else {
            banner.setText(R.string.map_allow_location)
            banner.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_store_map, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prefs = UserPrefs(requireContext())
        mode = requireArguments().getInt("mode", 0)
        // Preview mode starts without a route. The directions button can later switch wantRoute
        // on.
        wantRoute = mode != 1

        view.findViewById<TextView>(R.id.tv_title).setText(
            when (mode) {
                1 -> R.string.map_title_locate
                MODE_DIRECTIONS -> R.string.map_title_directions
                else -> R.string.map_title
            }
        )
        view.findViewById<View>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        banner = view.findViewById(R.id.tv_banner)
        state = view.findViewById(R.id.tv_state)
        tvStore = view.findViewById(R.id.tv_store)
        tvSub = view.findViewById(R.id.tv_store_sub)
        tvEta = view.findViewById(R.id.tv_eta)
        view.findViewById<View>(R.id.btn_my_location).setOnClickListener {
            val m = map ?: return@setOnClickListener
            val here = userLoc
            if (here != null) {
                m.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(here.latitude, here.longitude), 15f)
                )
            } else {
                Toast.makeText(requireContext(), R.string.map_locating, Toast.LENGTH_SHORT).show()
                if (!manual) startLocation()
            }
        }
        btnDirections = view.findViewById(R.id.btn_directions)
        btnPick = view.findViewById(R.id.btn_pick)
        panel = view.findViewById(R.id.panel)

        banner.visibility = View.GONE
        // Hidden until the map is ready.
        view.findViewById<View>(R.id.map_container).visibility = View.INVISIBLE

        banner.setOnClickListener {
            if (manual) {
                // Drop the picked spot and go back to the live position.
                manual = false
                banner.visibility = View.GONE
                startLocation()
            } else if (!pickMode) {
                val has =
                    ContextCompat.checkSelfPermission(requireContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                            android.content.pm.PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(requireContext(),
                                android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            android.content.pm.PackageManager.PERMISSION_GRANTED
                if (!has) {
                    // With a rationale the prompt can still be shown. Otherwise the app details
                    // settings page is opened.
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        permissionLauncher.launch(arrayOf(
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    } else {
                        // Permanently denied — only Settings can re-enable it.
                        startActivity(android.content.Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.fromParts("package", requireContext().packageName, null)))
                    }
                } else startLocation()
            }
        }

        // Toggles choosing a position by tapping the map.
        btnPick.setOnClickListener {
            pickMode = !pickMode
            if (pickMode) {
                banner.setText(R.string.map_pick_hint)
                banner.visibility = View.VISIBLE
            } else {
                // Leaving pick mode without picking restores the "using picked" banner only if a
                // spot was picked earlier.
                banner.visibility = if (manual) View.VISIBLE else View.GONE
                if (manual) banner.setText(R.string.map_using_picked)
            }
        }

        // In preview mode (mode 1) there's no route to build, so the input-mode
        // button and the directions button mean the same thing — show one.
        btnPick.visibility = if (wantRoute) View.VISIBLE else View.GONE
        btnDirections.setText(
            if (wantRoute) R.string.map_directions else R.string.map_get_directions
        )

        btnDirections.setOnClickListener {
            if (wantRoute) {
                // Hand the trip to Google Maps navigation.
                val s = selected ?: return@setOnClickListener
                try {
                    val nav = android.content.Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=${s.lat},${s.lng}&mode=d"))
                    // Restricts the intent to the Maps app. If that app is absent, startActivity
                    // throws and the generic geo intent is tried.
                    nav.setPackage("com.google.android.apps.maps")
                    startActivity(nav)
                } catch (e: Exception) {
                    // No Maps app — open any geo app to that store as a fallback.
                    try {
                        // The store name is URI-encoded for the label in parentheses.
                        startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:${s.lat},${s.lng}?q=${s.lat},${s.lng}(${Uri.encode(s.name)})")))
                    } catch (e2: Exception) {
                        Toast.makeText(requireContext(), R.string.map_no_app, Toast.LENGTH_SHORT).show()
                    }
                }
                return@setOnClickListener
            }
            // Preview mode (no route yet): turn the button into directions —
            // draw the route from the user to the preview store, in-app.
            wantRoute = true
            btnPick.visibility = View.VISIBLE
            btnDirections.setText(R.string.map_directions)
            startLocation()
            drawRoute()
        }

        val routeId = requireArguments().getString("id", "")
        if (mode == 0) {
            // "Suppliers near you": every branch in the user's city.
            val city = prefs.city
            val repo = JsonParsers.get(requireContext())
            Async.run({ repo.getStoresInCity(city) },
                { list ->
                    stores.clear()
                    stores.addAll(list)
                    // The reply can land after the view is gone, so binding the map is skipped
                    // then. The store list is still filled.
                    if (this@StoreMapFragment.view != null) ready(routeId)
                })
        } else {
            // Preview / directions: one store by its id.
            val repo = JsonParsers.get(requireContext())
            Async.run({ repo.getMapStore(routeId) },
                { s ->
                    if (s != null) stores.add(s)
                    // A missing store still binds the map, with nothing selected.
                    if (this@StoreMapFragment.view != null) ready(s?.id)
                })
        }
    }

    private fun ready(selectedId: String?) {
        bindMap()
        if (selectedId != null) {
            // This usually runs before getMapAsync delivers a map. The markers loop is then empty
            // and drawRoute returns early, but selected is kept and re-applied once the map
            // exists.
            stores.find { it.id == selectedId }?.let { selectStore(it) }
        }
    }

    private fun bindMap() {
        val f = childFragmentManager
            .findFragmentById(R.id.map_fragment) as SupportMapFragment
        f.getMapAsync { g ->
            map = g
            g.mapType = GoogleMap.MAP_TYPE_NORMAL
            g.uiSettings.isMapToolbarEnabled = false
            view?.findViewById<View>(R.id.map_container)?.visibility = View.VISIBLE
            g.setOnMarkerClickListener { marker ->
                val id = marker.tag as? String ?: return@setOnMarkerClickListener false
                stores.find { it.id == id }?.let { selectStore(it) }
                true
            }
            g.setOnMapClickListener { latlng ->
                if (!pickMode) return@setOnMapClickListener
                // Picking takes a single tap. manual is set before onUserLocation so startLocation
                // will not overwrite the spot with GPS.
                pickMode = false
                manual = true
                // The picked spot is uploaded even when this visit's first fix already was.
                updatePending = true
                onUserLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    // Passed as live so the picked spot can trigger the upload and the route
                    // redraw like a real fix.
                    latitude = latlng.latitude; longitude = latlng.longitude
                }, true)
                banner.setText(R.string.map_using_picked)
                banner.visibility = View.VISIBLE
            }
            // Pins must exist before the selection is re-applied, or the selected icon and zIndex
            // would have no marker to land on.
            renderStores()
            // Re-apply the selection now that the pins exist.
            selected?.let { selectStore(it) }
            startLocation()
        }
    }

    // Frames all points; falls back to zooming on the last one when the bounds can't be applied.
    fun fit(points: List<LatLng>) {
        val builder = LatLngBounds.Builder()
        for (p in points) builder.include(p)
        try {
            // The 140 px padding keeps the ends of the route off the screen edges. newLatLngBounds
            // throws if the map has not been laid out yet, hence the fallback.
            map!!.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 140))
        } catch (e: Exception) {
            map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(points[points.size - 1], 13f))
        }
    }

    /**
     * Resolves the route from the user to the selected store in the background
     * and draws it. Without a location (or when no route is wanted) it just
     * centers on the store.
     */
    fun drawRoute() {
        val g = map ?: return
        val s = selected ?: return
        // Replace any previous route.
        routeLine?.remove(); routeCasing?.remove()
        routeLine = null; routeCasing = null
        // With wantRoute false, from is null even if a location is known, so preview mode only
        // centers the store at zoom 16. A wanted route with no location yet centers at 14 until
        // the first fix.
        val from = if (wantRoute) userLoc else null
        if (from != null) {
            // Token guards the async reply so a slow earlier route can't draw
            // its stale polyline over a newer position/store.
            val token = ++routeToken
            lastRouteFrom = from
            val fromLat = from.latitude; val fromLng = from.longitude
            tvSub.setText(R.string.map_route_loading)
            val ctx = requireContext().applicationContext
            Async.run({ Routes.compute(ctx, fromLat, fromLng, s) }) { r ->
                val m = map
                // onDestroyView and every newer drawRoute bump routeToken. A reply carrying an
                // older token is dropped, as is one arriving after the map was cleared.
                if (m == null || token != routeToken) return@run
                if (r != null) {
                    routeCasing = m.addPolyline(Routes.casingOptions(r))
                    routeLine = m.addPolyline(Routes.lineOptions(r))
                    fit(r.points)
                    routeEta = r.durationText; routeDist = r.distanceText
                    selected?.let { showStore() }
                } else {
                    // Keep the user in view — never swap to a store-only camera.
                    routeEta = ""; routeDist = ""
                    // Without a route, the camera still frames both the user and the store.
                    fit(listOf(LatLng(fromLat, fromLng), LatLng(s.lat, s.lng)))
                    selected?.let { showStore() }
                    tvSub.setText(R.string.map_no_route)
                }
            }
        } else {
            g.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(s.lat, s.lng), if (wantRoute) 14f else 16f
                )
            )
        }
    }

    private fun renderStores() {
        val g = map ?: return
        for (s in stores) {
            val m = g.addMarker(
                MarkerOptions()
                    .position(LatLng(s.lat, s.lng))
                    .title(s.name)
                    .icon(storeIcon(false))
            ) ?: continue
            m.tag = s.id
            markers[s.id] = m
        }
    }

    fun selectStore(s: Supplier) {
        selected = s
        markers.forEach { (id, m) ->
            val isSel = id == s.id
            m.setIcon(storeIcon(isSel))
            // Lifts the selected pin above the others. The user dot sits higher still at zIndex 3.
            m.zIndex = if (isSel) 2f else 0f
        }
        // Cleared so the card never shows the previous store's ETA or distance before the new
        // route arrives.
        routeEta = ""
        routeDist = ""
        showStore()
        drawRoute()
    }

    /**
     * Requires userLoc to be non-null. Returns null when stores is empty. On equal distances the
     * earlier store wins because the test is strict.
     */
    fun nearest(): Supplier? {
        val u = userLoc!!
        var best: Supplier? = null
        var bestD = Float.MAX_VALUE
        for (s in stores) {
            val r = FloatArray(1)
            Location.distanceBetween(u.latitude, u.longitude, s.lat, s.lng, r)
            if (r[0] < bestD) { bestD = r[0]; best = s }
        }
        return best
    }

    // Bottom card: store name + route ETA/distance (or the distance from the
    // user's position when no route has been drawn yet).
    fun showStore() {
        val s = selected ?: return
        tvStore.text = s.name
        var sub = s.city
        // ETA only once a route is drawn.
        tvEta.visibility = if (routeEta.isEmpty()) View.GONE else View.VISIBLE
        tvEta.text = routeEta
        // routeDist is only shown alongside a known ETA.
        if (routeEta.isNotEmpty()) sub = "$routeDist • ${selected!!.city}"
        else userLoc?.let {
            val r = FloatArray(1)
            Location.distanceBetween(
                it.latitude, it.longitude, selected!!.lat, selected!!.lng, r)
            // distanceBetween gives metres, so r[0] / 1000.0 is kilometres; for example 2500 m
            // becomes 2.5.
            sub = getString(R.string.map_away, Format.distance(r[0] / 1000.0)) +
                    " • ${selected!!.city}"
        }
        tvSub.text = sub
        btnDirections.isEnabled = true
    }

    fun startLocation() {
        if (manual) return // honor the picked spot; don't override it with GPS
        if (ContextCompat.checkSelfPermission(requireContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(requireContext(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // The system prompt is launched at most once per fragment instance. After that only
            // the banner explains the next step.
            if (!permissionAsked) {
                permissionAsked = true
                permissionLauncher.launch(arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION))
            } else {
                // Asked already and refused: without a rationale only Settings can help.
                banner.setText(
                    if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION))
                        R.string.map_allow_location else R.string.map_open_settings
                )
                banner.visibility = View.VISIBLE
            }
            return
        }
        // Get a position fast instead of waiting on one GPS chip: take the most
        // accurate CACHED fix from any provider right now, then refine live.
        // One shared lm/listener so the watcher is stopped on destroy.
        val mgr = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm = mgr
        try {
            var best: Location? = null
            for (p in mgr.getProviders(true)) {
                val l = mgr.getLastKnownLocation(p) ?: continue
                // A smaller accuracy value is a tighter radius, so the lowest value across enabled
                // providers wins.
                if (best == null || l.accuracy < best!!.accuracy) best = l
            }
            best?.let { onUserLocation(it, false) }

            // One listener is reused across calls, so the single removeUpdates in onDestroyView
            // stops every registration made here.
            val l = listener ?: LocationUpdateListener(0, this).also { listener = it }
            var updating = false
            for (provider in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (mgr.isProviderEnabled(provider)) {
                    // Updates arrive at most every 2000 ms and only after a 5 m move, delivered on
                    // the main thread so the UI can be touched directly.
                    // Before Android 12 GPS needs fine location; with coarse alone its refusal is
                    // skipped and the network provider is still asked.
                    try {
                        mgr.requestLocationUpdates(provider, 2000L, 5f, l, Looper.getMainLooper())
                        updating = true
                    } catch (e: SecurityException) {
                    }
                }
            }
            // A cached fix already placed the user. Otherwise the banner shows "locating" if any
            // provider is listening, or "location off" if none is enabled.
            if (best != null) {
                banner.visibility = View.GONE
            } else {
                banner.setText(
                    if (updating) R.string.map_locating else R.string.map_location_off
                )
                banner.visibility = View.VISIBLE
            }
        } catch (e: SecurityException) {
            banner.setText(R.string.map_allow_location)
            banner.visibility = View.VISIBLE
        } catch (e: IllegalArgumentException) {
            banner.setText(R.string.map_allow_location)
            banner.visibility = View.VISIBLE
        }
    }

    fun onUserLocation(loc: Location, live: Boolean) {
        val firstFix = userLoc == null
        userLoc = loc
        // Keeps the pick hint visible while the user is still choosing a spot.
        if (!pickMode) banner.visibility = View.GONE
        updateUserMarker(loc)
        // Upload the position once per visit, from a live fix or a cached one
        // under ten minutes old; a pending update waits for a live fix.
        val fresh = System.currentTimeMillis() - loc.time < 10 * 60_000
        // Uploads at most once per visit unless another save is pending. A cached fix older than
        // ten minutes with live false is skipped and autoSaved stays false, so the next live fix
        // uploads instead. A tapped spot always counts as live.
        if ((!autoSaved && (live || fresh)) || (updatePending && live)) {
            autoSaved = true
            updatePending = false
            val lat = loc.latitude; val lng = loc.longitude
            val ctx = requireContext().applicationContext
            // Uses only the application context and fresh prefs, so the background work holds no
            // fragment reference. A count above zero marks the user as listed.
            Async.run({ val p = UserPrefs(ctx)
                JsonParsers.get(ctx)
                    .updateSupplierLocation(p.countryCode, p.regionCode, p.city, lat, lng) }) { n ->
                if (this@StoreMapFragment.view != null && (n ?: 0) > 0) state.setText(R.string.map_listed_as)
            }
        }
        if (!wantRoute) return
        // With nothing selected, the nearest store is auto-selected, and selectStore draws its
        // route. An empty store list returns here without selecting.
        if (selected == null) { selectStore(nearest() ?: return); return }
        // The first fix draws the route to the selected store; after that only
        // redraw on a move of more than 200 m.
        if (firstFix || lastRouteFrom?.let { loc.distanceTo(it) > 200f } != false) {
            drawRoute()
        }
    }

    /** Adds the user's dot on the first fix, then just moves it. */
    fun updateUserMarker(loc: Location) {
        val g = map ?: return
        val p = LatLng(loc.latitude, loc.longitude)
        val m = userMarker
        if (m == null) {
            userMarker = g.addMarker(
                MarkerOptions()
                    .position(p).anchor(0.5f, 0.5f).zIndex(3f)
                    .title(getString(R.string.map_you))
                    .icon(MapIcons.userDot(requireContext())))
        } else {
            m.position = p
        }
    }

    // Non-selected pins stay small; only the selected store grows and goes accent.
    fun storeIcon(selected: Boolean): BitmapDescriptor =
        MapIcons.storePin(
            requireContext(),
            requireContext().getColor(if (selected) R.color.accent else R.color.primary),
            if (selected) 38f else 30f
        )

    override fun onDestroyView() {
        routeToken++ // any in-flight route reply must not touch the destroyed map
        listener?.let { l ->
            try {
                // A SecurityException here is ignored, since teardown must still finish.
                lm?.removeUpdates(l)
            } catch (e: SecurityException) {
            }
        }
        listener = null
        // The map and its markers belong to this view, so they are dropped with it. The store list
        // itself is kept.
        panel = null; map = null
        markers.clear(); userMarker = null
        routeLine = null; routeCasing = null
        super.onDestroyView()
    }
}
