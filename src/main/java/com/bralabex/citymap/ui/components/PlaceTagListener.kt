/*
 * Lets the owner decide whether a place tag click gets handled.
 */
package com.bralabex.citymap.ui.components

interface PlaceTagListener {
    fun shouldHandlePlaceTagClick(): Boolean
}
