// Stand-in for the Mapbox SDK's MapView (com.mapbox.mapboxsdk.maps), a map renderer: it draws a
// plain water-coloured background and each marker's icon where Web Mercator puts it around the camera
// target (bearing and tilt are not drawn), plus the info window of a clicked marker above it. It
// loads no tiles and takes no gestures: a run gives them with performLongPress and performMarkerClick.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {

    private final MapboxMap map;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View infoWindow;
    private Marker infoWindowMarker;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        dotPaint.setColor(Color.RED);
        map = new MapboxMap(this);
    }

    /**
     * The map is handed over on the main thread, after the caller's current work; not once the
     * view is destroyed.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    // The lifecycle calls the app forwards: this stand-in holds nothing to restore, start or stop;
    // onDestroy drops the map-ready callbacks not yet run.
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

    public void onDestroy() {
        destroyed = true;
    }

    /**
     * This stub writes nothing to the bundle, unlike Mapbox, whose MapView saves the map's state
     * there for onCreate to restore.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /** Stand-in only: a long press on the map at this point, as a user gives it. */
    public void performLongPress(LatLng point) {
        map.longClick(point);
    }

    /**
     * Stand-in only: a tap on this marker, as a user gives it. Returns the info window it opens, or
     * null when the click listener took the click or the adapter gave no view.
     */
    public View performMarkerClick(Marker marker) {
        View view = map.markerClick(marker);
        showInfoWindow(view, marker);
        return view;
    }

    void showInfoWindow(View view, Marker marker) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = view;
        infoWindowMarker = marker;
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        refresh();
    }

    void refresh() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null) {
            PointF point = toScreen(infoWindowMarker.getPosition());
            int x = (int) point.x - infoWindow.getMeasuredWidth() / 2;
            int y = (int) point.y - iconHeight(infoWindowMarker) - infoWindow.getMeasuredHeight();
            infoWindow.layout(x, y, x + infoWindow.getMeasuredWidth(), y + infoWindow.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(170, 211, 223));
        for (Marker marker : map.getMarkers()) {
            PointF point = toScreen(marker.getPosition());
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (bitmap != null) {
                // The icon's bottom centre is on the point, as a pin's tip.
                canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), null);
            } else {
                canvas.drawCircle(point.x, point.y, iconHeight(marker) / 2f, dotPaint);
            }
        }
    }

    private int iconHeight(Marker marker) {
        if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
            return marker.getIcon().getBitmap().getHeight();
        }
        return (int) (12 * getResources().getDisplayMetrics().density);
    }

    /** Web Mercator: the world is 256 dp wide at zoom 0 and twice as wide at each zoom step. */
    private PointF toScreen(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        return new PointF(getWidth() / 2f + (float) ((mercatorX(point) - mercatorX(camera.target)) * scale),
                getHeight() / 2f + (float) ((mercatorY(point) - mercatorY(camera.target)) * scale));
    }

    private static double mercatorX(LatLng point) {
        return (point.getLongitude() + 180) / 360;
    }

    private static double mercatorY(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.getLatitude()))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
