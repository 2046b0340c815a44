/*
 * Stateless helpers shared across the app: keyboard and view styling calls, dp-to-pixel and
 * screen-height lookups, localized distance and duration text, and Mapbox GeoJSON geometry. The
 * geometry helpers chain together: List<Point>.bounds builds a bounding box, Polygon.bounds feeds
 * it every ring vertex, and Polygon.center and polygon comparison both use that box.
 */
package com.bralabex.citymap

import android.content.Context
import android.location.Location
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import java.util.Locale

fun showKeyboard(view: View, context: Context) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun hideKeyboard(view: View, context: Context) {
    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun dpToPixel(dp: Float, context: Context): Float {
    // Scales by densityDpi over the 160 dpi baseline, e.g. 16 dp on a 480 dpi screen gives 16 * 3
    // = 48 px.
    return dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

@JvmName("dpToPixelOf")
fun Float.dpToPixel(context: Context): Float = dpToPixel(this, context)

fun getFormattedDistance(l1: Location, l2: Location, context: Context): String {
    return l1.distanceTo(l2).formattedDistance(context)
}

@JvmName("formattedDistanceTo")
fun Location.getFormattedDistance(other: Location, context: Context): String =
    getFormattedDistance(this, other, context)

/**
 * The value is in meters, as from Location.distanceTo: under 1000 it is truncated to whole meters
 * (999.9 gives 999), otherwise divided by 1000 and formatted as km (1500 gives 1.5).
 */
fun Float.formattedDistance(context: Context): String {
    return if (this < 1000f) {
        context.getString(R.string.d_meters, this.toInt())
    } else {
        val km = this / 1000
        context.getString(R.string.f_km, km)
    }
}

/**
 * The receiver is a count of seconds, and leftover seconds are dropped once a minute is reached:
 * 3725 gives 1 h 2 min, 125 gives 2 min, 59 gives 59 s.
 */
fun Int.formattedDuration(context: Context): String {
    val hours = this / 3600
    val minutes = (this % 3600) / 60
    return when {
        hours > 0 -> "$hours ${context.getString(R.string.h)} " +
                "$minutes ${context.getString(R.string.min)}"
        minutes > 0 -> "$minutes ${context.getString(R.string.min)}"
        else -> "$this ${context.getString(R.string.s)}"
    }
}

fun String.lowercased(): String {
    return this.lowercase(Locale.ROOT)
}

/**
 * GeoJSON points hold longitude at index 0 and latitude at index 1. An empty list leaves every
 * extreme at 0 and yields a box at 0,0; points (lon 2, lat 1) and (lon 4, lat 3) give north 3,
 * east 4, south 1, west 2.
 */
val List<Point>.bounds: LatLngBounds
    get() {
        var maxLat = 0.0
        var minLat = 0.0
        var maxLon = 0.0
        var minLon = 0.0
        forEach { point ->
            val currLat = point.coordinates()[1]
            val currLon = point.coordinates()[0]
            // All-zero bounds mean no point has been taken yet
            if (minLat == 0.0 && maxLat == 0.0 && minLon == 0.0 && maxLon == 0.0) {
                maxLat = currLat
                minLat = currLat
                maxLon = currLon
                minLon = currLon
            } else {
                if (currLat > maxLat) {
                    maxLat = currLat
                } else if (currLat < minLat) {
                    minLat = currLat
                }
                if (currLon > maxLon) {
                    maxLon = currLon
                } else if (currLon < minLon) {
                    minLon = currLon
                }
            }
        }
        return LatLngBounds.from(maxLat, maxLon, minLat, minLon)
    }

val Polygon.bounds: LatLngBounds
    get() {
        // Flattening joins every ring, holes included, so the box covers all vertices.
        val points = coordinates().flatten()
        return points.bounds
    }

val Polygon.center: Location
    get() {
        // This is the middle of the bounding box, not the polygon's centroid.
        val bounds = this.bounds
        return Location("").apply {
            latitude = bounds.center.latitude
            longitude = bounds.center.longitude
        }
    }

/**
 * Lets polygons be compared with < and > by bounding-box area, so a 1x2 degree box ranks above a
 * 1x1 box.
 */
operator fun Polygon.compareTo(other: Polygon): Int {
    val b1 = this.bounds
    val b2 = other.bounds
    val a1 = (b1.latNorth - b1.latSouth) * (b1.lonEast - b1.lonWest)
    val a2 = (b2.latNorth - b2.latSouth) * (b2.lonEast - b2.lonWest)
    // Areas are in squared degrees, so most differences are below 1 and only their sign counts.
    return a1.compareTo(a2)
}

fun View.addRipple() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}

fun getScreenHeight(context: Context): Int {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics.heightPixels
}

/**
 * Compares latitude and longitude with exact double equality; altitude, time and accuracy are
 * ignored.
 */
fun Location.latLngEquals(location: Location): Boolean {
    return latitude == location.latitude && longitude == location.longitude
}
