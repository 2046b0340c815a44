/*
 * Runs the city map screen, tying a Mapbox map, a point-of-interest popup, text search and route
 * guidance to one shared MainViewModel. onCreate inflates the binding and builds a CityMap from
 * the bundled city.json once the map is ready. It passes this activity as listener for map, popup,
 * search and list events. The CityMapListener callback onStyleLoaded then asks for location
 * permission and restores the camera and the selected POI. Location fixes go into the map, the
 * active route and a one-time restore of a saved route. Selected POI, route, search flags and a
 * POI back stack live in the view model so they outlive the activity, while every lifecycle
 * callback is forwarded to the MapView.
 */
package com.bralabex.citymap.ui.main

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.geometry.LatLng
import com.bralabex.citymap.R
import com.bralabex.citymap.data.poi.CityPoi
import com.bralabex.citymap.data.poi.PoiProvider
import com.bralabex.citymap.databinding.ActivityMainBinding
import com.bralabex.citymap.dpToPixel
import com.bralabex.citymap.formattedDistance
import com.bralabex.citymap.formattedDuration
import com.bralabex.citymap.location.LocationProvider
import com.bralabex.citymap.location.Route
import com.bralabex.citymap.ui.base.BaseActivity
import com.bralabex.citymap.ui.components.MapPopupState
import com.bralabex.citymap.ui.components.MapPopupViewListener
import com.bralabex.citymap.ui.components.SearchListener
import java.lang.ref.WeakReference

class MainActivity : BaseActivity(), CityMapListener, SearchListener, PoiAdapterListener, MapPopupViewListener {

    private lateinit var permissionsManager: PermissionsManager
    private lateinit var binding: ActivityMainBinding
    override val viewModel by viewModels<MainViewModel>()
    /**
     * Stays null until the getMapAsync callback runs, so every call made through map?. before then
     * does nothing.
     */
    var map: CityMap? = null
    private lateinit var poiAdapter: PoiAdapter
    /**
     * Baseline margins read once in onCreate, so onMapPopupHeightChanged adds the popup height to
     * a fixed base instead of adding onto earlier results.
     */
    private var myLocationButtonBottomMargin: Int = 0
    private var osmAttributionBottomMargin: Int = 0

    private var locationProvider = LocationProvider()

    /**
     * Makes the saved-route restore in checkSavedRoute happen at most once per activity instance.
     */
    private var savedRouteChecked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Mapbox.getInstance(this, getString(R.string.mapbox_access_token))
        Mapbox.setConnected(true)

        // Binding
        binding = ActivityMainBinding.inflate(layoutInflater)
        binding.viewModel = viewModel
        binding.lifecycleOwner = this
        setContentView(binding.root)

        // The MapView must get onCreate with the saved state before getMapAsync is called on it.
        binding.mapView.onCreate(savedInstanceState)
        binding.mapView.getMapAsync { mapboxMap ->
            val content = assets.open("city.json").bufferedReader().use { it.readText() }
            map = CityMap(
                binding.mapView,
                mapboxMap,
                content,
                viewModel.followUser,
                this
            )
        }

        // Initialize view & other components
        setupObservers()
        setupAttribution()
        setupSearch()
        binding.mapPopup.listener = this

        val rootView = findViewById<View>(R.id.root_view)
        attachKeyboardListener(rootView)

        myLocationButtonBottomMargin = (binding.myLocation.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        osmAttributionBottomMargin = (binding.osmAttribution.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
    }

    private fun setupObservers() {
        // A null route clears the drawn route; a non-null one is drawn, ends the popup's progress
        // indicator and fills the details line.
        viewModel.route.observe(this, Observer { route ->
            if (route == null) {
                map?.deleteRoute()
            } else {
                showRoute(route)
                binding.mapPopup.hideRouteProgress()
                val distance = route.getDetails().distance.formattedDistance(this)
                val duration = route.getDetails().duration.formattedDuration(this)
                // Offline routes show the offline label in place of the duration.
                if (route.offline) {
                    binding.routeDetails.text = "$distance • ${getString(R.string.offline)}"
                } else {
                    binding.routeDetails.text = "$distance • $duration"
                }
            }
        })
    }

    private fun setupAttribution() {
        val attributionTextView: TextView = findViewById(R.id.osm_attribution)
        attributionTextView.movementMethod = LinkMovementMethod.getInstance()
        attributionTextView.text = Html.fromHtml(resources.getString(R.string.osm_attribution))
    }

    private fun setupSearch() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        poiAdapter = PoiAdapter(this)
        binding.recyclerView.adapter = poiAdapter
        binding.search.searchListener = this
        binding.search.update(viewModel.searchActive, viewModel.searchResultsVisible.value ?: false)
    }

