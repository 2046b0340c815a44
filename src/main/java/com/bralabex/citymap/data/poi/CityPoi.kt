/*
 * Turns map search results into CityPoi records along two paths: one reads a mapsforge
 * PointOfInterest's tags and categories, the other reads a Mapbox GeoJSON Feature's geometry and
 * properties. Both fill the same mutable fields and a numeric rank, taken from categoryRanks for
 * POI-store records and from the geometry type for features. When a search query is given, the
 * stored name is picked among the name variants by how many query words each contains. Derived
 * getters then choose a display name, a category list and an icon from the stored fields.
 */
package com.bralabex.citymap.data.poi

import android.location.Location
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.bralabex.citymap.R
import com.bralabex.citymap.center
import org.mapsforge.poi.storage.PointOfInterest

/**
 * Rank per category title; titles missing here get 24 in the constructor, while createFromFeature
 * assigns 1 to 3 directly.
 */
val categoryRanks = mapOf(
    "Attractions" to 1,
    "Museums" to 1,
    "Viewpoints" to 1,
    "Zoos" to 1,
    "Theme parks" to 1,
    "Restaurants" to 2,
    "Cafes" to 2,
    "Hospitals" to 3,
    "Arts centers" to 3,
    "Fountains" to 3,
    "Theatres and operas" to 2,
    "Airports" to 1,
    "Parks" to 2,
    "Stadiums" to 3,
    "Towns" to 1,
    "Villages" to 1,
    "Airports" to 1
)

class CityPoi() {

    // Property initializers run before this body, so every field it sets replaces the default.
    // Tags are looked up by key and the first match wins; a missing tag leaves an empty string for
    // names and null for optional details.
    constructor(poi: PointOfInterest, query: String = "") : this() {
        id = poi.id

        if (query.isEmpty()) {
            name = poi.tags.firstOrNull { it.key == "n" }?.value ?: ""
            transliteratedName = poi.tags.firstOrNull { it.key == "tn" }?.value ?: ""
            englishName = poi.tags.firstOrNull { it.key == "en" }?.value ?: ""
        } else {
            // With a query, only name is chosen; transliteratedName and englishName keep their
            // empty defaults.
            setupName(poi, query)
        }
        setupAddress(poi)
        location = Location("").apply {
            latitude = poi.latitude
            longitude = poi.longitude
        }
        // The POI must carry at least one category, since first() throws on an empty collection;
        // only the first category and its parent are used.
        category = poi.categories.first().title
        parentCategory = poi.categories.first().parent?.title
        rank = categoryRanks[category] ?: 24
        description = poi.tags.firstOrNull { it.key == "d" }?.value
        email = poi.tags.firstOrNull { it.key == "e" }?.value
        phone = poi.tags.firstOrNull { it.key == "p" }?.value
        imageUrl = poi.tags.firstOrNull { it.key == "i" }?.value
        website = poi.tags.firstOrNull { it.key == "w" }?.value
        // True only for an ia tag whose value is exactly wlan.
        wifi = poi.tags.any { it.key == "ia" && it.value == "wlan" }
        openingHours = poi.tags.firstOrNull { it.key == "oh" }?.value
    }

    var id: Long = 0
    var name = ""
    var transliteratedName = ""
    var englishName = ""
    var address = ""
    var category = ""
    var parentCategory: String? = null
    var additionalCategories = listOf<String>()
    var location = Location("")
    var rank = 24
    var description: String? = null
    var email: String? = null
    var phone: String? = null
    var imageUrl: String? = null
    var website: String? = null
    var wifi = false
    var openingHours: String? = null

    // Unnamed entries show their address, which may itself be empty.
    val displayName
        get() = if (name.isNotBlank()) name else address

    // The parameter shadows the property, so this.name is the stored name; a blank argument never
    // matches, even against an empty stored name.
    fun hasName(name: String) =
        name.isNotBlank()
                && (this.name == name || transliteratedName == name || englishName == name)

    // The primary category comes first, then the additional ones, and every Address entry is
    // removed wherever it appears.
    fun getCategories() : List<String>{
        val categories = mutableListOf(category)
        categories.addAll(additionalCategories)
        return categories.filter { it != "Address" }
    }

