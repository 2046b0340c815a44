/*
 * Walks one search session through MainActivity under Robolectric: opening the search bar, typing,
 * clearing, choosing a result, the popup and marker that follow, tapping map features, then
 * backing out until the activity finishes. The texts helper gathers every TextView string under a
 * view, depth first, so checks can read a popup without knowing its layout. The CityMap marker
 * manager is read by reflection to count markers.
 */
package com.bralabex.citymap

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralabex.citymap.ui.main.CityMap
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun searchChooseAPlaceAndGoBack() {
        val activity = TestApp.startMain().get()
        val field = activity.findViewById<EditText>(R.id.search_field)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val progress = activity.findViewById<View>(R.id.progress_bar)
        val underlay = activity.findViewById<View>(R.id.search_underlay)
        // A touch on the field opens search: the list becomes visible, the underlay turns
        // purple_700 and the back button shows arrow_left.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        TestApp.idleUntil { list.visibility == View.VISIBLE }
        assertEquals(activity.getColor(R.color.purple_700), (underlay.background as ColorDrawable).color)

        assertEquals(R.drawable.arrow_left, shadowOf(activity.findViewById<ImageView>(R.id.back_button).drawable).createdFromResId)

        field.setText("louvre")
        TestApp.idleUntil { list.childCount > 0 }
        // Clear empties the results but leaves the list visible, so search stays open.
        activity.findViewById<View>(R.id.clear).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, list.childCount)
        assertEquals(View.VISIBLE, list.visibility)

        field.setText("shakespeare")
        // Waiting for the progress bar first proves it showed while the query ran. It hides once
        // the two rows arrive.
        TestApp.idleUntil { progress.visibility == View.VISIBLE }
        TestApp.idleUntil { list.childCount == 2 && progress.visibility != View.VISIBLE }
        val row = list.getChildAt(0)
        assertEquals("Shakespeare and Company", row.findViewById<TextView>(R.id.name).text)
        assertTrue(row.findViewById<TextView>(R.id.address).text.startsWith("Rue de la Bûcherie, 37 • "))
        // No location fix exists in this test, so rows show no distance.
        assertEquals(View.GONE, row.findViewById<View>(R.id.distance).visibility)
        val icon = shadowOf(row.findViewById<ImageView>(R.id.category).drawable).createdFromResId
        // The place has both a shop and a cafe category, and either may supply the icon. The
        // category line below likewise accepts both orders.
        assertTrue(icon == R.drawable.ic_shop_15 || icon == R.drawable.ic_cafe_15)

        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val popup = activity.findViewById<View>(R.id.map_popup)
        assertEquals("Shakespeare and Company", field.text.toString())
        // Choosing a row puts its name in the field, hides the list while keeping its space, moves
        // the camera to the place and leaves exactly one marker there.
        assertEquals(View.INVISIBLE, list.visibility)
        val target = activity.map!!.cameraPosition.target
        assertEquals(48.85257, target.latitude, 1e-6)
        assertEquals(2.3471, target.longitude, 1e-6)
        val markers = CityMap::class.java.getDeclaredField("symbolManager").apply { isAccessible = true }
            .get(activity.map) as SymbolManager
        assertEquals(target, markers.annotations.single().latLng)
        val shown = texts(popup)
        assertTrue(shown.toString(), shown.containsAll(listOf("Shakespeare and Company",
            "Rue de la Bûcherie, 37", "+33 1 43 25 40 93", "Mo-Su 10:00-20:00")))
        assertTrue(shown.toString(), "Bookshops • Cafes" in shown || "Cafes • Bookshops" in shown)

        // A place without an address takes the one found around it; a tapped place stacks on it
        val map = activity.map!!.map
        // A building outline over 2.340 to 2.346 and 48.854 to 48.858 encloses Pont Neuf at
        // 48.8571, 2.3418. Pont Neuf has no address of its own, so its popup takes "Boulevard du
        // Palais, 10" from the place around it.
        map.addRenderedFeature("building", Feature.fromGeometry(Polygon.fromLngLats(listOf(listOf(
            Point.fromLngLat(2.34, 48.854), Point.fromLngLat(2.346, 48.854), Point.fromLngLat(2.346, 48.858),
            Point.fromLngLat(2.34, 48.858), Point.fromLngLat(2.34, 48.854))))))
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        field.setText("pont neuf")
        TestApp.idleUntil { list.childCount == 1 && texts(list)[0] == "Pont Neuf" }
        list.getChildAt(0).performClick()
        TestApp.idleUntil { "Boulevard du Palais, 10" in texts(popup) }
        val louvre = Point.fromLngLat(2.3358, 48.8611)
        // A poi with only a name:latin property is placed at the Louvre and tapped at its screen
        // point. Its popup replaces Pont Neuf's, which stays stacked beneath it.
        map.addRenderedFeature("poi", Feature.fromGeometry(louvre).apply { addStringProperty("name:latin", "Musée du Louvre") })
        val at = map.projection.toScreenLocation(LatLng(48.8611, 2.3358))
        val mapView = activity.findViewById<View>(R.id.mapView)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0))
        TestApp.idleUntil { "Musée du Louvre" in texts(popup) }

        // The first back pops the Louvre and returns the marker to Pont Neuf. The second clears
        // the field and all markers, and the third, with nothing left, finishes the activity.
        activity.onBackPressed()
        assertTrue("Pont Neuf" in texts(popup))
        assertEquals(LatLng(48.8571, 2.3418), markers.annotations.single().latLng)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", field.text.toString())
        assertTrue(markers.annotations.isEmpty())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
