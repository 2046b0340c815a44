/*
 * Checks PolyUtil's point-in-polygon test, its edge test with a tolerance in metres, and the
 * closest point on a segment, using a small square near the Louvre.
 */
package com.bralabex.citymap.utils

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PolyUtilTest {
    // About 73 m east-west and 111 m north-south; the closing edge is the west one
    private val square = listOf(LatLong(48.860, 2.335), LatLong(48.860, 2.336), LatLong(48.861, 2.336), LatLong(48.861, 2.335))
    /**
     * Degrees of longitude per metre at latitude 48.86: 111,320 m × cos 48.86° ≈ 73,300 m per
     * degree.
     */
    private val metreLon = 1 / 73_300.0

    @Test
    fun insideOnTheEdgeAndOutside() {
        assertTrue(PolyUtil.containsLocation(LatLong(48.8605, 2.3355), square, false))
        // Half a metre west of the west edge: outside the square, yet within the 1 m tolerance, so
        // it counts as on the edge.
        val nearWest = LatLong(48.8605, 2.335 - 0.5 * metreLon)
        assertFalse(PolyUtil.containsLocation(nearWest, square, false))
        assertTrue(PolyUtil.isLocationOnEdge(nearWest, square, false, 1.0))
        // Two metres west is beyond the 1 m tolerance.
        val offWest = LatLong(48.8605, 2.335 - 2 * metreLon)
        assertFalse(PolyUtil.isLocationOnEdge(offWest, square, false, 1.0))
        assertFalse(PolyUtil.containsLocation(LatLong(48.8620, 2.3355), square, false))
        // A vertex counts as on the edge even with a 0.1 m tolerance.
        assertTrue(PolyUtil.isLocationOnEdge(LatLong(48.861, 2.336), square, false, 0.1))
    }

    @Test
    fun closestPointToLineIsTheFootOrTheNearerEnd() {
        fun loc(lat: Double, lon: Double) = Location("").apply { latitude = lat; longitude = lon }
        val a = loc(48.860, 2.335)
        val b = loc(48.860, 2.337)
        // Lies above the segment's midpoint, so the foot of the perpendicular falls between a and
        // b.
        val foot = PolyUtil.getClosestPointToLine(loc(48.861, 2.336), a, b)
        assertEquals(48.860, foot.latitude, 1e-9)
        assertEquals(2.336, foot.longitude, 1e-9)
        // Lies east of b, so the result is clamped to b. The next check is the mirror case, west
        // of a.
        val end = PolyUtil.getClosestPointToLine(loc(48.861, 2.339), a, b)
        assertEquals(2.337, end.longitude, 1e-9)
        assertEquals(2.335, PolyUtil.getClosestPointToLine(loc(48.859, 2.330), a, b).longitude, 1e-9)
    }
}
