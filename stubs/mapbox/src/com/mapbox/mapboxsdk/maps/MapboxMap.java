// Stand-in for the Mapbox SDK's MapboxMap (com.mapbox.mapboxsdk.maps): the markers, the camera and
// the listeners of one MapView. A camera change jumps at once; its move listeners run next on the
// main thread and its idle listeners when the duration is over. A change before that cancels the
// one under way. Marker ids count from 0 in the order markers are added since the last clear().
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnCameraMoveCanceledListener> cancelListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private boolean moving;

    private final Runnable move = new Runnable() {
        @Override
        public void run() {
            for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) {
                listener.onCameraMove();
            }
        }
    };

    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            moving = false;
            for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
                listener.onCameraIdle();
            }
        }
    };

    MapboxMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Any duration is taken here, unlike Mapbox, which throws IllegalArgumentException for a
     * duration of zero or less.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        if (moving) {
            handler.removeCallbacks(idle);
            for (OnCameraMoveCanceledListener listener : new ArrayList<>(cancelListeners)) {
                listener.onCameraMoveCanceled();
            }
        }
        camera = update.getCameraPosition(this);
        moving = true;
        handler.post(move);
        handler.postDelayed(idle, durationMs);
        view.refresh();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        marker.setId(markers.size());
        markers.add(marker);
        view.refresh();
        return marker;
    }

    public List<Marker> addMarkers(List<MarkerOptions> options) {
        List<Marker> added = new ArrayList<>();
        for (MarkerOptions option : options) {
            added.add(addMarker(option));
        }
        return added;
    }

    /** The markers on the map, in the order of their ids (a run picks one to click from here). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Removes every marker and the info window shown. */
    public void clear() {
        markers.clear();
        view.showInfoWindow(null, null);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnCameraMoveCancelListener(OnCameraMoveCanceledListener listener) {
        cancelListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    void longClick(LatLng point) {
        for (OnMapLongClickListener listener : new ArrayList<>(longClickListeners)) {
            listener.onMapLongClick(point);
        }
    }

    /** The info window view to show for a click on this marker, or null. */
    View markerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return null;
        }
        // No adapter, or an adapter giving null, shows no window in this stub; Mapbox then shows
        // its default window with the marker's title and snippet.
        return infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
    }
}
