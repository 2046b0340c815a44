/*
 * Callbacks for map taps (either value may be null) and style loading.
 */
package com.bralabex.citymap.ui.main

import com.mapbox.geojson.Polygon
import com.bralabex.citymap.data.poi.CityPoi

interface CityMapListener {
    fun onMapClicked(poi: CityPoi?, polygon: Polygon?)
    fun onStyleLoaded()
}
