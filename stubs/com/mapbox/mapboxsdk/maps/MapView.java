// Stand-in for the map SDK's MapView: an empty FrameLayout that draws nothing. It owns one MapboxMap,
// hands it over on the main looper, turns a tap into a map click and a drag into a camera pan with
// move events. The lifecycle calls are accepted and do nothing.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;

public class MapView extends FrameLayout {

    private final MapboxMap map = new MapboxMap(this);
    private final int touchSlop;
    private MoveGestureDetector moveGestureDetector;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    /**
     * The SDK's MapView writes the map's camera state into the bundle here and restores it in
     * onCreate. This stub saves and restores nothing.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                dragTo(event.getX(), event.getY());
                if (dragging) {
                    dragging = false;
                    map.onMoveEnd(getMoveGestureDetector());
                } else {
                    map.onTap(new PointF(event.getX(), event.getY()));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.onMoveEnd(getMoveGestureDetector());
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Once the finger has moved beyond the touch slop, the map follows it. */
    private void dragTo(float x, float y) {
        if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
            dragging = true;
            map.onMoveBegin(getMoveGestureDetector());
        }
        if (dragging && (x != lastX || y != lastY)) {
            map.panBy(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
            map.onMove(getMoveGestureDetector());
        }
    }

    private MoveGestureDetector getMoveGestureDetector() {
        if (moveGestureDetector == null) {
            moveGestureDetector = new AndroidGesturesManager(getContext()).getMoveGestureDetector();
        }
        return moveGestureDetector;
    }
}
