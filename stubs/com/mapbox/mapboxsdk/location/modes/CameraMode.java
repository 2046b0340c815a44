// Stand-in for the map SDK's CameraMode: the camera mode the app sets on the location component.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {

    /** The location component does not move the camera. */
    public static final int NONE = 0;

    private CameraMode() {
    }
}
