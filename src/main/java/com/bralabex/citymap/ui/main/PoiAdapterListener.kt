/*
 * Callback to which PoiAdapter passes the place in a tapped row.
 */
package com.bralabex.citymap.ui.main

import com.bralabex.citymap.data.poi.CityPoi

interface PoiAdapterListener {
    fun onPoiSelected(poi: CityPoi)
}
