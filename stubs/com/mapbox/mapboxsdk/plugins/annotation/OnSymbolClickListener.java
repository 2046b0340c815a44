// Stand-in for the annotation plugin's OnSymbolClickListener: told when a symbol is tapped.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener {
    boolean onAnnotationClick(Symbol symbol);
}
