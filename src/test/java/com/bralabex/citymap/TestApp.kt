package com.bralabex.citymap

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.bralabex.citymap.data.poi.PoiProvider
import com.bralabex.citymap.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Starts the app as Android does: the lifecycle provider of the manifest first, so the process
 * lifecycle reaches CityMapProject, then MainActivity, until its map style has loaded and the POI
 * database is open.
 */
object TestApp {
    fun startMain(): ActivityController<MainActivity> {
        RuntimeEnvironment.getApplication().contentResolver
            .acquireContentProviderClient("com.bralabex.citymap.lifecycle-process")?.close()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { controller.get().map?.map?.style != null && poiDatabaseOpen() }
        return controller
    }

    fun poiDatabaseOpen(): Boolean {
        val source = PoiProvider::class.java.getDeclaredField("poiSource")
            .apply { isAccessible = true }.get(PoiProvider)
        return source.javaClass.getDeclaredField("db").apply { isAccessible = true }.get(source) != null
    }

    private var fixes = 0L

    // A GPS fix through Robolectric's LocationManager, delivered on the main looper. The engine
    // takes one every 5 s at most, so each is stamped 10 s after the last.
    fun fix(lat: Double, lon: Double) {
        fixes++
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 5f
                time = 1_700_000_000_000 + fixes * 10_000; elapsedRealtimeNanos = fixes * 10_000_000_000
            })
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Runs the main looper, its clock moving with real time, until the condition holds.
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
