// Stand-in for the map SDK's Source: a style source known by its id; loads nothing.
package com.mapbox.mapboxsdk.style.sources;

public class Source {

    private final String id;

    public Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
