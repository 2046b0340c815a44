/*
 * Robolectric tests of small helpers: bounds of a point list, the ordering of polygons by size,
 * and the distance and duration strings the app shows. The formatting helpers take the application
 * context from Robolectric.
 */
package com.bralabex.citymap

import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun boundsSpanEveryPoint() {
        val paris = listOf(Point.fromLngLat(2.3, 48.85), Point.fromLngLat(2.25, 48.9), Point.fromLngLat(2.4, 48.81), Point.fromLngLat(2.35, 48.86)).bounds
        // Bounds come back as north, east, south and west: the largest and smallest latitude and
        // longitude of the points, whatever order they are given in.
        assertEquals(listOf(48.9, 2.4, 48.81, 2.25), listOf(paris.latNorth, paris.lonEast, paris.latSouth, paris.lonWest))
        val west = listOf(Point.fromLngLat(-0.1, 51.4), Point.fromLngLat(-0.2, 51.5)).bounds
        // West of Greenwich the east edge is the larger value, -0.1, not the larger magnitude.
        assertEquals(listOf(51.5, -0.1, 51.4, -0.2), listOf(west.latNorth, west.lonEast, west.latSouth, west.lonWest))
    }

    @Test
    fun polygonsCompareByArea() {
        // Each ring closes by repeating its first point, and the shape grows with side.
        fun square(side: Double) = Polygon.fromLngLats(listOf(listOf(Point.fromLngLat(2.3, 48.8),
            Point.fromLngLat(2.3 + side, 48.8), Point.fromLngLat(2.3 + side, 48.8 + side), Point.fromLngLat(2.3, 48.8))))
        assertTrue(square(0.001) < square(0.002))
        assertTrue(square(0.5) > square(0.1))
        assertEquals(0, square(0.01).compareTo(square(0.01)))
    }

    @Test
    fun distancesAndDurationsReadAsTheAppShowsThem() {
        // Metres are cut, not rounded: 999.9 gives "999 m". From 1000 m the distance is shown in
        // kilometres with one decimal, so 12345 gives "12.3 km".
        assertEquals("999 m", 999.9f.formattedDistance(context))
        assertEquals("1.0 km", 1000f.formattedDistance(context))
        assertEquals("12.3 km", 12345f.formattedDistance(context))
        // 3725 s is 1 h 2 min 5 s, and the seconds drop. Under an hour only minutes are shown (125
        // gives "2 min"), and under a minute only seconds.
        assertEquals("1 h 2 min", 3725.formattedDuration(context))
        assertEquals("1 h 0 min", 3600.formattedDuration(context))
        assertEquals("2 min", 125.formattedDuration(context))
        assertEquals("59 s", 59.formattedDuration(context))
    }
}
