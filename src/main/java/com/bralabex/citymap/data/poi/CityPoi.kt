package com.bralabex.citymap.data.poi

/**
 * "Airports" appears twice; mapOf keeps the last value, which is 1 either way.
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
