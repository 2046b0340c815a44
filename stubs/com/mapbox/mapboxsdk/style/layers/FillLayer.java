// Stand-in for the map SDK's FillLayer: a layer that would fill polygons of its source; draws nothing.
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {

    public FillLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public FillLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }
}
