/*
 * Drives MainActivity under Robolectric through one scenario: a tap on a museum, a second tap on
 * its marker, an activity recreation, a tap elsewhere in the same building, and a tap on empty
 * map. The map draws nothing, so each feature a tap should hit is first placed with
 * addRenderedFeature. tap() turns a LatLng into a down/up pair on the map view at the projected
 * pixel. Each step relies on the state the earlier ones left, and after recreate the activity and
 * map are fetched again, because the old objects belong to the destroyed instance.
 */
package com.bralabex.citymap.ui.main

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.bralabex.citymap.R
import com.bralabex.citymap.TestApp
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapTapTest {
    /**
     * Lies inside the building ring (longitude 2.3320 to 2.3395, latitude 48.8598 to 48.8625), so
     * a tap here hits both the label point and the building.
     */
    private val louvre = LatLng(48.8611, 2.3358)
    private val building = Polygon.fromLngLats(listOf(listOf(
        Point.fromLngLat(2.3320, 48.8598), Point.fromLngLat(2.3395, 48.8598), Point.fromLngLat(2.3395, 48.8625),
        Point.fromLngLat(2.3320, 48.8625), Point.fromLngLat(2.3320, 48.8598))))

    @Test
    fun tapOnTheMapShowsThePlaceFromTheDatabaseAndSurvivesRecreation() {
        val controller = TestApp.startMain()
        var activity = controller.get()
        val map = activity.map!!.map
        // Centres the camera just south of the Louvre at zoom 15, so the tapped coordinates
        // project to points on the view.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(48.8605, 2.3358)).zoom(15.0).build()))
        val label = JsonObject().apply { addProperty("name:latin", "Musée du Louvre") }
        map.addRenderedFeature("poi-label", Feature.fromGeometry(Point.fromLngLat(louvre.longitude, louvre.latitude), label))
        map.addRenderedFeature("building", Feature.fromGeometry(building))

        tap(activity, louvre)
        // The app highlights the building polygon, not the label point, by putting it into the
        // source-id source.
        val highlighted = map.style!!.getSourceAs<GeoJsonSource>("source-id")!!.featureCollection!!.features()!!
        assertEquals(building, highlighted.single().geometry())
        assertEquals(1.0f, map.style!!.getLayer("layer-id")!!.getProperty("fill-opacity").value)
        // Checked before idling, while the place is still loading from the database.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.place_progress_bar).visibility)
        TestApp.idleUntil { text(activity, R.id.category) == "Museums" }
        assertEquals("Musée du Louvre", text(activity, R.id.name))
        assertEquals("Rue de Rivoli", text(activity, R.id.address))
        val marker = activity.map!!.symbolManagerAnnotations().single()
        assertEquals("poiMarker", marker.iconImage)
        assertEquals(louvre, marker.latLng)

        // A tap on the selected place (its marker) is ignored
        tap(activity, louvre)
        // The first load has already finished, so a visible bar here would mean the marker tap had
        // started a new lookup.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.place_progress_bar).visibility)

        // Rotation keeps the camera, the marker and the popup
        val camera = map.cameraPosition
        // recreate destroys this activity and builds a new one. The rendered features were placed
        // on the old map, so the building is added again to newMap below.
        controller.recreate()
        activity = controller.get()
        TestApp.idleUntil { activity.map?.map?.style != null && text(activity, R.id.name) == "Musée du Louvre" }
        // Runs whatever the restore left queued on the main looper before the camera is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(camera.target, activity.map!!.cameraPosition.target)
        assertEquals(camera.zoom, activity.map!!.cameraPosition.zoom, 1e-9)
        assertEquals(louvre, activity.map!!.symbolManagerAnnotations().single().latLng)
        val newMap = activity.map!!.map
        newMap.addRenderedFeature("building", Feature.fromGeometry(building))

        // A tap on the building away from the label: the empty building place, then the nearest
        // place in the building from the database, an address without a name
        val rivoli99 = LatLng(48.8621, 2.3345)
        // Inside the building ring but far enough from the label point that only the building is
        // hit.
        tap(activity, rivoli99)
        TestApp.idleUntil { text(activity, R.id.name) == "Rue de Rivoli, 99" }
        // The nearest place has no category, so its row is hidden rather than left showing
        // Museums.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.category).visibility)

        // A tap on nothing hides the popup and clears the place
        tap(activity, LatLng(48.8630, 2.3358))
        // Advances the main looper clock by 300 ms, so timed work such as the popup collapsing has
        // run before its height is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0, activity.findViewById<View>(R.id.popup).layoutParams.height)
        assertTrue(activity.map!!.symbolManagerAnnotations().isEmpty())
        assertEquals(0.0f, newMap.style!!.getLayer("layer-id")!!.getProperty("fill-opacity").value)
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads CityMap's private symbolManager field by reflection. Renaming that field or changing
     * its type makes this throw.
     */
    private fun CityMap.symbolManagerAnnotations() =
        (CityMap::class.java.getDeclaredField("symbolManager").apply { isAccessible = true }.get(this)
                as com.mapbox.mapboxsdk.plugins.annotation.SymbolManager).annotations

    /**
     * DOWN and UP at the same pixel never pass the touch slop, so the map view treats the pair as
     * a tap and not as a drag.
     */
    private fun tap(activity: MainActivity, latLng: LatLng) {
        val mapView = activity.findViewById<View>(R.id.mapView)
        val p = activity.map!!.map.projection.toScreenLocation(latLng)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0))
        }
    }
}
