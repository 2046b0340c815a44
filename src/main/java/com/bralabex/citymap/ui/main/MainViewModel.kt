/*
 * Keeps map-screen state in a view model: the camera, search flags, whether to follow the user, a
 * stack of selected places and the current route. Routes are built and corrected asynchronously.
 * activeRoute records which route is current, so that a callback from a replaced or deleted route
 * never reaches the route LiveData.
 */
package com.bralabex.citymap.ui.main

import android.content.Context
import android.location.Location
import androidx.lifecycle.MutableLiveData
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.bralabex.citymap.data.poi.CityPoi
import com.bralabex.citymap.location.Route
import com.bralabex.citymap.ui.base.BaseViewModel

class MainViewModel : BaseViewModel() {

    var cameraPosition: CameraPosition? = null
    var searchActive = false
    val searchResultsVisible = MutableLiveData(false)
    var searchInProgress = MutableLiveData(false)
    var followUser = true
    var selectedPoi: CityPoi? = null
    var route = MutableLiveData<Route>(null)

    private val poiBackStack = mutableListOf<CityPoi>()
    // The route being built or shown; a late result of any other route is dropped.
    private var activeRoute: Route? = null

    /**
     * Re-adding a place at the same location as the top entry replaces that entry instead of
     * stacking a duplicate. For example, pushing A then A gives [A], while pushing A, B, A gives
     * [A, B, A].
     */
    fun addPoiToBackStack(poi: CityPoi) {
        if (poiBackStack.lastOrNull()?.location == poi.location) {
            poiBackStack.removeLastOrNull()
        }
        poiBackStack.add(poi)
    }

    fun getPoiFromBackStack(): CityPoi? {
        return poiBackStack.lastOrNull()
    }

    fun clearBackStack() {
        poiBackStack.clear()
    }

    /**
     * route is cleared first so observers show no route while the new one builds. The route is
     * saved to preferences before building starts.
     */
    fun buildRoute(myLocation: Location, to: CityPoi, context: Context) {
        route.value = null

        val newRoute = Route(myLocation, to.location, to.name)
        newRoute.saveToPreferences(context)

        buildRoute(newRoute)
    }

    /**
     * postValue lets the build callback run on any thread. The identity check drops the result if
     * another route became active, or deletion cleared it, in the meantime.
     */
    fun buildRoute(route: Route) {
        activeRoute = route
        route.build {
            if (activeRoute === route) this.route.postValue(route)
        }
    }

    /**
     * This does nothing until a route has been delivered. A correction finishing after the route
     * was replaced is dropped by the same identity check.
     */
    fun updateRoute(myLocation: Location) {
        route.value?.let { current ->
            current.correct(myLocation) {
                if (activeRoute === current) route.postValue(current)
            }
        }
    }

    fun deleteRoute(context: Context) {
        // The saved copy is removed even while the route is still building and route.value is null.
        activeRoute?.removeFromPreferences(context)
        activeRoute = null
        route.value = null
    }
}
