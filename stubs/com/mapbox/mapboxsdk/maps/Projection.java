// Stand-in for the map SDK's Projection: Web Mercator with 512-pixel tiles (zoom z spans 512 * 2^z
// pixels), centred on the camera target, over the MapView's size.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Converts using only the camera target and zoom, unlike the real Projection, which also follows
 * camera bearing and tilt. Latitudes beyond ±85.05 degrees are clamped before projecting, so
 * screen to map to screen does not round-trip there.
 */
public class Projection {

    static final double TILE_SIZE = 512;
    static final double MAX_LATITUDE = 85.051128779806604;

    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    public PointF toScreenLocation(LatLng latLng) {
        return toScreen(latLng, map.getCameraPosition().target, map.getCameraPosition().zoom,
            map.getWidth(), map.getHeight());
    }

    public LatLng fromScreenLocation(PointF point) {
        return fromScreen(point.x, point.y, map.getCameraPosition().target, map.getCameraPosition().zoom,
            map.getWidth(), map.getHeight());
    }

    static PointF toScreen(LatLng latLng, LatLng target, double zoom, int width, int height) {
        double x = worldX(latLng.getLongitude(), zoom) - worldX(target.getLongitude(), zoom) + width / 2.0;
        double y = worldY(latLng.getLatitude(), zoom) - worldY(target.getLatitude(), zoom) + height / 2.0;
        return new PointF((float) x, (float) y);
    }

    static LatLng fromScreen(double x, double y, LatLng target, double zoom, int width, int height) {
        double wx = worldX(target.getLongitude(), zoom) + x - width / 2.0;
        double wy = worldY(target.getLatitude(), zoom) + y - height / 2.0;
        return new LatLng(latitude(wy, zoom), longitude(wx, zoom));
    }

    static double worldSize(double zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    static double worldX(double longitude, double zoom) {
        return (longitude + 180) / 360 * worldSize(zoom);
    }

    static double worldY(double latitude, double zoom) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        double mercator = Math.log(Math.tan(Math.PI / 4 + lat / 2));
        return (1 - mercator / Math.PI) / 2 * worldSize(zoom);
    }

    static double longitude(double worldX, double zoom) {
        return worldX / worldSize(zoom) * 360 - 180;
    }

    static double latitude(double worldY, double zoom) {
        double mercator = (1 - 2 * worldY / worldSize(zoom)) * Math.PI;
        return Math.toDegrees(2 * Math.atan(Math.exp(mercator)) - Math.PI / 2);
    }
}