    // Uses the name variant that contains the most words of the search query
    private fun setupName(
        poi: PointOfInterest,
        query: String,
    ) {
        // Splits on runs of whitespace, commas and semicolons and drops blank tokens, so "old
        // town, hall" gives old, town and hall.
        val searchWords = query.split(Regex("[\\s,;]+"))
            .filter { it.isNotBlank() }
        val nameWeights = HashMap<String, Int>()
        poi.tags.filter { it.key == "n" || it.key == "tn" || it.key == "en" }
            .forEach { tag ->
                var weight = 0
                searchWords.forEach { search ->
                    if (tag.value.contains(search, true)) {
                        weight++
                    }
                }
                // Keyed by the tag text, so identical variants collapse into one entry.
                nameWeights[tag.value] = weight
            }
        // Ties go to whichever entry the HashMap iterates first, and a POI with no name tags ends
        // up with an empty name.
        val bestName = nameWeights.entries.maxByOrNull { it.value }
        name = bestName?.key ?: ""
    }

    // Builds "street, house"; a house tag without a street tag leaves the address empty.
    private fun setupAddress(poi: PointOfInterest) {
        val street = poi.tags.firstOrNull { it.key == "s" }
        if (street != null) {
            address = street.value
            val house = poi.tags.firstOrNull { it.key == "h" }
            if (house != null) {
                address += ", ${house.value}"
            }
        }
    }

    // The parent category is checked first, so every Shops or Bicycle related entry gets that icon
    // whatever its own category; other entries map by category and fall back to the small map
    // marker.
    val imageResId: Int
        get() = when(parentCategory){
            "Shops" -> R.drawable.ic_shop_15
            "Bicycle related" -> R.drawable.ic_bicycle_15
            else -> when(category){
                "Fast food restaurants" -> R.drawable.ic_restaurant_15
                "Cafes" -> R.drawable.ic_cafe_15
                "Restaurants" -> R.drawable.ic_restaurant_15
                "Food counter areas" -> R.drawable.ic_restaurant_15
                "Public grills" -> R.drawable.ic_restaurant_15
                "Bars" -> R.drawable.ic_bar_15
                "Ice cream shops" -> R.drawable.ic_ice_cream_15
                "Pubs" -> R.drawable.ic_beer_15
                "Beer gardens" -> R.drawable.ic_beer_15
                "ATMs and cash points" -> R.drawable.ic_bank_15
                "Banks" -> R.drawable.ic_bank_15
                "College campus or buildings" -> R.drawable.ic_college_15
                "University campus or buildings" -> R.drawable.ic_college_15
                "Post offices" -> R.drawable.ic_post_15
                "Post boxes" -> R.drawable.ic_post_15
                "Castles" -> R.drawable.ic_castle_15
                "Fountains" -> R.drawable.ic_attraction_15
                "Zoos" -> R.drawable.ic_zoo_15
                "Cinemas" -> R.drawable.ic_cinema_15
                "Currency exchange places" -> R.drawable.ic_bank_15
                "Towers" -> R.drawable.ic_castle_15
                "Police stations" -> R.drawable.ic_police_15
                "Bus stations" -> R.drawable.ic_bus_15
                "Swimming pools" -> R.drawable.ic_swimming_15
                "Airport gates" -> R.drawable.ic_airport_15
                "Attractions" -> R.drawable.ic_attraction_15
                "School grounds" -> R.drawable.ic_school_15
                "Nature reserves" -> R.drawable.ic_park_15
                "Car washing stations" -> R.drawable.ic_car_15
                "Arts centers" -> R.drawable.ic_art_gallery_15
                "Town halls" -> R.drawable.ic_town_hall_15
                "Bus stops" -> R.drawable.ic_bus_15
                "Museums" -> R.drawable.ic_museum_15
                "Public libraries" -> R.drawable.ic_library_15
                "Camp sites" -> R.drawable.ic_campsite_15
                "Artworks" -> R.drawable.ic_attraction_15
                "Alpine huts" -> R.drawable.ic_lodging_15
                "Hotels" -> R.drawable.ic_lodging_15
                "Motels" -> R.drawable.ic_lodging_15
                "Guest houses" -> R.drawable.ic_lodging_15
                "Hostels" -> R.drawable.ic_lodging_15
                "Taxi stands" -> R.drawable.ic_car_15
                "Helipads" -> R.drawable.ic_airport_15
                "Car rental stations" -> R.drawable.ic_car_15
                "Bicycle rental stations" -> R.drawable.ic_bicycle_15
                "Bicycle parking places" -> R.drawable.ic_bicycle_15
                "Car parks" -> R.drawable.ic_car_15
                "Electric vehicle charging facilities" -> R.drawable.ic_car_15
                "Car sharing stations" -> R.drawable.ic_car_15
                "Gardens" -> R.drawable.ic_park_15
                "Parks" -> R.drawable.ic_park_15
                "Water parks" -> R.drawable.ic_swimming_15
                "Airports" -> R.drawable.ic_airport_15
                "Airport terminals" -> R.drawable.ic_airport_15
                "Terminals" -> R.drawable.ic_airport_15
                "Memorials" -> R.drawable.ic_attraction_15
                "Forts" -> R.drawable.ic_attraction_15
                "Nursing homes" -> R.drawable.ic_hospital_15
                "Pharmacies" -> R.drawable.ic_hospital_15
                "Hospitals" -> R.drawable.ic_hospital_15
                "Dentists" -> R.drawable.ic_hospital_15
                "Doctor practices" -> R.drawable.ic_hospital_15
                "Kindergartens" -> R.drawable.ic_school_15
                "Churches, mosques, temples" -> R.drawable.ic_attraction_15
                "Monuments" -> R.drawable.ic_monument_15
                "Ruins" -> R.drawable.ic_castle_15
                "Viewpoints" -> R.drawable.ic_attraction_15
                "City gates" -> R.drawable.ic_attraction_15
                "Stadiums" -> R.drawable.ic_stadium_15
                "Theatres and operas" -> R.drawable.ic_theatre_15
                "Fuel stations" -> R.drawable.ic_fuel_15
                "Theme parks" -> R.drawable.ic_attraction_15
                else -> R.drawable.map_marker_small
            }
        }

