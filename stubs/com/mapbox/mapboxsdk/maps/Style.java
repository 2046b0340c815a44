// Stand-in for the map SDK's Style: the sources and layers read from a style JSON plus those added
// later, and the images added; draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Drawable> images = new HashMap<>();

    /** Builds the style from a style JSON: "sources" (geojson ones become GeoJsonSource) and "layers". */
    Style(String json) throws JSONException {
        JSONObject style = new JSONObject(json);
        JSONObject jsonSources = style.optJSONObject("sources");
        if (jsonSources != null) {
            Iterator<String> ids = jsonSources.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                String type = jsonSources.getJSONObject(id).optString("type");
                addSource("geojson".equals(type) ? new GeoJsonSource(id) : new Source(id));
            }
        }
        JSONArray jsonLayers = style.optJSONArray("layers");
        if (jsonLayers != null) {
            for (int i = 0; i < jsonLayers.length(); i++) {
                JSONObject layer = jsonLayers.getJSONObject(i);
                String id = layer.getString("id");
                String sourceId = layer.optString("source", null);
                addLayer("fill".equals(layer.optString("type")) ? new FillLayer(id, sourceId) : new Layer(id, sourceId));
            }
        }
    }

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    private void addLayer(Layer layer) {
        layers.add(layer);
    }

    /** Adds the layer just above the layer named below, or on top when there is no such layer. */
    public void addLayerAbove(Layer layer, String below) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) {
                layers.add(i + 1, layer);
                return;
            }
        }
        layers.add(layer);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    /** Stand-in only: the layers from bottom to top. */
    public List<Layer> getLayers() {
        return layers;
    }

    public void addImage(String name, Drawable image) {
        images.put(name, image);
    }

    /** Stand-in only: the image added under this name, or null. */
    public Drawable getImage(String name) {
        return images.get(name);
    }

    public static class Builder {

        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        public String getUri() {
            return uri;
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
