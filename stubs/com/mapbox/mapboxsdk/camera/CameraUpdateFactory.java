// Stand-in for the map SDK's CameraUpdateFactory: builds the camera updates MapboxMap applies.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(new CameraPosition.Builder().target(latLng).build());
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop,
                                               int paddingRight, int paddingBottom) {
        return new CameraUpdate(bounds, new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom});
    }
}
