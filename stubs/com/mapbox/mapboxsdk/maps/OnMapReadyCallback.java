// Stand-in for the map SDK's OnMapReadyCallback: receives the MapView's map.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
