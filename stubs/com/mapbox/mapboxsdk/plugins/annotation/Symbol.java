// Stand-in for the annotation plugin's Symbol: a marker and label at a LatLng; drawn by nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol {

    private final LatLng latLng;
    private final String iconImage;
    private String textField;

    Symbol(SymbolOptions options) {
        this.latLng = options.latLng;
        this.iconImage = options.iconImage;
        this.textField = options.textField;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }
}
