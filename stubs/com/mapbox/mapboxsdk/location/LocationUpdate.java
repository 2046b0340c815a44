// Stand-in for the map SDK's LocationUpdate: a location to force on the location component.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

public final class LocationUpdate {

    private final Location location;

    private LocationUpdate(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public static final class Builder {

        private Location location;

        public Builder location(Location location) {
            this.location = location;
            return this;
        }

        public LocationUpdate build() {
            return new LocationUpdate(location);
        }
    }
}
