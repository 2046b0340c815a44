// Stand-in for the map SDK's PropertyValue: a style property name and its value.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {

    private final String name;
    private final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
