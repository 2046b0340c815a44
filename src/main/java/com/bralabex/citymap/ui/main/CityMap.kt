/*
 * Wraps a Mapbox map for a single city. The init block reads the city bounds and minimum zoom from
 * a JSON config, then loads the tiles provider's style. Once the style has loaded, camera limits,
 * a building-highlight fill layer, the line and symbol managers and the click and move listeners
 * are set up. Callers can then show a selected POI marker, draw a route line with a destination
 * marker, and push location fixes; each fix animates the route's first point toward the new
 * position. Methods that use lineManager, symbolManager or map.style assume the style has loaded,
 * because those lateinit fields are only assigned in finishSetup.
 */
package com.bralabex.citymap.ui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.PointF
import android.location.Location
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationUpdate
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Line
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.bralabex.citymap.CityMapProject
import com.bralabex.citymap.R
import com.bralabex.citymap.data.poi.CityPoi
import com.bralabex.citymap.data.tiles.TilesProvider
import com.bralabex.citymap.dpToPixel
import com.bralabex.citymap.location.Route
import com.bralabex.citymap.utils.LatLngInterpolator
import org.json.JSONObject

/**
 * followUser is mutable: a pan gesture, showPoi and showRoute clear it, and focusMyLocation sets
 * it again.
 */
