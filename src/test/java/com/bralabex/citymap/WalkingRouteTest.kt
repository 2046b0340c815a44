/*
 * Tests walking routes end to end under Robolectric. The route button appears only once a fix
 * inside the city exists. A route is fetched from a local directions server and drawn as one line,
 * and a second request asks for confirmation. A fix near the route trims it, the route survives
 * the activity being recreated, and reaching the destination ends it. A second test points the
 * route at a port where nothing listens, so it falls back to a straight offline line.
 */
package com.bralabex.citymap

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bralabex.citymap.location.Route
import com.bralabex.citymap.ui.main.CityMap
import com.bralabex.citymap.ui.main.MainActivity
import com.bralabex.citymap.ui.main.MainViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import directions.DirectionsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WalkingRouteTest {
    private val app = RuntimeEnvironment.getApplication()

    // Lets the result list lay out and the popup's 200 ms animation end, as a user would wait.
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    /**
     * The view model comes from the activity's own store, so this reads the same instance the
     * activity uses.
     */
    private fun MainActivity.route() = ViewModelProvider(this).get(MainViewModel::class.java).route.value
    private fun MainActivity.lines() = (CityMap::class.java.getDeclaredField("lineManager")
        .apply { isAccessible = true }.get(map) as LineManager).annotations
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).isShown
    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog)
        .findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun start(): ActivityController<MainActivity> {
        // Permissions are granted before start, so the activity begins with location allowed.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        return TestApp.startMain()
    }

    // Types in the search bar and taps the first result, as a user does.
    private fun MainActivity.pick(query: String) {
        val field = findViewById<EditText>(R.id.search_field)
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        field.setText(query)
        val rows = findViewById<RecyclerView>(R.id.recycler_view)
        // The adapter's count can rise before rows are laid out, so settle runs before the first
        // child is clicked.
        TestApp.idleUntil { rows.adapter!!.itemCount > 0 }
        settle()
        rows.getChildAt(0).performClick()
        settle()
    }

    private fun MainActivity.locatedAtCityHall() {
        TestApp.fix(48.8566, 2.3522)
        TestApp.idleUntil { map!!.getMyLocationInsideCity() != null }
    }

    @Test
    fun routeIsBuiltReplacedCorrectedRestoredAndFinished() {
        val server = DirectionsServer(0).apply { start() }
        Route.directionsHost = server.host()
        val first = start()
        var a = first.get()
        a.pick("Louvre")
        // Without a location there is nothing to route from, so the popup shows no route button.
        assertFalse(a.shown(R.id.route))
        a.locatedAtCityHall()
        a.pick("Louvre")
        a.findViewById<View>(R.id.route).performClick()
        assertTrue(a.shown(R.id.route_progress))
        TestApp.idleUntil { a.route() != null }
        assertFalse(a.shown(R.id.route_progress))
        // The server's route has four points and reads 1.7 km and 20 min.
        assertEquals(4, a.lines().single().latLngs.size)
        assertEquals("1.7 km • 20 min", a.text(R.id.route_details))

        a.findViewById<View>(R.id.route).performClick()
        // Asking again while a route exists needs confirmation, and confirming builds a new route.
        assertEquals(a.getString(R.string.route_confirmation), dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        TestApp.idleUntil { a.route() != null }

        // 0.00005 degrees of latitude is about 5 m, near enough to count as on the route. The
        // route is cut there, so the remainder shrinks to 1.2 km.
        TestApp.fix(48.85665, 2.3450) // 5 m beside the first leg
        TestApp.idleUntil { a.text(R.id.route_details) == "1.2 km • 14 min" }
        assertEquals(48.8566, a.route()!!.points[2].latitude, 0.0) // trimmed, the corner kept

        // The destroyed activity's route comes back in the new one from stored state, drawn again
        // as one line.
        first.pause().stop().destroy()
        a = start().get()
        TestApp.idleUntil { a.route() != null }
        assertEquals(1, a.lines().size)

        val marker = a.map!!.map.projection.toScreenLocation(LatLng(48.8611, 2.3358))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            a.findViewById<View>(R.id.mapView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, marker.x, marker.y, 0))
        }
        TestApp.idleUntil { a.text(R.id.name) == "Musée du Louvre" }

        // 0.0001 degrees each way is about 11 m north and 7 m west, roughly 13 m. That ends the
        // route: a dialog, no line, and nothing stored, so fromPreferences returns null.
        TestApp.fix(48.8612, 2.3357) // 13 m from the Louvre
        TestApp.idleUntil { a.route() == null }
        assertEquals(a.getString(R.string.route_finished), dialogMessage())
        assertTrue(a.lines().isEmpty())
        assertNull(Route.fromPreferences(Location(""), a))
        server.stop()
    }

    @Test
    fun withTheServerDownTheRouteIsAStraightOfflineLineUntilDeleted() {
        // Port 0 asks the system for a free port, and the socket closes at once, so nothing
        // listens there and route requests fail.
        Route.directionsHost = "http://localhost:" + ServerSocket(0).use { it.localPort }
        val a = start().get()
        a.locatedAtCityHall()
        a.pick("Louvre")
        a.findViewById<View>(R.id.route).performClick()
        TestApp.idleUntil { a.route() != null }
        // The offline line runs straight from City Hall to the Louvre: about 500 m north and 1200
        // m west, which gives 1.3 km, with no duration.
        assertEquals(2, a.lines().single().latLngs.size)
        assertEquals("1.3 km • offline", a.text(R.id.route_details))

        (a.findViewById<View>(R.id.route_details).parent as ViewGroup).getChildAt(1).performClick()
        // Tapping the view after the details in their row deletes the route: the line and the
        // details both go.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.lines().isEmpty())
        assertFalse(a.shown(R.id.route_details))
    }
}
