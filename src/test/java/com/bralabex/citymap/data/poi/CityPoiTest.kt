/*
 * Checks how CityPoi.createFromFeature turns a GeoJSON feature into a place or into null. A point
 * with a name:latin property becomes rank 1. A point with only a housenumber becomes rank 2 and
 * shows that number. A named polygon becomes rank 3, placed at its middle. A feature with neither
 * property, with a line geometry, with an altitude, or with no geometry gives null.
 */
package com.bralabex.citymap.data.poi

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CityPoiTest {
    /**
     * Builds a GeoJSON properties object that holds each pair as a string property.
     */
    private fun props(vararg kv: Pair<String, String>) = JsonObject().apply { kv.forEach { addProperty(it.first, it.second) } }

    @Test
    fun createFromFeatureTakesNamedPointsHouseNumbersAndPolygons() {
        val named = CityPoi.createFromFeature(Feature.fromGeometry(Point.fromLngLat(2.3358, 48.8611), props("name:latin" to "Louvre")))!!
        assertEquals("Louvre", named.displayName)
        assertEquals(48.8611, named.location.latitude, 0.0)
        assertEquals(2.3358, named.location.longitude, 0.0)
        assertEquals(1, named.rank)

        val house = CityPoi.createFromFeature(Feature.fromGeometry(Point.fromLngLat(2.3345, 48.8621), props("housenumber" to "99")))!!
        assertEquals("", house.name)
        // With an empty name, the display name falls back to the house number.
        assertEquals("99", house.displayName)
        assertEquals(2, house.rank)

        val square = Polygon.fromLngLats(listOf(listOf(Point.fromLngLat(2.0, 48.0), Point.fromLngLat(2.2, 48.0),
            Point.fromLngLat(2.2, 48.4), Point.fromLngLat(2.0, 48.4), Point.fromLngLat(2.0, 48.0))))
        val area = CityPoi.createFromFeature(Feature.fromGeometry(square, props("name:latin" to "Park")))!!
        // The square spans latitudes 48.0 to 48.4 and longitudes 2.0 to 2.2, so its middle is
        // 48.2, 2.1.
        assertEquals(48.2, area.location.latitude, 1e-9)
        assertEquals(2.1, area.location.longitude, 1e-9)
        assertEquals(3, area.rank)

        // No name and no house number, another geometry, altitude, no geometry: no place
        assertNull(CityPoi.createFromFeature(Feature.fromGeometry(Point.fromLngLat(2.3, 48.8), props("class" to "shop"))))
        assertNull(CityPoi.createFromFeature(Feature.fromGeometry(
            LineString.fromLngLats(listOf(Point.fromLngLat(2.3, 48.8), Point.fromLngLat(2.4, 48.8))), props("name:latin" to "Road"))))
        assertNull(CityPoi.createFromFeature(Feature.fromGeometry(Point.fromLngLat(2.3, 48.8, 35.0), props("name:latin" to "Top"))))
        assertNull(CityPoi.createFromFeature(Feature.fromJson("""{"type":"Feature","properties":{"name:latin":"X"}}""")))
    }
}
