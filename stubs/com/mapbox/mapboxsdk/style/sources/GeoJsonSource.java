// Stand-in for the map SDK's GeoJsonSource: keeps the features last set on it; draws nothing.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;

public class GeoJsonSource extends Source {

    private FeatureCollection featureCollection;

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        this.featureCollection = featureCollection;
    }

    /** Stand-in only: the features last set, or null. */
    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }
}
