// Stand-in for the annotation plugin's LineManager: keeps its lines in a list; draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class LineManager {

    private final List<Line> lines = new ArrayList<>();
    private String lineCap;

    public LineManager(MapView mapView, MapboxMap map, Style style) {
    }

    public Line create(LineOptions options) {
        Line line = new Line(options);
        lines.add(line);
        return line;
    }

    /** Nothing is drawn, so there is nothing to redraw. */
    public void update(Line line) {
    }

    public void delete(Line line) {
        lines.remove(line);
    }

    /** Stand-in only: the lines shown, oldest first. */
    public List<Line> getAnnotations() {
        return lines;
    }

    public String getLineCap() {
        return lineCap;
    }

    public void setLineCap(String lineCap) {
        this.lineCap = lineCap;
    }
}