class CityMap (
    mapView: MapView,
    val map: MapboxMap,
    configJson: String,
    var followUser: Boolean,
    val listener: CityMapListener) {

    /**
     * Image ids registered with the style in finishSetup and referenced by the symbols created in
     * showPoi and showRoute.
     */
    private val poiMarkerImage = "poiMarker"
    private val destinationMarkerImage = "destinationMarker"

    /**
     * Set by setupFromJson before anything else in init, then used as the camera target limit and
     * for every inside-city location check.
     */
    private lateinit var bounds: LatLngBounds
    /**
     * The config overwrites minZoom; defaultZoom applies on the first focus on the user and when
     * showPoi centers a POI.
     */
    private var minZoom = 14.0
    private var defaultZoom = 15.0

    /**
     * Becomes true the first time focusMyLocation moves the camera to the user. After that the
     * default zoom is not reapplied, and a still-pending setupCamera task no longer resets the
     * camera to the bounds center.
     */
    private var isCameraPositionReady = false

    private var tilesProvider: TilesProvider

    private var selectedPoiSymbol: Symbol? = null

    private lateinit var lineManager: LineManager
    private lateinit var symbolManager: SymbolManager

    private var routeLine: Line? = null
    private var destinationSymbol: Symbol? = null
    private var destinationName: String? = null

    /**
     * Holds elapsedRealtime of the last fix; 0 means there is no previous fix, so the next update
     * draws the route without animating.
     */
    private var locationUpdateTimestamp = 0L

    /**
     * animatedLocation is the route start point mid-animation; showRoute reuses it so a redrawn
     * route does not jump back to the last raw fix.
     */
    private var routeAnimator: Animator? = null
    private var animatedLocation: LatLng? = null

    /**
     * Set to 68 dp in pixels by finishSetup, and restored as the compass top margin by
     * deleteRoute.
     */
    var compassTop :Int = 0

    /**
     * The getter always returns 0; the setter only moves the attribution and logo bottom margins,
     * keeping their current left margins.
     */
    var bottomPadding: Int
        get() { return 0 }
        set(value) {
            with(map.uiSettings) {
                setAttributionMargins(attributionMarginLeft, 0, 0, value)
                setLogoMargins(logoMarginLeft, 0, 0, value)
            }
        }

    init {
        // Must run before the style callback, because setupCamera reads bounds and minZoom.
        setupFromJson(configJson)

        val context = CityMapProject.instance.applicationContext
        tilesProvider = TilesProvider(context)
        tilesProvider.activate()

        map.setStyle(
            Style.Builder().fromUri(tilesProvider.styleUrl),
            object: Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    // The listener is notified last, so its handlers can already use the managers
                    // and highlight layer created in finishSetup.
                    setupCamera()
                    finishSetup(mapView)
                    listener.onStyleLoaded()
                }
            })
    }

    val cameraPosition: CameraPosition
        get () {
            return map.cameraPosition
        }

    fun setCameraPosition(value: CameraPosition) {
        // Handler() binds to the calling thread's looper, so the move runs on a later pass of that
        // loop instead of immediately.
        Handler().post(Runnable {
            Log.d("Location", "Set camera location by setter")
            map.moveCamera(CameraUpdateFactory.newCameraPosition(value))
        })
    }

    // Last known user location, only when it lies within the city bounds
    fun getMyLocationInsideCity(): Location? {
        val locationComponent = map.locationComponent
        if (locationComponent.isLocationComponentActivated) {
            val userLocation = map.locationComponent.lastKnownLocation
            if (userLocation != null) {
                val location = LatLng(userLocation.latitude, userLocation.longitude)
                // Returns null when the component is not activated, there is no fix yet, or the
                // fix lies outside the configured bounds.
                if (bounds.contains(location)) {
                    return userLocation
                }
            }
        }
        return null
    }

    fun activate() {
        tilesProvider.activate()
    }

    fun deactivate() {
        // Resetting the timestamp stops the first fix after reactivation from animating across the
        // whole paused interval.
        locationUpdateTimestamp = 0
        tilesProvider.deactivate()
    }

    fun enableLocationComponent() {
        val locationComponent = map.locationComponent
        // Does nothing if the component is already active or no style is loaded yet.
        if (locationComponent.isLocationComponentActivated || map.style == null) return

        val context = CityMapProject.instance.applicationContext
        locationComponent.activateLocationComponent(
            LocationComponentActivationOptions.builder(context, map.style!!)
                .useDefaultLocationEngine(false)
                .build())
        locationComponent.isLocationComponentEnabled = true
        // CameraMode.NONE keeps the component from moving the camera; following is done by
        // focusMyLocation instead.
        locationComponent.cameraMode = CameraMode.NONE
        locationComponent.renderMode = RenderMode.COMPASS
    }

    fun updateMyLocation(location: Location) {
        val locationComponent = map.locationComponent
        if (!locationComponent.isLocationComponentActivated) return

        val locationUpdate = LocationUpdate.Builder().location(location).build()
        map.locationComponent.forceLocationUpdate(locationUpdate)
        val prevLocationUpdateTimestamp = locationUpdateTimestamp
        locationUpdateTimestamp = SystemClock.elapsedRealtime()
        routeLine?.let {
            // Cancelling fires onAnimationEnd synchronously, which clears routeAnimator and
            // animatedLocation before the new animator is assigned.
            routeAnimator?.cancel()
            if (prevLocationUpdateTimestamp > 0) {
                val finalPosition = LatLng(location.latitude, location.longitude)
                // Example: fixes 1000 ms apart give 1100 ms; fixes 3000 ms apart give 3300, which
                // the min below caps at 2000.
                val duration = (locationUpdateTimestamp - prevLocationUpdateTimestamp) * 1.1
                // Starts from the line's current first point, which after a cancel is the last
                // interpolated value, so the line moves on from where it was drawn.
                routeAnimator = createRouteAnimator(it.latLngs?.get(0)!!, finalPosition, Math.min(duration.toLong(), 2000))
                routeAnimator!!.start()
            }
        }

        if (followUser) {
            focusMyLocation()
        }
    }

    /**
     * Sets followUser even when there is no fix or the fix is outside the city, but returns true
     * only when the camera was actually moved.
     */
    fun focusMyLocation(): Boolean {
        val locationComponent = map.locationComponent
        if (!locationComponent.isLocationComponentActivated) return false
        followUser = true

        val userLocation = map.locationComponent.lastKnownLocation
        if (userLocation != null) {
            val location = LatLng(userLocation.latitude, userLocation.longitude)
            if (bounds.contains(location)) {
                val positionBuilder = CameraPosition.Builder()
                    .target(LatLng(userLocation))

                // Only the first successful focus sets a zoom; later calls set only the target.
                if (!isCameraPositionReady) {
                    Log.d("Location", "Show my location")
                    positionBuilder.zoom(defaultZoom)
                    isCameraPositionReady = true
                }

                val position = positionBuilder.build()
                map.moveCamera(CameraUpdateFactory.newCameraPosition(position))
                return true
            }
        }
        return false
    }

    /**
     * Replaces any previous marker. Sort key 2 against the destination's 1 orders the two symbols.
     * With inCenter the camera jumps to the POI at defaultZoom; otherwise it animates there only
     * if the POI is off screen.
     */
    fun showPoi(poi: CityPoi, inCenter: Boolean = false) {
        followUser = false
        hidePoi()
        Log.d("Point", "Show point 1")
        val latLng = LatLng(poi.location)
        selectedPoiSymbol = symbolManager.create(
            SymbolOptions()
                .withLatLng(latLng)
                .withIconImage(poiMarkerImage)
                .withIconAnchor(Property.ICON_ANCHOR_BOTTOM)
                .withTextField(poi.name)
                .withTextFont(arrayOf("Noto Sans Bold"))
                .withTextColor("#cc0000")
                .withTextSize(13f)
                .withTextAnchor(Property.TEXT_ANCHOR_TOP)
                .withSymbolSortKey(2f))
        Log.d("Point", "Show point 2")

        if (inCenter) {
            centerMap(latLng, defaultZoom, false)
        }
        else {
            centerPoiIfOutside(poi)
        }
        Log.d("Point", "Show point 3")
    }

    fun centerPoiIfOutside(poi: CityPoi) {
        val poiLatLng = LatLng(poi.location)
        // Gets the visible region bounds for the current camera so the POI can be tested against
        // what is on screen.
        val cameraPos = map.getLatLngBoundsZoomFromCamera(map.cameraPosition)
        if (!cameraPos.latLngBounds.contains(poiLatLng)) {
            centerMap(poiLatLng)
        }
    }

    fun hidePoi() {
        selectedPoiSymbol?.let {
            symbolManager.delete(it)
            selectedPoiSymbol = null
        }
    }

    fun updatePoi(name: String) {
        selectedPoiSymbol?.let {
            // Only relabels the current marker; does nothing when no POI is shown.
            it.textField = name
            symbolManager.update(it)
        }
    }

    /**
     * Does nothing unless the user has a fix inside the city. An existing line only gets new
     * points and opacity, while the destination marker, its name and the camera stay unchanged;
     * the first call also creates the marker and fits the camera to the route with the given
     * paddings. Offline routes draw at half opacity.
     */
    fun showRoute(route: Route, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int, compassTop: Int) {
        val startPoint = getMyLocationInsideCity()
        if (startPoint == null) {
            return
        }

        followUser = false
        val latLngList = route.points.map {LatLng(it)}.toMutableList()
        // Requires at least one route point; the first is replaced so the line always starts at
        // the user's (possibly animated) position.
        latLngList[0] = animatedLocation ?: LatLng(startPoint)

        with(map.uiSettings) {
            setCompassMargins(0, compassTop, map.uiSettings.compassMarginRight, 0)
        }

        routeLine?.let {
            it.latLngs = latLngList
            it.lineOpacity = if (route.offline) 0.5f else 1.0f
            lineManager.update(it)
        } ?: run {
            routeLine = lineManager.create(
                LineOptions()
                    .withLatLngs(latLngList)
                    .withLineColor("#2196F3")
                    .withLineWidth(6f)
                    .withLineJoin("round")
                    .withLineOpacity(if (route.offline) 0.5f else 1.0f))

            destinationSymbol = symbolManager.create(
                SymbolOptions()
                    .withLatLng(LatLng(route.points.last()))
                    .withIconImage(destinationMarkerImage)
                    .withSymbolSortKey(1f))

            destinationName = route.destinationName

            map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                route.getBounds(),
                paddingLeft,
                paddingTop,
                paddingRight,
                paddingBottom
            ))
        }
    }

    /**
     * destinationSymbol is non-null whenever routeLine is, because showRoute creates both together
     * and this clears both together.
     */
    fun deleteRoute() {
        routeLine?.let {
            with(map.uiSettings) {
                setCompassMargins(0, compassTop, map.uiSettings.compassMarginRight, 0)
            }

            lineManager.delete(it)
            routeLine = null

            symbolManager.delete(destinationSymbol!!)
            destinationSymbol = null
        }
    }

    /**
     * Each frame evaluates LinearFixed between the two positions and writes the result over the
     * route line's first point; updates are ignored once the line has been deleted.
     */
    private fun createRouteAnimator(currentPosition: LatLng, targetPosition: LatLng, animationDuration: Long): Animator {
        val latLngInterpolator = LatLngInterpolator.LinearFixed()
        val routeAnimator = ValueAnimator.ofObject(TypeEvaluator<LatLng> {
                fraction, startValue, endValue -> latLngInterpolator.interpolate(fraction, startValue, endValue)
        },
            currentPosition, targetPosition)
        routeAnimator.duration = animationDuration
        routeAnimator.interpolator = LinearInterpolator()
        routeAnimator.addUpdateListener {
            val line = routeLine
            if (line != null) {
                animatedLocation = it.animatedValue as LatLng
                val latLngs = line.latLngs
                latLngs.removeAt(0)
                latLngs.add(0, animatedLocation)
                line.latLngs = latLngs
                lineManager.update(line)
            }
        }

        routeAnimator.addListener(object : AnimatorListenerAdapter() {
            // Runs on both completion and cancel, so showRoute falls back to the raw fix once no
            // animation is in progress.
            override fun onAnimationEnd(animation: Animator) {
                animatedLocation = null
                this@CityMap.routeAnimator = null
            }
        })

        return routeAnimator
    }

    /**
     * Returns null when no polygon from the "building" layer is rendered at that point.
     */
    fun getPolygonForLatLng(latLng: LatLng): Polygon? {
        val building = getBuilding(latLng)
        return building?.geometry() as? Polygon
    }

    /**
     * If the POI sits below availableMapHeight on screen, the camera shifts so the POI lands at
     * availableMapHeight - offset. Example: POI at y=900, height 700, offset 50 gives target
     * y=650; the latitude at y=650 is subtracted from the POI latitude and the difference is added
     * to the camera latitude. Longitude is unchanged.
     */
    fun adjustCameraForPoi(poi: CityPoi, availableMapHeight: Float, offset: Float) {
        val projection = map.projection
        val scrPoint = projection.toScreenLocation(LatLng(poi.location))

        if (scrPoint.y > availableMapHeight) {
            val scrPointNew = PointF(scrPoint.x, availableMapHeight - offset)
            val latLngNew = projection.fromScreenLocation(scrPointNew)
            val latDelta = poi.location.latitude - latLngNew.latitude
            val cameraTarget = map.cameraPosition.target
            val newCameraTarget = LatLng(cameraTarget.latitude + latDelta, cameraTarget.longitude)
            map.animateCamera(CameraUpdateFactory.newLatLng(newCameraTarget))
        }
    }

    private fun setupFromJson(configJson: String) {
        // getDouble throws JSONException if any of north, east, south, west or minZoom is missing
        // or not numeric.
        val json = JSONObject(configJson)
        val north = json.getDouble("north")
        val east = json.getDouble("east")
        val south = json.getDouble("south")
        val west = json.getDouble("west")
        minZoom = json.getDouble("minZoom")
        // Bounds are built from the north-west and south-east corners.
        bounds = LatLngBounds.Builder()
            .include(LatLng(north, west))
            .include(LatLng(south, east))
            .build()
    }

    private fun finishSetup(mapView: MapView) {
        val context = mapView.context
        compassTop = dpToPixel(68f, context).toInt()

        with(map.uiSettings) {
            // Compass placed 68 dp from the top and 10 dp from the right.
            setCompassMargins(0, compassTop, dpToPixel(10f, context).toInt(), 0)
        }

        // This source and fill layer hold the single highlighted building; selectBuilding finds
        // them by these ids, and the layer sits above the style's "building-top" layer.
        map.style!!.addSource(GeoJsonSource("source-id"))

        map.style!!.addLayerAbove(
            FillLayer("layer-id", "source-id").withProperties(
                PropertyFactory.fillColor(Color.parseColor("#FFF3E0"))
            ), "building-top"
        )

        lineManager = LineManager(mapView, map, map.style!!)
        lineManager.setLineCap(Property.LINE_CAP_ROUND)

        map.style?.addImage(poiMarkerImage, ContextCompat.getDrawable(mapView.context, R.drawable.map_marker)!!)
        map.style?.addImage(destinationMarkerImage, ContextCompat.getDrawable(mapView.context, R.drawable.destination_marker)!!)
        symbolManager = SymbolManager(mapView, map, map.style!!)
        // Overlap is allowed so the selected POI and destination markers are not hidden by
        // collision with other labels.
        symbolManager.iconAllowOverlap = true
        symbolManager.textAllowOverlap = true
        symbolManager.addClickListener(object : OnSymbolClickListener {
            override fun onAnnotationClick(t: Symbol): Boolean {
                if (t === destinationSymbol) {
                    handleRouteDestinationClick()
                }
                // Returns true for every symbol, marking the click as handled even when it is not
                // the destination.
                return true
            }
        })

        map.addOnMapClickListener(object : MapboxMap.OnMapClickListener {
            override fun onMapClick(point: LatLng): Boolean {
                handleMapClick(point)
                // Returning false leaves the click unconsumed for other map click listeners.
                return false
            }
        })

        map.addOnMoveListener(object : MapboxMap.OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
                // Any pan gesture stops following the user until focusMyLocation is called again.
                followUser = false
            }

            override fun onMove(detector: MoveGestureDetector) {
            }

            override fun onMoveEnd(detector: MoveGestureDetector) {
            }
        })
    }

    private fun setupCamera() {
        map.setMinZoomPreference(minZoom)
        // Limits the camera target to the city bounds and zoom to the configured minimum.
        map.setLatLngBoundsForCameraTarget(bounds)

        Handler().post(Runnable {
            val positionBuilder = CameraPosition.Builder()

            // If a location focus already happened, the built position carries no target or zoom.
            if (!isCameraPositionReady) {
                positionBuilder.target(bounds.center).zoom(minZoom)
            }

            val position = positionBuilder.build()
            map.moveCamera(CameraUpdateFactory.newCameraPosition(position))
            Log.d("Location", "Setup camera")
            if (followUser) {
                focusMyLocation()
            }
        })
    }

    /**
     * A null zoom leaves the zoom unset in the built position; animated selects animateCamera over
     * moveCamera.
     */
    private fun centerMap(latLng: LatLng, zoom: Double? = null, animated: Boolean = true) {
        val positionBuilder = CameraPosition.Builder()
            .target(latLng)

        zoom?.let { positionBuilder.zoom(it) }
        val position = positionBuilder.build()
        if (animated) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        }
        else {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(position))
        }
    }

    private fun handleMapClick(point: LatLng) {
        val screenPoint = map.projection.toScreenLocation(point)
        val features = map.queryRenderedFeatures(screenPoint)
        // Of the rendered features at the tap that yield a CityPoi, the one with the lowest rank
        // wins.
        val poi = features.mapNotNull {
            CityPoi.createFromFeature(it)
        }.sortedBy { it.rank }.firstOrNull()

        // A named POI's building is looked up at the POI's location; otherwise at the tapped
        // point.
        val building = getBuilding(if (poi != null && poi.name.isNotEmpty()) LatLng(poi.location) else point)
        selectBuilding(building)

        // With no POI but a building, an empty CityPoi stands for the building; with neither, the
        // listener gets null.
        val finalPoi = if (poi != null) poi
        else if (building != null) CityPoi()
        else null

        // Unnamed POIs take the tap coordinates as their location.
        if (finalPoi != null && finalPoi.name.isEmpty()) {
            finalPoi.location.latitude = point.latitude
            finalPoi.location.longitude = point.longitude
        }

        listener.onMapClicked(finalPoi, building?.geometry() as? Polygon)
    }

    private fun handleRouteDestinationClick() {
        destinationSymbol?.let {
            val poi = CityPoi()
            poi.name = destinationName ?: ""
            val latLng = it.latLng
            poi.location.latitude = latLng.latitude
            poi.location.longitude = latLng.longitude

            val building = getBuilding(latLng)
            selectBuilding(building)
            // Without a building, use a small square around the destination
            val polygon = (building?.geometry() as? Polygon) ?: Polygon.fromLngLats(listOf(
                listOf(
                    Point.fromLngLat(latLng.longitude - 0.0001, latLng.latitude + 0.0001),
                    Point.fromLngLat(latLng.longitude + 0.0001, latLng.latitude + 0.0001),
                    Point.fromLngLat(latLng.longitude + 0.0001, latLng.latitude - 0.0001),
                    Point.fromLngLat(latLng.longitude - 0.0001, latLng.latitude - 0.0001))))

            listener.onMapClicked(poi, polygon)
        }
    }

    /**
     * When building is null the layer is only made transparent; the source keeps the previous
     * geometry until the next selection.
     */
    private fun selectBuilding(building: Feature?) {
        val source = map.style!!.getSourceAs<GeoJsonSource>("source-id")
        val layer = map.style!!.getLayer("layer-id")

        source?.let {
            if (building != null) {
                it.setGeoJson(FeatureCollection.fromFeature(building))
                layer?.setProperties(PropertyFactory.fillOpacity(1.0f))
            }
            else {
                layer?.setProperties(PropertyFactory.fillOpacity(0.0f))
            }
        }
    }

    private fun getBuilding(latLng: LatLng): Feature? {
        val screenPoint = map.projection.toScreenLocation(latLng)
        val features = map.queryRenderedFeatures(screenPoint, "building")
        // Picks the first rendered "building" feature whose geometry is a Polygon, so features
        // with any other geometry type are skipped.
        return features.firstOrNull() {
            it.geometry() is Polygon
        }
    }
}
