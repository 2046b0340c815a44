package com.bralabex.citymap.utils

import android.location.Location
import org.mapsforge.core.model.LatLong
import kotlin.math.cos

/**
 * Point and polygon geometry for the small areas of a city map. Coordinates are projected onto a
 * plane tangent at the point in question, so edges are straight lines there whether or not
 * geodesic is asked for.
 */
object PolyUtil {
    private const val EARTH_RADIUS = 6371009.0

    // Inside by ray casting: a ray going east crosses the outline an odd number of times.
    fun containsLocation(point: LatLong, polygon: List<LatLong>, geodesic: Boolean): Boolean {
        var inside = false
        var prev = polygon.lastOrNull() ?: return false
        for (curr in polygon) {
            if ((curr.latitude > point.latitude) != (prev.latitude > point.latitude)) {
                val lon = prev.longitude + (point.latitude - prev.latitude) *
                        (curr.longitude - prev.longitude) / (curr.latitude - prev.latitude)
                if (point.longitude < lon) inside = !inside
            }
            prev = curr
        }
        return inside
    }

    // Within tolerance metres of an edge, the one from the last point back to the first included.
    fun isLocationOnEdge(point: LatLong, polygon: List<LatLong>, geodesic: Boolean, tolerance: Double): Boolean {
        var prev = polygon.lastOrNull() ?: return false
        for (curr in polygon) {
            val a = toPlane(prev.latitude, prev.longitude, point.latitude, point.longitude)
            val b = toPlane(curr.latitude, curr.longitude, point.latitude, point.longitude)
            val t = nearestFraction(a, b)
            val x = a[0] + t * (b[0] - a[0])
            val y = a[1] + t * (b[1] - a[1])
            if (Math.hypot(x, y) <= tolerance) return true
            prev = curr
        }
        return false
    }

    // The point of segment a-b nearest to p.
    fun getClosestPointToLine(p: Location, a: Location, b: Location): Location {
        val pa = toPlane(a.latitude, a.longitude, p.latitude, p.longitude)
        val pb = toPlane(b.latitude, b.longitude, p.latitude, p.longitude)
        val t = nearestFraction(pa, pb)
        return Location("").apply {
            latitude = a.latitude + t * (b.latitude - a.latitude)
            longitude = a.longitude + t * (b.longitude - a.longitude)
        }
    }

    // Metres east and north of the origin.
    private fun toPlane(lat: Double, lon: Double, originLat: Double, originLon: Double): DoubleArray {
        val y = Math.toRadians(lat - originLat) * EARTH_RADIUS
        val x = Math.toRadians(lon - originLon) * EARTH_RADIUS * cos(Math.toRadians(originLat))
        return doubleArrayOf(x, y)
    }

    // Fraction along a-b, from 0 to 1, of the point nearest to the origin.
    private fun nearestFraction(a: DoubleArray, b: DoubleArray): Double {
        val dx = b[0] - a[0]
        val dy = b[1] - a[1]
        val lengthSquared = dx * dx + dy * dy
        if (lengthSquared == 0.0) return 0.0
        return ((-a[0] * dx - a[1] * dy) / lengthSquared).coerceIn(0.0, 1.0)
    }
}
