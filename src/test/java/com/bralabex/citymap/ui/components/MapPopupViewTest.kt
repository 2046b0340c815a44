/*
 * Drives the place popup of MainActivity under Robolectric, with a MockWebServer serving its
 * image. The first test shows places through onMapClicked and checks the image load and viewer,
 * and the map padding and buttons that follow the popup height. It also covers recentring on a
 * tap, the collapsed, expanded and hidden states reached by dragging, and the tag actions with
 * their toasts when no app handles them. Clicks must be refused during animations and after the
 * popup hid. The second test calls the private chooseNewState directly to see which state a
 * released drag settles into.
 */
package com.bralabex.citymap.ui.components

import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bralabex.citymap.R
import com.bralabex.citymap.TestApp
import com.bralabex.citymap.data.poi.CityPoi
import com.bralabex.citymap.ui.main.MainActivity
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapPopupViewTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun popupDragsShowsTheImageAndActsOnTags() {
        val png = RuntimeEnvironment.getApplication().assets.open("poi_image.png").readBytes()
        server.dispatcher = object : Dispatcher() {
            // Only /poi.png returns the PNG asset. Any other path gets 404, so the first place's
            // image fails to load.
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/poi.png") MockResponse().setBody(Buffer().write(png)) else MockResponse().setResponseCode(404)
        }
        val activity = TestApp.startMain().get()
        val popupView = activity.findViewById<MapPopupView>(R.id.map_popup)
        val sheet = activity.findViewById<View>(R.id.popup)
        val image = activity.findViewById<ImageView>(R.id.top_poi_image)
        // Drains every activity started so far, so later nextStartedActivity checks see only what
        // the popup starts.
        while (shadowOf(activity).nextStartedActivity != null) Unit // the location permission request

        // A failing image URL leaves the image hidden
        activity.onMapClicked(place(server.url("/missing.png").toString()), null)
        // A click while the popup first slides in is refused, not a crash
        activity.findViewById<View>(R.id.route).performClick()
        // DrawableImageViewTarget reads the request Glide stored on the image view, which stops
        // running once the failed load is done.
        TestApp.idleUntil { server.requestCount == 1 && DrawableImageViewTarget(image).request?.isRunning == false }
        assertEquals(View.GONE, image.visibility)

        val poi = place(server.url("/poi.png").toString())
        activity.onMapClicked(poi, null)
        TestApp.idleUntil { image.visibility == View.VISIBLE && image.drawable != null }
        val collapsed = popupView.collapsedHeight
        // A freshly shown popup is collapsed.
        assertEquals(collapsed, sheet.layoutParams.height)
        // The popup height moves the map padding and the buttons above it
        assertEquals(collapsed, activity.map!!.map.uiSettings.attributionMarginBottom)
        assertEquals(32 + collapsed, (activity.findViewById<View>(R.id.my_location).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        assertEquals(4 + collapsed, (activity.findViewById<View>(R.id.osm_attribution).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)

        // Tapping the image opens the viewer with it
        tap(popupView, image.width / 2f, image.height / 2f)
        val viewer = ShadowDialog.getLatestDialog()
        assertTrue(viewer.isShowing)
        // The viewer's content holds an ImageView that gets the image once it loads.
        TestApp.idleUntil { (viewer.findViewById<View>(android.R.id.content) as ViewGroup).let { (it.getChildAt(0) as ImageView).drawable != null } }
        viewer.dismiss()

        // Tapping the popup recentres the place
        val map = activity.map!!.map
        // Moving the camera away first makes the recentring visible.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(48.87, 2.30)).zoom(16.0).build()))
        // The tap lands just inside the sheet's top edge.
        tap(popupView, 10f, sheet.top + 10f)
        assertEquals(LatLng(poi.location), map.cameraPosition.target)
        idle()

        // A short drag snaps back, a drag up expands
        drag(popupView, sheet.top + 10f, -5f)
        // Five pixels are too little, so the popup returns to collapsed.
        assertEquals(collapsed, sheet.layoutParams.height)
        drag(popupView, sheet.top + 10f, -400f)
        assertEquals(popupView.expandedHeight, sheet.layoutParams.height)
        assertTrue(popupView.expandedHeight > collapsed)
        val tags = activity.findViewById<ViewGroup>(R.id.info)
        assertEquals(View.VISIBLE, tags.visibility)
        // Each of the place's six filled tags gets a child in the info list.
        assertEquals(6, tags.childCount)

        // Tags: description, opening hours, wifi, phone, website, email
        tags.getChildAt(3).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+33 1 23 45 67 89", dial.dataString)
        tags.getChildAt(4).performClick()
        // The website, stored without a scheme, opens with http prefixed.
        assertEquals("http://example.org", shadowOf(activity).nextStartedActivity.dataString)
        tags.getChildAt(5).performClick()
        assertEquals("mailto:info@example.org", shadowOf(activity).nextStartedActivity.dataString)
        // With activity checking on, an intent that no activity resolves can't start, so each tag
        // shows its no-app toast instead.
        shadowOf(activity.application).checkActivities(true)
        tags.getChildAt(5).performClick()
        assertEquals(activity.getString(R.string.no_mail_app), ShadowToast.getTextOfLatestToast())
        tags.getChildAt(3).performClick()
        assertEquals(activity.getString(R.string.no_dial_app), ShadowToast.getTextOfLatestToast())
        tags.getChildAt(4).performClick()
        assertEquals(activity.getString(R.string.no_browser_app), ShadowToast.getTextOfLatestToast())

        // A drag down collapses; a click is refused while it animates to another state
        drag(popupView, sheet.top + 10f, 100f, finish = false)
        tags.getChildAt(3).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        idle()
        assertEquals(collapsed, sheet.layoutParams.height)

        // Another drag down hides the popup and clears the place; then clicks are refused
        drag(popupView, sheet.top + 10f, 100f)
        assertEquals(0, sheet.layoutParams.height)
        // The map's private selectedPoiSymbol is read by reflection, and null means the place was
        // cleared.
        assertTrue(activity.map!!.let { m ->
            m.javaClass.getDeclaredField("selectedPoiSymbol").apply { isAccessible = true }.get(m) == null })
        // Checking is off again, so a click that did start an activity would show up in
        // nextStartedActivity.
        shadowOf(activity.application).checkActivities(false)
        tags.getChildAt(3).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        // A place tapped while the popup still slides out stays shown; its buttons work
        activity.onMapClicked(poi, null)
        TestApp.idleUntil { sheet.layoutParams.height == popupView.collapsedHeight }
        // A null click starts sliding the popup out, and the next place arrives during that slide.
        activity.onMapClicked(null, null)
        activity.onMapClicked(place(server.url("/poi.png").toString()), null)
        TestApp.idleUntil { sheet.layoutParams.height == popupView.collapsedHeight && image.visibility == View.VISIBLE }
        idle()
        // The place stays selected on the map after the slide-out would have ended.
        assertTrue(activity.map!!.let { m ->
            m.javaClass.getDeclaredField("selectedPoiSymbol").apply { isAccessible = true }.get(m) != null })
        // The route button must work here without a crash.
        activity.findViewById<View>(R.id.route).performClick()

        // The image tapped as it fades out after the popup hid
        activity.onMapClicked(null, null)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        image.performClick()
        // No new viewer dialog was opened.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun chooseNewStateByHeightDirectionAndTags() {
        val view = MapPopupView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        // Fixes the private heights at 100 collapsed and 300 expanded, so the results don't depend
        // on layout.
        for ((field, value) in listOf("collapsedHeight" to 100, "expandedHeight" to 300)) {
            MapPopupView::class.java.getDeclaredField(field).apply { isAccessible = true }.setInt(view, value)
        }
        val choose = MapPopupView::class.java.getDeclaredMethod("chooseNewState", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }
        // Calls chooseNewState with a height and an upward flag.
        fun state(height: Int, up: Boolean) = choose.invoke(view, height, up)
        assertEquals(MapPopupState.COLLAPSED, state(50, true))
        // Below the collapsed height, an upward drag settles collapsed and a downward one hides.
        assertEquals(MapPopupState.HIDDEN, state(50, false))
        assertEquals(MapPopupState.COLLAPSED, state(200, true)) // no tags to expand into
        view.findViewById<ViewGroup>(R.id.info).addView(View(view.context))
        // With one tag in the info list, the same upward drag expands.
        assertEquals(MapPopupState.EXPANDED, state(200, true))
        assertEquals(MapPopupState.EXPANDED, state(100, true))
        // Down from the expanded height collapses.
        assertEquals(MapPopupState.COLLAPSED, state(300, false))
        assertEquals(MapPopupState.HIDDEN, state(301, true))
    }

    private fun place(imageUrl: String) = CityPoi().apply {
        name = "Test place"
        category = "Museums"
        location = Location("").apply { latitude = 48.8611; longitude = 2.3358 }
        this.imageUrl = imageUrl
        description = "A place"
        openingHours = "Mo-Su 09:00-18:00"
        wifi = true
        phone = "+33 1 23 45 67 89"
        website = "example.org"
        email = "info@example.org"
    }

    /**
     * Advances the main looper by 300 ms and runs whatever falls due, which these tests use to let
     * the popup's animations end.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * A down and an up 50 ms apart at one point, then the main looper is drained so the click's
     * effects run.
     */
    private fun tap(view: View, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Moves in two steps to y + dy before lifting. finish = false skips idling, so the settle
     * animation is still running afterwards.
     */
    private fun drag(view: View, y: Float, dy: Float, finish: Boolean = true) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10f, y + dy / 2, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 10f, y + dy, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 10f, y + dy, 0))
        if (finish) idle()
    }
}
