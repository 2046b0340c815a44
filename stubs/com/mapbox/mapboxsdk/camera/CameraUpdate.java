// Stand-in for the map SDK's CameraUpdate: either a camera position to move to, or bounds to fit
// with padding in pixels. MapboxMap applies it.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition cameraPosition;
    private final LatLngBounds bounds;
    private final int[] padding;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        this.bounds = null;
        this.padding = null;
    }

    CameraUpdate(LatLngBounds bounds, int[] padding) {
        this.cameraPosition = null;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The position to move to, or null when this update fits bounds. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The bounds to fit, or null when this update is a position. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** Left, top, right, bottom padding in pixels for the bounds. */
    public int[] getPadding() {
        return padding;
    }
}
