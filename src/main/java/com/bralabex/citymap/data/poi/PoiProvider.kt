/*
 * Finds points of interest from a PoiSource, either by free-text search or by matching a known
 * point against nearby entries and an optional polygon. Each search runs on a 10-thread pool, and
 * its callback is then posted to the main thread. Text searches share the lastTextSearch field, so
 * a query that has been replaced by a newer one is dropped after a half-second wait. open must be
 * called before any search, and close releases the source.
 */
package com.bralabex.citymap.data.poi

import android.content.Context
import android.location.Location
import android.util.Log

import com.mapbox.geojson.Polygon
import com.bralabex.citymap.lowercased
import com.bralabex.citymap.utils.PolyUtil

import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.mapsforge.core.model.LatLong

object PoiProvider {

    val dispatcher = Executors.newFixedThreadPool(10).asCoroutineDispatcher()
    private val poiSource = PoiSource()

    fun open(context: Context, asset: String) {
        poiSource.open(context, asset)
    }

    fun close() {
        poiSource.close()
    }

    /**
     * This is written on the caller's thread and read later on pool threads. It is the only state
     * shared between pending text searches.
     */
    private var lastTextSearch = ""

    fun findPointsByText(text: String, myLocation: Location?, onResult: (List<CityPoi>) -> Unit) {
        lastTextSearch = text
        GlobalScope.launch (dispatcher){
            // Debounce: only the latest query is searched
            delay(500)
            // A newer call has changed the field during the delay, so this stale query ends
            // without calling onResult.
            if (text != lastTextSearch) {
                Log.d("Query", "Skip search")
                return@launch
            }
            // Up to 500 raw hits are fetched and then ranked down to 30 results.
            val points = poiSource.findByText(text, 500)
            val cityPoints = points.map {
                CityPoi(it, text)
            }.filteredSearchResults(text, myLocation, limit = 30)
            launch (Dispatchers.Main) {
                onResult(cityPoints)
            }
        }
    }

    fun findPoint(poi: CityPoi, polygon: Polygon?, onResult: (CityPoi?) -> Unit) {
        GlobalScope.launch (dispatcher){
            // With an empty name and no polygon, the result is null and the source is never
            // queried.
            val result = if (poi.name.isNotEmpty() || polygon != null) {
                findNearbyPointInPolygon(poi.name, poi.location, polygon)
            }
            else {
                null
            }
            launch (Dispatchers.Main) {
                onResult(result)
            }
        }
    }

    /**
     * Finds the best POI representing the given location.
     * Prioritizes POIs that match the given name using a stepwise filter and rank-based sorting.
     *
     * @param name The target name to match (can be empty)
     * @param location The center location to search around
     * @param polygon Optional area the POI should lie in or on the edge of
     * @return The best matching POI or null
     */

