/*
 * Robolectric tests of MainActivity's own-location behaviour. They cover the permission request
 * and its refusal, the camera following GPS fixes until a pan, the centre button, distances in
 * search rows, fixes held back while stopped, and the city-bounds check. Each fix goes through
 * TestApp.fix, which idles the main looper, so every assertion runs after the map has reacted.
 */
package com.bralabex.citymap

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    @Test
    fun theMapFollowsMeUntilAPanAndTheCentreButtonBringsMeBack() {
        val controller = TestApp.startMain()
        val activity = controller.get()
        val map = activity.map!!
        val button = activity.findViewById<View>(R.id.my_location)
        val request = shadowOf(activity).lastRequestedPermission
        // The activity asks for fine location on start. The test grants it in the shadow
        // application and then replays the callback, as the system would after its dialog.
        assertTrue(ACCESS_FINE_LOCATION in request.requestedPermissions)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PERMISSION_GRANTED })
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // With the permission but no fix yet, the button only reports that the location is beyond
        // the map.
        assertEquals(app.getString(R.string.location_beyond_map), ShadowToast.getTextOfLatestToast())

        TestApp.fix(48.853, 2.349)
        assertEquals(LatLng(48.853, 2.349), map.cameraPosition.target)
        // The first fix inside the city centres the camera on it at zoom 15.
        assertEquals(15.0, map.cameraPosition.zoom, 1e-9)
        val mapView = activity.findViewById<View>(R.id.mapView)
        // A drag from (500, 500) to (300, 300) pans the map, and after it fixes no longer move the
        // camera.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 500f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f))
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
        val panned = map.cameraPosition.target
        TestApp.fix(48.86, 2.34)
        assertEquals(panned, map.cameraPosition.target)
        button.performClick()
        // The button recentres and resumes following, so the next fix moves the camera again.
        assertEquals(LatLng(48.86, 2.34), map.cameraPosition.target)
        TestApp.fix(48.87, 2.33)
        assertEquals(LatLng(48.87, 2.33), map.cameraPosition.target)

        // The search rows tell how far each place is
        activity.findViewById<EditText>(R.id.search_field).setText("eiffel")
        // The Eiffel row's 2.9 km is measured from the last fix, 48.87, 2.33.
        TestApp.idleUntil { activity.findViewById<TextView>(R.id.distance)?.text == "2.9 km" }

        // No fixes while stopped; the last one comes at the next start
        controller.pause().stop()
        TestApp.fix(48.855, 2.35)
        // A fix given while stopped is not taken, so the last location is still the one from
        // before the stop.
        assertEquals(LatLng(48.87, 2.33), LatLng(map.getMyLocationInsideCity()!!))
        controller.start()
        shadowOf(Looper.getMainLooper()).idle()
        // After start, the held fix reaches the map and the camera moves to it.
        assertEquals(LatLng(48.855, 2.35), map.cameraPosition.target)

        TestApp.fix(48.95, 2.35)
        // 48.95 lies north of the city bounds, so the camera stays where it is and the button
        // again reports beyond the map.
        assertEquals(LatLng(48.855, 2.35), map.cameraPosition.target)
        button.performClick()
        assertEquals(app.getString(R.string.location_beyond_map), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRefusedPermissionIsToldWithTheAppName() {
        val activity = TestApp.startMain().get()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PERMISSION_DENIED })
        // The refusal message has the app name "CityMap" formatted into it, and the button is then
        // hidden.
        assertEquals(app.getString(R.string.user_location_permission_not_granted, "CityMap"), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.my_location).visibility)
    }

    @Test
    fun focusMyLocationOnlyInsideTheCityBounds() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val map = TestApp.startMain().get().map!!
        // The points sit just inside and just outside each edge of bounds of roughly 48.81 to
        // 48.91 and 2.25 to 2.42. Inside points focus the camera and count as in the city; outside
        // points do neither.
        for ((lat, lon, inside) in listOf(Triple(48.909, 2.251, true), Triple(48.811, 2.419, true),
                Triple(48.911, 2.3, false), Triple(48.809, 2.3, false), Triple(48.85, 2.421, false), Triple(48.85, 2.249, false))) {
            TestApp.fix(lat, lon)
            assertEquals("$lat $lon", inside, map.focusMyLocation())
            assertEquals(inside, map.cameraPosition.target == LatLng(lat, lon))
            assertEquals(inside, map.getMyLocationInsideCity() != null)
        }
    }
}
