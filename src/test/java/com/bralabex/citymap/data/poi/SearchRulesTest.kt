/*
 * Tests the search side of the POI data. filteredSearchResults orders and limits matches, and a
 * CityPoi built from a mapsforge PointOfInterest picks its name and address from the tags.
 * PoiSource.findByText returns rows from the bundled city database, and PoiProvider drops the
 * answer to a text query once a newer one has started. The test places differ only in latitude, so
 * their distance from here grows with it.
 */
package com.bralabex.citymap.data.poi

import android.location.Location
import com.bralabex.citymap.TestApp
import com.bralabex.citymap.data.poi.PoiProvider.filteredSearchResults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.Tag
import org.mapsforge.poi.storage.DoubleLinkedPoiCategory
import org.mapsforge.poi.storage.PointOfInterest
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    private fun poi(name: String, address: String, rank: Int, lat: Double) = CityPoi().also {
        it.name = name; it.address = address; it.rank = rank; it.location.latitude = lat
    }

    @Test
    fun resultsRankExactNamesThenSameSizeAddressesThenTheRestByRankThenDistance() {
        val here = Location("").apply { latitude = 0.0 }
        val far = poi("Rue Rivoli Bar", "", 2, 0.02)
        val ranked = poi("Cafe, Rue; Rivoli", "", 1, 0.03)
        val near = poi("Rue Rivoli Bar", "", 2, 0.01)
        val addressFar = poi("A", "Rue Rivoli", 1, 0.02)
        val addressNear = poi("B", "rue  rivoli", 9, 0.01)
        val longerAddress = poi("C", "Rue Rivoli, 9", 2, 0.0)
        val other = poi("Rivoli", "", 1, 0.05)
        val all = listOf(other, longerAddress, addressFar, far, addressNear, near, ranked)
        // Names holding both query words, whatever the punctuation or case, come first by rank,
        // then by distance: ranked, near, far. Addresses with just those two words come next,
        // ignoring case and extra spaces, nearer first: addressNear before addressFar despite rank
        // 9. The rest follow by rank, so other's rank 1 beats longerAddress, whose ", 9" makes it
        // no longer the same size.
        assertEquals(listOf(ranked, near, far, addressNear, addressFar, other, longerAddress),
            all.filteredSearchResults("RUE rivoli", here, 10))
        // A limit of 3 cuts the list after the three name matches.
        assertEquals(listOf(ranked, near, far), all.filteredSearchResults("rue rivoli", here, 3))
        // Without a location only the rank orders
        assertEquals(listOf(ranked, far, near), listOf(far, ranked, near).filteredSearchResults("rivoli", null, 3))
    }

    @Test
    fun aFoundPlaceIsNamedByTheVariantWithTheMostQueryWords() {
        val tags = setOf(Tag("n", "Musée du Louvre"), Tag("tn", "Musee du Louvre"), Tag("en", "Louvre Museum"), Tag("s", "Rue de Rivoli"))
        val louvre = PointOfInterest(1, 48.86, 2.33, tags, setOf(DoubleLinkedPoiCategory("Museums", null)))
        // Each query picks the tag variant that holds most of its words. Both words occur only in
        // the en value, and the unaccented musee only in tn. The accented query, or no query,
        // leaves the n value.
        assertEquals("Louvre Museum", CityPoi(louvre, "louvre museum").name)
        assertEquals("Musee du Louvre", CityPoi(louvre, "musee louvre").name)
        assertEquals("Musée du Louvre", CityPoi(louvre, "musée").name)
        assertEquals("Musée du Louvre", CityPoi(louvre).name)
        // The s tag becomes the address.
        assertEquals("Rue de Rivoli", CityPoi(louvre, "louvre").address)
    }

    @Test
    fun findByTextKeepsRowsWhoseNameOrAddressHoldsEveryWord() {
        val source = PoiSource()
        source.open(RuntimeEnvironment.getApplication(), "city.poi.zip")
        // open fills the private db field asynchronously, so the test polls it by reflection
        // before querying.
        val db = PoiSource::class.java.getDeclaredField("db").apply { isAccessible = true }
        TestApp.idleUntil { db.get(source) != null }
        fun ids(text: String) = source.findByText(text, 500).map { it.id }.sorted()
        assertEquals(listOf(1L, 16L, 25L), ids("RIVOLI"))
        assertEquals(listOf(16L), ids("rivoli, 228"))
        // Two rows share id 10, and both are returned.
        assertEquals(listOf(10L, 10L), ids("shakespeare"))
        // The SQL finds these words in descriptions only
        assertEquals(listOf<Long>(), ids("seine"))
        assertEquals(listOf<Long>(), ids("louvre mona"))
        // A blank query matches nothing.
        assertEquals(listOf<Long>(), ids(" "))
        source.close()
    }

    @Test
    fun anOvertakenQueryIsDropped() {
        PoiProvider.open(RuntimeEnvironment.getApplication(), "city.poi.zip")
        TestApp.idleUntil { TestApp.poiDatabaseOpen() }
        var first: List<CityPoi>? = null
        var second: List<CityPoi>? = null
        PoiProvider.findPointsByText("louvre", null) { first = it }
        PoiProvider.findPointsByText("orsay", null) { second = it }
        // Waiting for the pool to have no active thread means the first query's work has also
        // ended. Idling the main looper afterwards delivers anything it posted.
        val pool = PoiProvider.dispatcher.executor as ThreadPoolExecutor
        TestApp.idleUntil { second != null && pool.activeCount == 0 }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("Musée d'Orsay"), second!!.map { it.name })
        // The first callback never fires, because the second query overtook it.
        assertNull(first)
    }
}
