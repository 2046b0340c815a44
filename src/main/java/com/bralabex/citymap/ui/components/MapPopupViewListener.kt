/*
 * Callbacks from a map popup: clicks, height and state changes, and route requests to a place.
 */
package com.bralabex.citymap.ui.components

import com.bralabex.citymap.data.poi.CityPoi

interface MapPopupViewListener {
    fun onMapPopupClicked()

    fun onMapPopupHeightChanged(height: Int)

    fun onMapPopupStateChanged(state: MapPopupState)

    fun onMapPopupRouteClicked(to: CityPoi)
}
