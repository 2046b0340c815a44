// Stand-in for the map SDK's RenderMode: how the location component would draw the user.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    /** The default. */
    public static final int NORMAL = 0;
    /** With the heading shown. */
    public static final int COMPASS = 1;

    private RenderMode() {
    }
}
