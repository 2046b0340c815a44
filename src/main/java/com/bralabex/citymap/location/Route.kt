/*
 * Holds a walking route as an ordered list of Locations that begins as a straight line from start
 * to end. build asks the directions service for a walking path over OkHttp. On success the
 * returned coordinates replace points and offline is cleared; on failure only the first point
 * moves and offline is set. correct either trims the route to the part still ahead of the user or,
 * when off route or offline, restarts from the user's position and rebuilds. The destination can
 * be saved to and restored from default shared preferences.
 */
package com.bralabex.citymap.location

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.preference.PreferenceManager
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.bralabex.citymap.bounds
import com.bralabex.citymap.latLngEquals
import com.bralabex.citymap.utils.PolyUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class Route(var startLocation: Location, val endLocation: Location, val destinationName: String?) {
    companion object {
        val ROUTE_END_LAT = "ROUTE_END_LAT"
        val ROUTE_END_LON = "ROUTE_END_LON"
        val ROUTE_END_NAME = "ROUTE_END_NAME"

        // Where directions are asked for; a run or a test may point it at another server.
        var directionsHost = "https://api.mapbox.com"

        fun fromPreferences (myLocation: Location, context: Context) : Route? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val lat = prefs.getString(ROUTE_END_LAT, null)
            val lon = prefs.getString(ROUTE_END_LON, null)
            if (lat != null && lon != null) {
                val endLocation = Location("")
                endLocation.latitude = lat.toDouble()
                endLocation.longitude = lon.toDouble()
                val endName = prefs.getString(ROUTE_END_NAME, null)
                return Route(myLocation, endLocation, endName)
            }
            return null
        }
    }

    /**
     * Always replaced by a new list, never changed in place: by build results, by correct and by
     * failure handling.
     */
    var points: List<Location> = listOf(startLocation, endLocation)
        private set

    /**
     * Counts build calls; each request captures the value so that only the newest request's reply
     * is applied.
     */
    private var iteration = 0

    /**
     * True until a directions reply has been applied, and true again after any failure; while
     * true, correct always rebuilds.
     */
    var offline = true
        private set

    fun getBounds() : LatLngBounds {
        val points = points
            .map { Point.fromLngLat(it.longitude, it.latitude) }
        return points.bounds
    }

    /**
     * Sums straight-line distances in metres between consecutive points; the duration assumes
     * 1.3888888 m/s, so 1000 m gives 720 s after truncation.
     */
    fun getDetails() : RouteDetails {
        var previousPoint: Location? = null
        var distance = 0F
        for (point in points) {
            if (previousPoint != null) {
                distance += previousPoint.distanceTo(point)
            }
            previousPoint = point
        }

        val duration = distance / 1.3888888F //Walking speed: 5 km/h

        return RouteDetails(distance, duration.toInt())
    }


    /**
     * OkHttp runs the enqueued callbacks on a background thread, so onReady is called there too.
     */
    fun build(onReady: () -> Unit) {
        iteration++

        val request = Request.Builder()
            .url("$directionsHost/directions/v5/mapbox/walking/${startLocation.longitude},${startLocation.latitude};${endLocation.longitude},${endLocation.latitude}?geometries=geojson&access_token=YOUR_MAPBOX_ACCESS_TOKEN")
            .build()

        val client = OkHttpClient()

        val iteration = iteration

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()

                Log.d("ROUTE", "Unable to calculate route")

                if (this@Route.iteration > iteration)
                    return

                onRouteFailed(e, onReady)
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d("ROUTE", "Iteration result $iteration")

                if (this@Route.iteration > iteration) {
                    response.close()
                    return
                }

                // use closes the body on every exit. A missing body or a non-2xx status falls back
                // to the straight line, and parse errors also end in onRouteFailed.
                response.body.use { body ->
                    if (body == null || !response.isSuccessful) {
                        onRouteFailed(null, onReady)
                        return
                    }

                    try {
                        val jsonObject = JSONObject(body.string())

                        processRouteResponse(jsonObject, onReady)
                    } catch (e: Exception) {
                        onRouteFailed(e, onReady)
                    }
                }


            }
        })
    }

    /**
     * Matches myLocation against the segments after the first point and keeps the nearest one if
     * it lies within 10 m.
     */
    fun correct(myLocation: Location, onReady: () -> Unit) {
        // Ignore completed part of route
        val ignoredPart = if (points.size >= 1) points.takeLast(points.size - 1) else points

        // Find the closest route segment within 10 meters
        var previousPoint: Location? = null
        var minDistance = Float.MAX_VALUE
        var index = 0
        var estimatedIndex = -1
        var estimatedPointCorrected: Location? = null
        for (point in ignoredPart) {
            if (previousPoint != null) {
                val closestPoint = PolyUtil.getClosestPointToLine(myLocation, previousPoint, point)
                val distance = closestPoint.distanceTo(myLocation)
                if (distance < minDistance) {
                    // Only a new overall minimum under 10 m updates the estimate, so the result is
                    // the nearest segment, and only if it is within 10 m.
                    if (distance < 10) {
                        estimatedIndex = index - 1
                        estimatedPointCorrected = closestPoint
                    }
                    minDistance = distance
                }
            }
            index++
            previousPoint = point
        }

        // Nothing within 10 m, or no directions result yet: ask the service again from the current
        // position.
        if (estimatedIndex < 0 || offline) {
            Log.d("ROUTE", "Deviation")

            // Rebuild whole route

            startLocation = myLocation
            build(onReady)
        } else {
            Log.d("ROUTE", "Still close to route")

            // Update part of route

            val startingPoint = mutableListOf(myLocation, estimatedPointCorrected!!)
            // estimatedIndex is the start of the matched segment, so this keeps its end point
            // onward. For example, five points with the match between positions 1 and 2 give
            // estimatedIndex 1 and keep the last 3.
            val relevantPoints = ignoredPart.takeLast(ignoredPart.size - estimatedIndex - 1)
            startingPoint.addAll(relevantPoints)

            synchronized(this) {
                points = startingPoint.toList()
            }

            onReady()
        }
    }

    /**
     * Reads the first route's GeoJSON line, whose coordinates are [longitude, latitude] pairs,
     * after startLocation. Missing keys or an empty routes array throw, and the caller catches
     * that.
     */
    private fun processRouteResponse(jsonObject: JSONObject, onReady: () -> Unit) {
        val routes = jsonObject.getJSONArray("routes")
        val officialRoute = routes.getJSONObject(0)
        val geometry = officialRoute.getJSONObject("geometry")
        val coordinates = geometry.getJSONArray("coordinates")
        val newRoute = mutableListOf(startLocation)
        for (i in 0 until coordinates.length()) {
            val item = coordinates.getJSONArray(i)
            val point = Location("")
            point.latitude = item.getDouble(1)
            point.longitude = item.getDouble(0)
            newRoute.add(point)
        }

        if (newRoute.size < 2) {
            //No route available, creating linear
            onRouteFailed(null, onReady)
        } else {
            // Adds the destination unless the path already ends on it, so the line reaches
            // endLocation.
            if (!newRoute.last().latLngEquals(endLocation)) {
                newRoute.add(endLocation)
            }

            synchronized(this) {
                points = newRoute
                offline = false
            }

            onReady()
        }
    }

    /**
     * Keeps the current points, the straight line or an earlier route, and moves only the first
     * one to startLocation, which correct may have just set to the user's position.
     */
    private fun onRouteFailed(
        exception: Exception?,
        onReady: () -> Unit
    ) {
        exception?.printStackTrace()

        // Update only start point

        val pointsNew = points.toMutableList()
        pointsNew[0] = startLocation
        points = pointsNew

        offline = true

        onReady()
    }

    fun saveToPreferences(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()

        edit.putString(ROUTE_END_LAT, endLocation.latitude.toString())
        edit.putString(ROUTE_END_LON, endLocation.longitude.toString())

        // A null name removes any earlier one, so it is not paired with the new destination.
        destinationName?.let {
            edit.putString(ROUTE_END_NAME, it)
        } ?: edit.remove(ROUTE_END_NAME)

        edit.apply()
    }

    fun removeFromPreferences(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()

        edit.remove(ROUTE_END_LAT)
        edit.remove(ROUTE_END_LON)
        edit.remove(ROUTE_END_NAME)

        edit.apply()
    }
}
