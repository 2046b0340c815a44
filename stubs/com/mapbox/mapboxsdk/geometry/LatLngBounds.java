// Stand-in for the map SDK's LatLngBounds: a north/east/south/west box (not crossing the 180th meridian).
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    private LatLngBounds(double north, double east, double south, double west) {
        this.latNorth = north;
        this.lonEast = east;
        this.latSouth = south;
        this.lonWest = west;
    }

    public static LatLngBounds from(double north, double east, double south, double west) {
        return new LatLngBounds(north, east, south, west);
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }

    public boolean contains(LatLng latLng) {
        return latLng.getLatitude() <= latNorth && latLng.getLatitude() >= latSouth
            && latLng.getLongitude() <= lonEast && latLng.getLongitude() >= lonWest;
    }

    @Override
    public String toString() {
        return "N:" + latNorth + "; E:" + lonEast + "; S:" + latSouth + "; W:" + lonWest;
    }

    public static final class Builder {

        private double north = -90;
        private double east = -180;
        private double south = 90;
        private double west = 180;
        private int count;

        public Builder include(LatLng latLng) {
            north = Math.max(north, latLng.getLatitude());
            south = Math.min(south, latLng.getLatitude());
            east = Math.max(east, latLng.getLongitude());
            west = Math.min(west, latLng.getLongitude());
            count++;
            return this;
        }

        public LatLngBounds build() {
            // The SDK's builder throws InvalidLatLngBoundsException for fewer than two points.
            // This stub accepts one point, which gives a box of zero size.
            if (count == 0) {
                throw new IllegalStateException("No LatLng included in the bounds");
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
