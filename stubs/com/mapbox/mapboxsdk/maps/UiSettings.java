// Stand-in for the map SDK's UiSettings: keeps the attribution, logo and compass margins (left, top,
// right, bottom in pixels); nothing is drawn.
package com.mapbox.mapboxsdk.maps;

/**
 * The setters only store four ints per element (0 left, 1 top, 2 right, 3 bottom) and move no
 * view, unlike the real UiSettings. Only two margins per element can be read back.
 */
public final class UiSettings {

    private final int[] attributionMargins = new int[4];
    private final int[] logoMargins = new int[4];
    private final int[] compassMargins = new int[4];

    UiSettings() {
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        set(attributionMargins, left, top, right, bottom);
    }

    public int getAttributionMarginLeft() {
        return attributionMargins[0];
    }

    public int getAttributionMarginBottom() {
        return attributionMargins[3];
    }

    public void setLogoMargins(int left, int top, int right, int bottom) {
        set(logoMargins, left, top, right, bottom);
    }

    public int getLogoMarginLeft() {
        return logoMargins[0];
    }

    public int getLogoMarginBottom() {
        return logoMargins[3];
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        set(compassMargins, left, top, right, bottom);
    }

    public int getCompassMarginTop() {
        return compassMargins[1];
    }

    public int getCompassMarginRight() {
        return compassMargins[2];
    }

    private static void set(int[] margins, int left, int top, int right, int bottom) {
        margins[0] = left;
        margins[1] = top;
        margins[2] = right;
        margins[3] = bottom;
    }
}