    // Copies only the detail fields; id, names, address, location, categories and rank stay as
    // they are.
    fun copySecondaryInfoFrom(p: CityPoi) {
        description = p.description
        email = p.email
        phone = p.phone
        website = p.website
        imageUrl = p.imageUrl
        openingHours = p.openingHours
        wifi = p.wifi
    }

    companion object {
        /**
         * Returns null when the geometry is missing or is neither a Point nor a Polygon, when both
         * the name:latin and housenumber properties are absent, or when a point lacks exactly two
         * coordinates. The id stays 0 and the category stays empty.
         */
        fun createFromFeature(f: Feature): CityPoi? {
            if (f.geometry() == null)
                return null
            if (f.geometry() !is Point && f.geometry() !is Polygon)
                return null
            val label = f.properties()?.get("name:latin")?.asString
            val house = f.properties()?.get("housenumber")?.asString
            if (label == null && house == null)
                return null
            val poi = CityPoi()
            poi.name = label ?: ""
            poi.address = house ?: ""
            if (f.geometry() is Point) {
                val p = f.geometry() as Point
                // GeoJSON puts longitude before latitude; a point that also carries altitude has
                // three coordinates and is rejected.
                if (p.coordinates().size != 2)
                    return null
                poi.location.latitude = p.coordinates()[1]
                poi.location.longitude = p.coordinates()[0]
                // A named point ranks 1 and an address-only point ranks 2; polygons below always
                // rank 3.
                if (poi.name.isNotEmpty())
                    poi.rank = 1
                else
                    poi.rank = 2
            } else if (f.geometry() is Polygon) {
                val g = f.geometry() as Polygon
                // The location is the bounding-box center from Polygon.center, not a true
                // centroid.
                poi.location = g.center
                poi.rank = 3
            }
            return poi
        }
    }
}
