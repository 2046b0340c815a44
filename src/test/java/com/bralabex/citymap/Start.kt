/*
 * Starts the app under Robolectric's native graphics with a local directions server, then prints
 * the visible view tree with ids and texts and saves the window as a PNG. The route host is set
 * before the activity starts, so any route request goes to that server. The server is stopped only
 * when everything before it succeeds.
 */
package com.bralabex.citymap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralabex.citymap.location.Route
import directions.DirectionsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, prints what the screen shows and writes it to
 * target/screen.png. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val directions = DirectionsServer(0).apply { start() }
        Route.directionsHost = directions.host()
        val activity = TestApp.startMain().get()
        println("Directions server at ${directions.host()}, map style loaded, POI database open")

        val root = activity.window.decorView
        printViews(root, 0)
        // The bitmap takes the decor view's size after setup. Native graphics mode makes draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
        directions.stop()
    }

    private fun printViews(view: View, depth: Int) {
        // A view that is not visible hides its whole subtree, so the walk stops there.
        if (view.visibility != View.VISIBLE) return
        // Ids without a resource entry throw, and that view prints without "#id". Views with no id
        // are skipped the same way.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (if (id.isEmpty()) "" else " #$id") + text)
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { printViews(group.getChildAt(it), depth + 1) } }
    }
}
