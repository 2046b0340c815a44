// Stand-in for the map SDK's CameraPosition: a target and a zoom. A field left unset (target null,
// zoom NaN) keeps the map's current value when the position is moved to.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom;
    }

    public static final class Builder {

        private LatLng target;
        private double zoom = Double.NaN;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
