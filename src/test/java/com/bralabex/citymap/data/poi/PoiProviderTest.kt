package com.bralabex.citymap.data.poi

import com.bralabex.citymap.TestApp
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoiProviderTest {
    private fun box(lat: Double, lon: Double, dLat: Double, dLon: Double) = Polygon.fromLngLats(listOf(listOf(
        Point.fromLngLat(lon - dLon, lat - dLat), Point.fromLngLat(lon + dLon, lat - dLat),
        Point.fromLngLat(lon + dLon, lat + dLat), Point.fromLngLat(lon - dLon, lat + dLat))))

    private fun find(name: String, lat: Double, lon: Double, polygon: Polygon?): CityPoi? {
        val poi = CityPoi().apply { this.name = name; location.latitude = lat; location.longitude = lon }
        var result: Array<CityPoi?>? = null
        PoiProvider.findPoint(poi, polygon) { result = arrayOf(it) }
        TestApp.idleUntil { result != null }
        return result!![0]
    }

    @Test
    fun findPointFiltersByNameAndBuildingAndBorrowsTheAddress() {
        RuntimeEnvironment.getApplication().contentResolver
            .acquireContentProviderClient("com.bralabex.citymap.lifecycle-process")?.close()
        TestApp.idleUntil { TestApp.poiDatabaseOpen() }

        // By name, farther than 10 m; a name not near gives nothing; no name and no building neither
        assertEquals("Avenue Anatole France, 5", find("Tour Eiffel", 48.8594, 2.2945, null)!!.address)
        assertNull(find("Nowhere", 48.8594, 2.2945, null))
        assertNull(find("", 48.8611, 2.3358, null))
        // The categories of the other rows of the same place are added
        assertEquals(setOf("Bookshops", "Cafes"), find("Shakespeare and Company", 48.85257, 2.3471, null)!!.getCategories().toSet())

        // No name: the nearest place in the building, not a nearer one outside it, unless within 5 m
        val rivoli99 = box(48.8621, 2.3345, 0.0002, 0.0002)
        assertEquals("Rue de Rivoli, 99", find("", 48.8613, 2.3352, rivoli99)!!.displayName)
        assertEquals("Musée du Louvre", find("", 48.86112, 2.3358, rivoli99)!!.name)

        // No address: borrowed from the nearest place in the building that has one
        assertEquals("Boulevard du Palais, 10", find("Pont Neuf", 48.8571, 2.3418, box(48.8562, 2.3432, 0.0013, 0.0022))!!.address)
    }
}