    private fun setupSearchRecyclerViewPadding() {
        val rect = Rect()
        binding.rootView.getWindowVisibleDisplayFrame(rect)
        val screenHeight: Int = binding.rootView.height
        // rect.bottom is the position above soft keypad or device button.
        // if keypad is shown, the rect.bottom is smaller than that before.
        val keypadHeight = screenHeight - (rect.bottom - rect.top)
        // Padding is set only on a change, so repeated layout callbacks do not keep requesting
        // layout.
        if (keypadHeight != binding.recyclerView.paddingBottom) {
            binding.recyclerView.setPadding(0, 0, 0, keypadHeight)
        }
    }

    override fun onStart() {
        super.onStart()
        binding.mapView.onStart()

        // On the first start the map is still null; location then starts through onStyleLoaded
        // instead.
        map?.let {
            it.activate()
            startLocationUpdates()
            // Jumps to the user only when no POI is shown, so a restored selection keeps its view.
            if (viewModel.selectedPoi == null) {
                it.focusMyLocation()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
        setupSearchRecyclerViewPadding()
    }

    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        binding.mapView.onStop()
        map?.deactivate()
        // Updates run only between onStart and onStop, because onStart starts them again.
        locationProvider.stopLocationUpdates()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // State goes into the view model rather than the bundle and is read back in onStyleLoaded;
        // followUser defaults to true if the map never loaded.
        viewModel.cameraPosition = map?.cameraPosition
        viewModel.followUser = map?.followUser ?: true
        viewModel.searchActive = binding.search.active

        binding.mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        binding.mapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.mapView.onDestroy()
    }

    /**
     * Back first closes the results list, then walks the POI back stack while search is active,
     * then hides a selected POI, and only then leaves the screen.
     */
    override fun onBackPressed() {
        if (viewModel.searchResultsVisible.value == true) {
            binding.search.stopSearch()
        } else if (binding.search.active) {
            // While the keyboard is shown, this branch does nothing; once the back stack is used
            // up, search ends along with the POI.
            if (!keyboardShown && !displayPreviousPoi()) {
                hidePoi()
                binding.search.stopSearch()
            }
        } else if (viewModel.selectedPoi != null) {
            hidePoi()
        } else {
            super.onBackPressed()
        }
    }

    override fun onLayoutChanged() {
        setupSearchRecyclerViewPadding()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {

        // permissionsManager is assigned only when checkLocationPermissions has to ask for
        // permission, so this forwards results only after such a request.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun checkLocationPermissions() {
        if (PermissionsManager.areLocationPermissionsGranted(this)) {
            startLocationUpdates()
        } else {
            // A labelRes of 0 means the app label is a plain string, not a resource; the name is
            // used in the denial toast.
            val appName = if (applicationInfo?.labelRes == 0) {
                applicationInfo?.nonLocalizedLabel.toString()
            } else {
                getString(applicationInfo?.labelRes ?: 0)
            }
            permissionsManager = PermissionsManager(object : PermissionsListener {
                override fun onExplanationNeeded(permissionsToExplain: MutableList<String>) {
                }

                override fun onPermissionResult(granted: Boolean) {
                    if (granted) {
                        startLocationUpdates()
                        map?.focusMyLocation()
                    } else {
                        Toast.makeText(
                            this@MainActivity,
                            getString(
                                R.string.user_location_permission_not_granted,
                                appName
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
            permissionsManager.requestLocationPermissions(this)
        }
    }

    private fun startLocationUpdates() {
        if (PermissionsManager.areLocationPermissionsGranted(this)) {
            map?.let {
                it.enableLocationComponent()
                binding.myLocation.visibility = View.VISIBLE

                // The location callback holds the activity only weakly, so fixes arriving after it
                // is collected are ignored.
                val weakThis = WeakReference(this)
                locationProvider.startLocationUpdates { location ->
                    weakThis.get()?.let { act ->
                        act.map?.updateMyLocation(location)

                        // Check if we have arrived to destination
                        act.viewModel.route.value?.let { route ->
                            if (route.endLocation.distanceTo(location) <= 25) {
                                act.onRouteDestinationReached()
                            } else {
                                act.viewModel.updateRoute(location)
                            }
                        }

                        // Called on every fix, but it acts only once, after the first fix that
                        // lies inside the city.
                        act.checkSavedRoute()

                        Log.d("Location", "${location.latitude}, ${location.longitude}")
                    }
                }
            }
        }
    }

    fun centerClicked(view: View) {
        // A false result shows a toast that the location is beyond the map; a null map shows
        // nothing.
        if (map?.focusMyLocation() == false) {
            Toast.makeText(this, R.string.location_beyond_map, Toast.LENGTH_SHORT)
                .show()
        }
    }

    fun deleteRouteClicked(view: View) {
        viewModel.deleteRoute(this)
    }

    /**
     * Does the least map work needed: a new location shows the marker again, the same location
     * with a new name only renames it, and an identical POI with inCenter only recenters it if it
     * is off screen. The view model always ends up holding poi.
     */
    private fun showPoi(poi: CityPoi, inCenter: Boolean = false) {
        val selectedPoi = viewModel.selectedPoi
        when {
            selectedPoi?.location != poi.location -> {
                map?.showPoi(poi, inCenter)
            }
            selectedPoi?.name != poi.name -> {
                map?.updatePoi(poi.name)
            }
            inCenter -> {
                map?.centerPoiIfOutside(poi)
            }
        }
        viewModel.selectedPoi = poi
    }

    private fun displayPoiInPopup(poi: CityPoi) {
        // The popup shows at once; an address looked up later is shown only if this same instance
        // (===) is still selected, so late replies for earlier POIs are dropped.
        if (poi.address.isBlank()) {
            // Look up the missing address
            PoiProvider.findPoint(poi, map?.getPolygonForLatLng(LatLng(poi.location))) { res ->
                if (viewModel.selectedPoi === poi && res != null && res.address.isNotBlank()) {
                    binding.mapPopup.displayAddress(res.address, map?.getMyLocationInsideCity())
                }
            }
        }
        binding.mapPopup.displayPoi(poi, map?.getMyLocationInsideCity())
    }

    private fun hidePoi() {
        viewModel.selectedPoi = null
        map?.hidePoi()
        binding.mapPopup.hide()
    }

    /**
     * Returns false, and empties the stack, when there is no earlier entry or it is already the
     * one shown, so onBackPressed can then end search.
     */
    private fun displayPreviousPoi(): Boolean {
        val prevPoi = viewModel.getPoiFromBackStack()
        if (prevPoi != null && prevPoi != viewModel.selectedPoi) {
            showPoi(prevPoi)
            displayPoiInPopup(prevPoi)
            return true
        } else {
            viewModel.clearBackStack()
            return false
        }
    }

    private fun showRoute(route: Route) {
        val padding = 60
        // A local copy lets the smart cast work on the mutable property.
        val map = map
        if (map != null) {
            map.showRoute(
                route,
                padding, dpToPixel(122f, this).toInt() + padding, padding, binding.mapPopup.height + padding, dpToPixel(122f, this).toInt()
            )
        }
    }

    private fun checkSavedRoute() {
        val myLocation = map?.getMyLocationInsideCity()
        // Restores a route saved in preferences only when none is active and the user is inside
        // the city; the flag is set even if nothing was saved.
        if (!savedRouteChecked && viewModel.route.value == null && myLocation != null) {
            Route.fromPreferences(myLocation, this)?.let { route ->
                viewModel.buildRoute(route)
            }
            savedRouteChecked = true
        }
    }

    private fun onRouteDestinationReached() {
        // The route is deleted before the dialog, whose one button just closes it.
        viewModel.deleteRoute(this@MainActivity)
        AlertDialog.Builder(this@MainActivity)
            .setTitle(null)
            .setMessage(R.string.route_finished)
            .setPositiveButton(R.string.yes, null)
            .show()
    }

    // <editor-fold desc="CityMapListener">
    override fun onStyleLoaded() {
        // Permission is checked here and not in onCreate because startLocationUpdates needs a
        // non-null map to turn on the location component.
        checkLocationPermissions()
        viewModel.cameraPosition?.let {
            map?.setCameraPosition(it)
            // Cleared after use so the saved camera is applied only once.
            viewModel.cameraPosition = null
        }
        viewModel.selectedPoi?.let {
            map?.showPoi(it)

            binding.mapPopup.displayPoi(it, map?.getMyLocationInsideCity())
            // Posting defers the centering until the current callback has returned on this
            // thread's looper.
            Handler().post {
                map?.centerPoiIfOutside(it)
            }
        }
    }

    override fun onMapClicked(poi: CityPoi?, polygon: Polygon?) {
        // Clicking the selected POI again does nothing; a click with no POI only hides the popup.
        if (poi == viewModel.selectedPoi) {
            return
        }

        if (poi == null) {
            binding.mapPopup.hide()
            return
        }

        showPoi(poi)
        binding.mapPopup.displayLoading()

        // The popup shows loading until the lookup returns; only a reply for the still-selected
        // instance is used.
        PoiProvider.findPoint(poi, polygon) { res ->
            if (viewModel.selectedPoi === poi) {
                if (res != null) {
                    // The result keeps the clicked location, so showPoi sees the same location and
                    // only renames the marker.
                    res.location = poi.location
                    showPoi(res)
                    displayPoiInPopup(res)
                } else {
                    showPoi(poi)
                    displayPoiInPopup(poi)
                }
            }
        }
    }
    // </editor-fold>


    // <editor-fold desc="MapPopupViewListener">
    override fun onMapPopupClicked() {
        viewModel.selectedPoi?.let { poi ->
            map?.centerPoiIfOutside(poi)
        }
    }

    override fun onMapPopupHeightChanged(height: Int) {
        // Map padding and control margins follow the popup only up to its collapsed height.
        // Example: collapsed height 300 and a baseline margin of 16 put the button 316 px up, and
        // expanding beyond that leaves them there.
        if (height <= binding.mapPopup.collapsedHeight) {
            val myLocationParams = (binding.myLocation.layoutParams as ViewGroup.MarginLayoutParams)
            map?.bottomPadding = height
            myLocationParams.bottomMargin = myLocationButtonBottomMargin + height
            val osmParams = (binding.osmAttribution.layoutParams as ViewGroup.MarginLayoutParams)
            osmParams.bottomMargin = osmAttributionBottomMargin + height
        }
    }

    override fun onMapPopupStateChanged(state: MapPopupState) {
        if (state == MapPopupState.HIDDEN) {
            hidePoi()
        } else if (state == MapPopupState.COLLAPSED || state == MapPopupState.EXPANDED) {
            viewModel.selectedPoi?.let { poi ->
                map?.let { cityMap ->
                    val mapHeight = binding.mapView.height.toFloat()
                    // The camera fits the POI into the map height left above the popup, with a 40
                    // dp margin.
                    cityMap.adjustCameraForPoi(poi, mapHeight - binding.mapPopup.height, dpToPixel(40f, this))
                }
            }
        }
    }

    override fun onMapPopupRouteClicked(to: CityPoi) {
        map?.let { cityMap ->
            cityMap.getMyLocationInsideCity()?.let { from ->
                if (viewModel.route.value != null) {
                    AlertDialog.Builder(this)
                        .setTitle(null)
                        .setMessage(R.string.route_confirmation)
                        .setPositiveButton(R.string.yes) { dialog, which ->
                            binding.mapPopup.showRouteProgress()
                            viewModel.buildRoute(from, to, this)
                        }
                        .setNegativeButton(R.string.no, null)
                        .show()
                } else {
                    binding.mapPopup.showRouteProgress()
                    viewModel.buildRoute(from, to, this)
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="SearchListener">
    override fun onSearchStarted() {
        viewModel.searchResultsVisible.value = true
    }

    override fun onSearchQuery(query: String) {
        // The list is emptied while the search runs. A reply is used only if its query still
        // equals the search text, so slower replies to older queries are dropped.
        if (query.trim().isNotEmpty()) {
            viewModel.searchInProgress.value = true
            poiAdapter.update(listOf())
            PoiProvider.findPointsByText(
                query,
                map?.getMyLocationInsideCity()
            ) { poi ->
                if (query == binding.search.text) {
                    viewModel.searchInProgress.value = false
                    poiAdapter.update(poi, map?.getMyLocationInsideCity())
                }
            }
        } else {
            // A blank query clears the results without searching.
            poiAdapter.update(listOf())
            viewModel.searchInProgress.value = false
        }
    }

    override fun onSearchBack() {
        onBackPressed()
    }

    override fun onSearchConfirmed() {
        // Do nothing
    }

    override fun onSearchCancelled() {
        hidePoi()
        viewModel.searchResultsVisible.value = false
    }

    override fun onPoiSelected(poi: CityPoi) {
        // Set additional category if exists
        poi.additionalCategories = poiAdapter.points.asSequence()
            // Find entries with the same id but a different category
            .filter { it.id == poi.id && it.category != poi.category }
            // Add categories, if any
            .mapNotNull { it.category }
            .toList()

        // Clear the back stack
        viewModel.clearBackStack()

        binding.search.text = poi.displayName
        viewModel.searchResultsVisible.value = false
        binding.search.confirmSearch()
        binding.search.stopSearchOnClear = true
        showPoi(poi, true)
        displayPoiInPopup(poi)
        viewModel.addPoiToBackStack(poi)
    }
    // </editor-fold>
}
