/*
 * Callbacks that report the steps of a search, from start to back.
 */
package com.bralabex.citymap.ui.components

interface SearchListener {
    fun onSearchStarted()
    fun onSearchConfirmed()
    fun onSearchQuery(query: String)
    fun onSearchCancelled()
    fun onSearchBack()
}
