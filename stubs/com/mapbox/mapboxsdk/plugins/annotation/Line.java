// Stand-in for the annotation plugin's Line: a polyline of LatLngs; drawn by nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Line {

    private List<LatLng> latLngs;
    private Float lineOpacity;

    Line(LineOptions options) {
        setLatLngs(options.latLngs);
        this.lineOpacity = options.lineOpacity;
    }

    /** A mutable copy kept by the line: changes show after setLatLngs and update. */
    public List<LatLng> getLatLngs() {
        return latLngs;
    }

    public void setLatLngs(List<LatLng> latLngs) {
        this.latLngs = latLngs == null ? new ArrayList<LatLng>() : new ArrayList<>(latLngs);
    }

    public Float getLineOpacity() {
        return lineOpacity;
    }

    public void setLineOpacity(Float lineOpacity) {
        this.lineOpacity = lineOpacity;
    }
}