    private fun findNearbyPointInPolygon(name: String, location: Location, polygon: Polygon?): CityPoi? {
        // Rank is reused here to hold the distance to the location in whole metres.
        val rawPoints = poiSource.findPointsNearby(location.latitude, location.longitude, 20)
        val pois = rawPoints.map { CityPoi(it) }

        pois.forEach {
            // The float distance is truncated, so a point 7.9 m away gets rank 7.
            it.rank = it.location.distanceTo(location).toInt()
        }

        var filtered = if (polygon != null) {
            val polyPoints = polygon.coordinates().first().map { LatLong(it.latitude(), it.longitude()) }

            pois.filter { poi ->
                val latLong = LatLong(poi.location.latitude, poi.location.longitude)

                // A point is dropped only if it is 5 m or more away without a matching name, lies
                // outside the polygon and is not within the 1.0 edge tolerance. A point 4 m away
                // is always kept.
                val tooFar = poi.rank >= 5 && (name.isEmpty() || !poi.hasName(name))
                val outside = !PolyUtil.containsLocation(latLong, polyPoints, false)
                val onEdge = PolyUtil.isLocationOnEdge(latLong, polyPoints, false, 1.0)

                !(tooFar && outside && !onEdge)
            }
        } else {
            // Without a polygon, points under 10 m are kept, and so are farther points whose name
            // matches.
            pois.filter { poi ->
                poi.rank < 10 || poi.hasName(name)
            }
        }.toMutableList()

        if (filtered.size > 1) {
            filtered.sortBy { it.rank }
        }

        // When a name is given, only name-matching points qualify, so an unmatched name returns
        // null even if nearby points exist.
        val poi = if (name.isNotEmpty()) {
            filtered.firstOrNull { it.hasName(name) }
        }
        else
            filtered.firstOrNull()

        return poi?.apply {
            if (address.isBlank()) {
                // Blank fields are filled from the nearest candidates. The first non-blank address
                // is taken, and a blank name is taken from the first named point along with its
                // secondary info. The loop stops once an address is set.
                for (f in filtered) {
                    if (address.isBlank() && !f.address.isBlank())
                        address = f.address
                    if (this.name.isBlank() && !f.name.isBlank()) {
                        this.name = f.name
                        this.copySecondaryInfoFrom(f)
                    }
                    if (address.isNotBlank())
                        break
                }
            }
            if (address.isNotBlank() || this.name.isNotBlank()) {
                // Add additional categories if same poi
                additionalCategories = rawPoints
                    .filter { it.id == id && it.category?.title != category }
                    .mapNotNull { it.category?.title }
                    .toList()
            }
            else {
                // Because apply is inline, this return exits findNearbyPointInPolygon itself,
                // rejecting a point that has neither an address nor a name.
                return null
            }
        }
    }

    /**
     * Results are bucketed by how query tokens match name or address tokens, each bucket is
     * sorted, and the buckets are concatenated in priority order.
     */
    fun List<CityPoi>.filteredSearchResults(query: String, myLocation: Location?, limit: Int): List<CityPoi> {
        val queryTokens = query
            .split(Regex("[\\s,;]+")) // split by space, comma, or semicolon
            .filter { it.isNotBlank() }
            .map { it.lowercased() }

        val exactMatches = mutableListOf<CityPoi>()
        val addressMatches = mutableListOf<CityPoi>()
        val otherMatches = mutableListOf<CityPoi>()

        for (poi in this) {
            val nameTokens = poi.name
                .split(Regex("[\\s,;]+"))
                .filter { it.isNotBlank() }
                .map { it.lowercased() }

            val addressTokens = poi.address
                .split(Regex("[\\s,;]+"))
                .filter { it.isNotBlank() }
                .map { it.lowercased() }

            when {
                // The query "cafe central" matches the name "Central Cafe Vienna". An empty query
                // matches every name, so all points land here.
                nameTokens.containsAll(queryTokens) -> {
                    // Exact name match - highest priority
                    exactMatches.add(poi)
                }
                // The token counts must be equal, so "main 5" matches the address "Main 5" but not
                // "Main 5 Berlin".
                addressTokens.containsAll(queryTokens) && addressTokens.size == queryTokens.size-> {
                    // Address match - second priority
                    addressMatches.add(poi)
                }
                else -> {
                    // Other matches - third priority
                    otherMatches.add(poi)
                }
            }
        }

        // Without a location every distance is 0, so sorting falls back to rank alone. Ties keep
        // the input order because sortWith is stable.
        val comparator = compareBy<CityPoi> { poi ->
            (myLocation?.distanceTo(poi.location) ?: 0f)
        }

        // Names and other matches by rank, then by closest distance; addresses by closest distance
        exactMatches.sortWith(compareBy<CityPoi> { it.rank }.then(comparator))
        addressMatches.sortWith(comparator)
        otherMatches.sortWith(compareBy<CityPoi> { it.rank }.then(comparator))

        // Combine and limit to the given number of results
        return (exactMatches + addressMatches + otherMatches).take(limit)
    }
}
