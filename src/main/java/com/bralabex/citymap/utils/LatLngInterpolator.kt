/*
 * Interpolates a map position between two others for a fraction. LinearFixed blends latitude
 * linearly and longitude along the shorter way round, then wraps the result back into -180..180.
 */
package com.bralabex.citymap.utils

import com.mapbox.mapboxsdk.geometry.LatLng
import kotlin.math.abs
import kotlin.math.sign

interface LatLngInterpolator {
    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    /**
     * Straight between the two points, taking the short way across the 180th meridian.
     */
    class LinearFixed : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val lat = (b.latitude - a.latitude) * fraction + a.latitude
            var lngDelta = b.longitude - a.longitude
            // Example: from 170 to -170 the delta of -340 becomes 20, so the halfway point is 180
            // rather than 0.
            if (abs(lngDelta) > 180) {
                lngDelta -= sign(lngDelta) * 360
            }
            var lng = lngDelta * fraction + a.longitude
            if (lng > 180) lng -= 360 else if (lng < -180) lng += 360
            return LatLng(lat, lng)
        }
    }
}
