/*
 * Display states a map popup reports to its listener.
 */
package com.bralabex.citymap.ui.components

enum class MapPopupState {
    HIDDEN,
    LOADING,
    EXPANDED,
    COLLAPSED,
    CHANGING,
    ANIMATING,
}
