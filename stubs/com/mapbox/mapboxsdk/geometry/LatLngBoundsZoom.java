// Stand-in for what the map SDK's MapboxMap.getLatLngBoundsZoomFromCamera returns: the area a camera shows.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBoundsZoom {

    private final LatLngBounds latLngBounds;

    public LatLngBoundsZoom(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    public LatLngBounds getLatLngBounds() {
        return latLngBounds;
    }
}
