/*
 * Gives one caller high-accuracy positions about every five seconds from the best available Mapbox
 * location engine. The first start registers this object for periodic updates on the main looper
 * and also asks for the last known fix. Both arrive in onSuccess, which passes non-null locations
 * to the stored callback. Failures show a short toast.
 */
package com.bralabex.citymap.location

import android.location.Location
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.bralabex.citymap.CityMapProject

class LocationProvider : LocationEngineCallback<LocationEngineResult> {
    /**
     * The requested interval and the fastest interval both use this value, so updates should not
     * come more often than every 5 s.
     */
    private val DEFAULT_INTERVAL_IN_MILLISECONDS = 5_000L
    private val DEFAULT_MAX_WAIT_TIME = DEFAULT_INTERVAL_IN_MILLISECONDS * 5

    var started = false
    private lateinit var onLocationUpdate: (location: Location) -> Unit
    private lateinit var locationEngine: LocationEngine

    @Synchronized
    fun startLocationUpdates(onLocationUpdate : (location: Location) -> Unit) {

        // A second start while running is ignored, and so is its callback; stop first to swap the
        // handler.
        if (!started) {
            started = true

            this.onLocationUpdate = onLocationUpdate

            locationEngine =
                LocationEngineProvider.getBestLocationEngine(CityMapProject.instance.applicationContext)

            val request: LocationEngineRequest =
                LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
                    .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(DEFAULT_INTERVAL_IN_MILLISECONDS)
                    .build()

            locationEngine.requestLocationUpdates(request, this, Looper.getMainLooper())
            // Delivers a cached fix through onSuccess, so the caller may get a position before the
            // first periodic update.
            locationEngine.getLastLocation(this)
        }
    }

    @Synchronized
    fun stopLocationUpdates() {
        if (started) {
            locationEngine.removeLocationUpdates(this)
            started = false
        }
    }

    override fun onSuccess(result: LocationEngineResult) {
        val location = result.lastLocation
        if (location != null) {
            Log.d("Location", location.toString())
            onLocationUpdate(location)
        }
    }

    override fun onFailure(exception: Exception) {
        Toast.makeText(
            CityMapProject.instance.applicationContext,
            exception.localizedMessage,
            Toast.LENGTH_SHORT
        ).show()
    }
}
