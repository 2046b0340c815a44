/*
 * Pairs a route's length in metres with walking time in seconds.
 */
package com.bralabex.citymap.location

data class RouteDetails(val distance: Float, val duration: Int)
