// Stand-in for the map SDK's LocationComponent: keeps activation, the enabled flag, the camera and
// render modes and the last location forced on it; draws no puck and reads no location engine.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;

public final class LocationComponent {

    private LocationComponentActivationOptions activationOptions;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastKnownLocation;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.activationOptions = options;
    }

    public boolean isLocationComponentActivated() {
        return activationOptions != null;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void forceLocationUpdate(LocationUpdate update) {
        lastKnownLocation = update.getLocation();
    }

    /** The location last forced on the component, or null. */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }
}
