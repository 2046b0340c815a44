// Stand-in for the annotation plugin's SymbolManager: keeps its symbols in a list and, through a map
// click listener added when it is made, passes a tap within a few pixels of a symbol to its click
// listeners instead of the map click listeners added after it. Draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager {

    /** A tap this close to a symbol's point hits the symbol. */
    private static final float HIT_RADIUS_PX = 8f;

    private final MapboxMap map;
    private final List<Symbol> symbols = new ArrayList<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private Boolean iconAllowOverlap;
    private Boolean textAllowOverlap;

    public SymbolManager(MapView mapView, MapboxMap map, Style style) {
        this.map = map;
        map.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
            @Override
            public boolean onMapClick(LatLng point) {
                return onTap(point);
            }
        });
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(options);
        symbols.add(symbol);
        return symbol;
    }

    /** Nothing is drawn, so there is nothing to redraw. */
    public void update(Symbol symbol) {
    }

    public void delete(Symbol symbol) {
        symbols.remove(symbol);
    }

    /** Stand-in only: the symbols shown, oldest first. */
    public List<Symbol> getAnnotations() {
        return symbols;
    }

    public Boolean getIconAllowOverlap() {
        return iconAllowOverlap;
    }

    public void setIconAllowOverlap(Boolean iconAllowOverlap) {
        this.iconAllowOverlap = iconAllowOverlap;
    }

    public Boolean getTextAllowOverlap() {
        return textAllowOverlap;
    }

    public void setTextAllowOverlap(Boolean textAllowOverlap) {
        this.textAllowOverlap = textAllowOverlap;
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    /** True when the tap hit a symbol, which then goes to the click listeners. */
    private boolean onTap(LatLng point) {
        PointF tap = map.getProjection().toScreenLocation(point);
        for (int i = symbols.size() - 1; i >= 0; i--) {
            Symbol symbol = symbols.get(i);
            PointF at = map.getProjection().toScreenLocation(symbol.getLatLng());
            if (Math.hypot(at.x - tap.x, at.y - tap.y) <= HIT_RADIUS_PX) {
                for (OnSymbolClickListener listener : new ArrayList<>(clickListeners)) {
                    if (listener.onAnnotationClick(symbol)) {
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
