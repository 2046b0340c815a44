// Stand-in for the map SDK's Property: the style property constants the app uses.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String ICON_ANCHOR_BOTTOM = "bottom";
    public static final String TEXT_ANCHOR_TOP = "top";
    public static final String LINE_CAP_ROUND = "round";

    private Property() {
    }
}
