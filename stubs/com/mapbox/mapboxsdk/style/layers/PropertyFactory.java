// Stand-in for the map SDK's PropertyFactory: makes the layer property values the app sets.
package com.mapbox.mapboxsdk.style.layers;

public final class PropertyFactory {

    private PropertyFactory() {
    }

    public static PropertyValue<Integer> fillColor(int color) {
        return new PropertyValue<>("fill-color", color);
    }

    public static PropertyValue<Float> fillOpacity(Float opacity) {
        return new PropertyValue<>("fill-opacity", opacity);
    }
}
