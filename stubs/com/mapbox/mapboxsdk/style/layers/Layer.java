// Stand-in for the map SDK's Layer: a style layer with its id, source id and the properties set on
// it; draws nothing.
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    public Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.getName(), value);
        }
    }

    /** Stand-in only: the value last set for a property name such as "fill-opacity", or null. */
    public PropertyValue<?> getProperty(String name) {
        return properties.get(name);
    }
}
