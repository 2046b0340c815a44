/*
 * Tests Route with a MockWebServer set as Route.directionsHost. build fetches a walking route,
 * puts the returned geometry between the start and end, and marks the route offline when the
 * geometry is empty. Only the answer to the newest request is used. correct either trims the route
 * to the current location or fetches it again. getDetails sums the legs, and the route end
 * persists in preferences. MainViewModel must not show a late build of a route that was deleted or
 * replaced meanwhile.
 */
package com.bralabex.citymap.location

import android.location.Location
import android.os.Looper
import com.bralabex.citymap.TestApp
import com.bralabex.citymap.data.poi.CityPoi
import com.bralabex.citymap.ui.main.MainViewModel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RouteTest {
    private val server = MockWebServer()
    private val start = loc(48.8566, 2.3522)
    private val end = loc(48.8611, 2.3358)
    private val corner = loc(48.8566, 2.3358)

    private fun loc(lat: Double, lon: Double) = Location("").apply { latitude = lat; longitude = lon }
    private fun List<Location>.latLons() = map { listOf(it.latitude, it.longitude) }
    /**
     * Writes a directions answer whose single route lists the points in longitude, latitude order.
     */
    private fun geometry(vararg points: Location) = MockResponse().setBody(
        """{"routes":[{"geometry":{"coordinates":[${points.joinToString { "[${it.longitude},${it.latitude}]" }}]}}]}""")

    // Builds (or corrects) and waits for onReady; returns how often it was called.
    private fun ready(job: (() -> Unit) -> Unit): Int {
        // Counted atomically because onReady runs on an OkHttp thread.
        val calls = AtomicInteger()
        job { calls.incrementAndGet() }
        TestApp.idleUntil { calls.get() > 0 }
        return calls.get()
    }

    @Before
    fun startServer() {
        server.start()
        // The base URL ends in a slash and request paths start with one, so the trailing slash is
        // trimmed.
        Route.directionsHost = server.url("").toString().trimEnd('/')
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun responseGeometryBecomesTheRouteFromStartToEnd() {
        val route = Route(start, end, null)
        server.enqueue(geometry(corner))
        ready(route::build)
        // The returned corner sits between the start and end, which the route adds itself.
        assertEquals(listOf(start, corner, end).latLons(), route.points.latLons())
        assertFalse(route.offline)
        // Coordinates go longitude first, start then end, under the walking profile.
        assertTrue(server.takeRequest().path!!.startsWith("/directions/v5/mapbox/walking/2.3522,48.8566;2.3358,48.8611?"))

        server.enqueue(geometry(corner, end))
        ready(route::build)
        // A geometry that already ends at the end point does not repeat it.
        assertEquals(listOf(start, corner, end).latLons(), route.points.latLons())

        server.enqueue(geometry())
        ready(route::build)
        // An empty geometry marks the route offline and keeps the points it had.
        assertTrue(route.offline)
        assertEquals(listOf(start, corner, end).latLons(), route.points.latLons())
    }

    @Test
    fun aResponseToAnOlderBuildIsDropped() {
        val released = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            // Only requests from the first start, at longitude 2.3522, are held until released.
            // Every other request gets the corner at once.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.contains("/2.3522,")) { released.await(); geometry(start) } else geometry(corner)
        }
        val route = Route(start, end, null)
        val calls = AtomicInteger()
        route.build { calls.incrementAndGet() }
        TestApp.idleUntil { server.requestCount == 1 }
        route.startLocation = loc(48.8600, 2.3400)
        route.build { calls.incrementAndGet() }
        // The second build, from the moved start, is answered first.
        TestApp.idleUntil { calls.get() == 1 }
        released.countDown()
        // OkHttp names its thread after the call while running it and the callback.
        TestApp.idleUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } }
        // When the held first answer finally arrives, it calls onReady no more and leaves the
        // second build's points.
        assertEquals(1, calls.get())
        assertEquals(listOf(route.startLocation, corner, end).latLons(), route.points.latLons())
    }

    @Test
    fun aLateBuildOfADeletedOrReplacedRouteIsNotShown() {
        val released = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            // Requests to the first destination are held, and the request to corner is answered at
            // once.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.contains(";2.3358,48.8611")) { released.await(); geometry(end) } else geometry(corner)
        }
        val context = RuntimeEnvironment.getApplication()
        val model = MainViewModel()
        model.buildRoute(start, CityPoi().apply { location = end }, context)
        TestApp.idleUntil { server.requestCount == 1 }
        model.deleteRoute(context)
        // Deleting the route also clears the saved one.
        assertNull(Route.fromPreferences(start, context))

        model.buildRoute(start, CityPoi().apply { location = corner }, context)
        TestApp.idleUntil { model.route.value != null }
        released.countDown()
        TestApp.idleUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } }
        // Runs anything the late answer posted to the main thread before checking.
        shadowOf(Looper.getMainLooper()).idle()
        // The route shown still ends at corner, not at the released first destination.
        assertSame(corner, model.route.value!!.endLocation)
    }

    @Test
    fun correctTrimsNearTheRouteAndRebuildsOffItOrWhenOffline() {
        // Points 0 to 1 lead from my location onto the route, so correct skips that leg.
        val route = Route(start, end, null)
        server.enqueue(geometry(start, corner))
        ready(route::build)

        val beside = loc(48.85665, 2.3450) // 5 m from the first leg
        // beside is close enough to the start–corner leg, so correct calls onReady once and sends
        // no new request.
        assertEquals(1, ready { route.correct(beside, it) })
        assertEquals(1, server.requestCount)
        assertEquals(4, route.points.size)
        // The trimmed route is the location itself, then its foot on the leg (the leg's latitude,
        // the location's longitude), then the rest from corner.
        assertSame(beside, route.points[0])
        assertEquals(48.8566, route.points[1].latitude, 1e-6)
        assertEquals(2.3450, route.points[1].longitude, 1e-6)
        assertEquals(listOf(corner, end).latLons(), route.points.drop(2).latLons())

        val away = loc(48.8580, 2.3450) // 155 m off
        server.enqueue(geometry(corner))
        ready { route.correct(away, it) }
        assertEquals(2, server.requestCount)
        // Off the route, correct fetches again from the location.
        assertEquals(listOf(away, corner, end).latLons(), route.points.latLons())

        server.enqueue(geometry())
        ready(route::build) // offline, the points kept
        server.enqueue(geometry(corner))
        // An offline route is fetched again even near its last leg, and the answer makes it online
        // again.
        ready { route.correct(loc(48.8590, 2.33585), it) } // 4 m from the last leg
        assertEquals(4, server.requestCount)
        assertFalse(route.offline)
    }

    @Test
    fun detailsAreTheLengthAlongThePointsAtFiveKmPerHour() {
        val straight = Route(start, end, null).getDetails()
        // Before any build, the route is the straight line from start to end.
        assertEquals(start.distanceTo(end), straight.distance, 0.01f)

        val route = Route(start, end, null)
        server.enqueue(geometry(corner))
        ready(route::build)
        val details = route.getDetails()
        assertEquals(start.distanceTo(corner) + corner.distanceTo(end), details.distance, 0.01f)
        // 0.72 s per metre is 5 km/h (3600 s / 5000 m), so 1000 m take 720 s.
        assertEquals((details.distance * 0.72f).toInt(), details.duration)
    }

    @Test
    fun theRouteEndIsKeptInPreferencesUntilRemoved() {
        val context = RuntimeEnvironment.getApplication()
        assertNull(Route.fromPreferences(start, context))
        Route(start, end, "Louvre").saveToPreferences(context)
        val restored = Route.fromPreferences(corner, context)!!
        // The restored route keeps the given start object and the saved end and name.
        assertSame(corner, restored.startLocation)
        assertEquals(listOf(corner, end).latLons(), restored.points.latLons())
        assertEquals("Louvre", restored.destinationName)
        restored.removeFromPreferences(context)
        assertNull(Route.fromPreferences(start, context))
    }
}
