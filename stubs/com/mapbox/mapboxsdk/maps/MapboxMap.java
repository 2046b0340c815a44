// Stand-in for the map SDK's MapboxMap: keeps the camera (moves and animations applied at once,
// zoom and target clamped), projects in Web Mercator over the MapView's size, loads an asset://
// style, and reports as rendered only the features placed with addRenderedFeature. Draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.LatLngBoundsZoom;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapboxMap {

    static final double MAX_ZOOM = 25.5;
    /** A Point feature counts as rendered this close to a screen point. */
    static final float HIT_RADIUS_PX = 8f;
    /** Size assumed while the MapView is not laid out. */
    static final int FALLBACK_WIDTH = 1080;
    static final int FALLBACK_HEIGHT = 1920;

    private final MapView mapView;
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<String> renderedLayerIds = new ArrayList<>();
    private final List<Feature> renderedFeatures = new ArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private double minZoom = 0;
    private LatLngBounds targetBounds;
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    int getWidth() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : FALLBACK_WIDTH;
    }

    int getHeight() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : FALLBACK_HEIGHT;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition();
        if (position == null) {
            position = fit(update.getBounds(), update.getPadding());
        }
        LatLng target = position.target != null ? position.target : cameraPosition.target;
        double zoom = !Double.isNaN(position.zoom) ? position.zoom : cameraPosition.zoom;
        setCamera(target, zoom);
    }

    /** Applied at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        setCamera(cameraPosition.target, cameraPosition.zoom);
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        this.targetBounds = bounds;
        setCamera(cameraPosition.target, cameraPosition.zoom);
    }

    public Projection getProjection() {
        return projection;
    }

    /** The area the given camera shows over the view. */
    public LatLngBoundsZoom getLatLngBoundsZoomFromCamera(CameraPosition position) {
        LatLng target = position.target != null ? position.target : cameraPosition.target;
        double zoom = !Double.isNaN(position.zoom) ? position.zoom : cameraPosition.zoom;
        LatLng northWest = Projection.fromScreen(0, 0, target, zoom, getWidth(), getHeight());
        LatLng southEast = Projection.fromScreen(getWidth(), getHeight(), target, zoom, getWidth(), getHeight());
        return new LatLngBoundsZoom(LatLngBounds.from(northWest.getLatitude(), southEast.getLongitude(),
            southEast.getLatitude(), northWest.getLongitude()));
    }

    private void setCamera(LatLng target, double zoom) {
        zoom = Math.max(minZoom, Math.min(MAX_ZOOM, zoom));
        if (targetBounds != null) {
            target = new LatLng(
                Math.max(targetBounds.getLatSouth(), Math.min(targetBounds.getLatNorth(), target.getLatitude())),
                Math.max(targetBounds.getLonWest(), Math.min(targetBounds.getLonEast(), target.getLongitude())));
        }
        cameraPosition = new CameraPosition(target, zoom);
    }

    /** The camera that shows the bounds inside the view minus the padding (left, top, right, bottom). */
    private CameraPosition fit(LatLngBounds bounds, int[] padding) {
        double width = Math.max(1, getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, getHeight() - padding[1] - padding[3]);
        // Sizes at zoom 0
        double boundsWidth = Projection.worldX(bounds.getLonEast(), 0) - Projection.worldX(bounds.getLonWest(), 0);
        double boundsHeight = Projection.worldY(bounds.getLatSouth(), 0) - Projection.worldY(bounds.getLatNorth(), 0);
        double scale = Math.min(width / Math.max(boundsWidth, 1e-9), height / Math.max(boundsHeight, 1e-9));
        double zoom = Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2));
        // The bounds' centre goes to the centre of the padded area, so the camera target is
        // offset from it by half the padding difference.
        double centreX = (Projection.worldX(bounds.getLonEast(), zoom) + Projection.worldX(bounds.getLonWest(), zoom)) / 2;
        double centreY = (Projection.worldY(bounds.getLatSouth(), zoom) + Projection.worldY(bounds.getLatNorth(), zoom)) / 2;
        double targetX = centreX - (padding[0] - padding[2]) / 2.0;
        double targetY = centreY - (padding[1] - padding[3]) / 2.0;
        LatLng target = new LatLng(Projection.latitude(targetY, zoom), Projection.longitude(targetX, zoom));
        return new CameraPosition(target, zoom);
    }

    // Style

    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        final Style loaded = readStyle(mapView.getContext(), builder.getUri());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                style = loaded;
                callback.onStyleLoaded(loaded);
            }
        });
    }

    /** Null until a style has loaded. */
    public Style getStyle() {
        return style;
    }

    private static Style readStyle(Context context, String uri) {
        String prefix = "asset://";
        if (uri == null || !uri.startsWith(prefix)) {
            throw new IllegalArgumentException("Only asset:// styles can be loaded: " + uri);
        }
        try {
            InputStream in = context.getAssets().open(uri.substring(prefix.length()));
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return new Style(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load style " + uri, e);
        }
    }

    // Location, settings

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // Gestures

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    /** A tap at a screen point: the click listeners in turn, until one returns true. */
    void onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }

    /** A drag by (dx, dy) pixels: the map follows the finger. */
    void panBy(float dx, float dy) {
        LatLng target = projection.fromScreenLocation(new PointF(getWidth() / 2f - dx, getHeight() / 2f - dy));
        setCamera(target, cameraPosition.zoom);
    }

    void onMoveBegin(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveBegin(detector);
        }
    }

    void onMove(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMove(detector);
        }
    }

    void onMoveEnd(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveEnd(detector);
        }
    }

    // Rendered features

    /**
     * Stand-in only: puts a feature on the map as if the layer drew it, so queryRenderedFeatures
     * finds it: a Point within a few pixels of the queried point, a Polygon when the point lies
     * inside its outer ring.
     */
    public void addRenderedFeature(String layerId, Feature feature) {
        renderedLayerIds.add(layerId);
        renderedFeatures.add(feature);
    }

    /** The features placed with addRenderedFeature at this screen point, in the given layers or in all. */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<String> layers = Arrays.asList(layerIds);
        List<Feature> found = new ArrayList<>();
        for (int i = 0; i < renderedFeatures.size(); i++) {
            if (!layers.isEmpty() && !layers.contains(renderedLayerIds.get(i))) {
                continue;
            }
            Feature feature = renderedFeatures.get(i);
            if (isRenderedAt(feature.geometry(), point)) {
                found.add(feature);
            }
        }
        return found;
    }

    private boolean isRenderedAt(Geometry geometry, PointF point) {
        if (geometry instanceof Point) {
            PointF screen = projection.toScreenLocation(toLatLng((Point) geometry));
            return Math.hypot(screen.x - point.x, screen.y - point.y) <= HIT_RADIUS_PX;
        }
        if (geometry instanceof Polygon) {
            List<List<Point>> rings = ((Polygon) geometry).coordinates();
            return !rings.isEmpty() && isInside(rings.get(0), point);
        }
        return false;
    }

    /** Even-odd test of the point against the ring projected to the screen. */
    private boolean isInside(List<Point> ring, PointF point) {
        boolean inside = false;
        int n = ring.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            PointF a = projection.toScreenLocation(toLatLng(ring.get(i)));
            PointF b = projection.toScreenLocation(toLatLng(ring.get(j)));
            if ((a.y > point.y) != (b.y > point.y)
                && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static LatLng toLatLng(Point point) {
        return new LatLng(point.latitude(), point.longitude());
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }
}
