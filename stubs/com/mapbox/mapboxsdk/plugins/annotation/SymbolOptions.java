// Stand-in for the annotation plugin's SymbolOptions: the values a symbol is created with.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Symbol reads only the point, icon and text from these options. The anchors, font, colour, size
 * and sort key are stored but never used, unlike in the real plugin, where they style the symbol.
 */
public class SymbolOptions {

    LatLng latLng;
    String iconImage;
    String iconAnchor;
    String textField;
    String[] textFont;
    String textColor;
    Float textSize;
    String textAnchor;
    Float symbolSortKey;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconAnchor(String iconAnchor) {
        this.iconAnchor = iconAnchor;
        return this;
    }

    public SymbolOptions withTextField(String textField) {
        this.textField = textField;
        return this;
    }

    public SymbolOptions withTextFont(String[] textFont) {
        this.textFont = textFont;
        return this;
    }

    public SymbolOptions withTextColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public SymbolOptions withTextSize(Float textSize) {
        this.textSize = textSize;
        return this;
    }

    public SymbolOptions withTextAnchor(String textAnchor) {
        this.textAnchor = textAnchor;
        return this;
    }

    public SymbolOptions withSymbolSortKey(Float symbolSortKey) {
        this.symbolSortKey = symbolSortKey;
        return this;
    }
}
