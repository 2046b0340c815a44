/*
 * Starts MainActivity through TestApp and checks the state it reaches: the POI database open, the
 * camera placed from the city bounds, and the style holding a layer with id "layer-id". The style
 * checks hold because startMain waits for the style to load.
 */
package com.bralabex.citymap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityComesUpWithTheCityMapAndThePoiDatabase() {
        val activity = TestApp.startMain().get()

        assertTrue(TestApp.poiDatabaseOpen())
        val map = activity.map!!
        // The camera starts on the centre of the bounds of city.json, at its minZoom
        assertEquals(48.86, map.cameraPosition.target.latitude, 1e-6)
        assertEquals(2.335, map.cameraPosition.target.longitude, 1e-6)
        assertEquals(11.0, map.cameraPosition.zoom, 1e-6)
        assertTrue(map.map.style!!.getLayer("layer-id") != null)
    }
}
