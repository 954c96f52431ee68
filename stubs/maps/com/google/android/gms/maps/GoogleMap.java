// Stand-in for the map SDK (stubs/): the map. It draws nothing; it keeps what it is given and the
// markers it added, moves its camera, and hands a person's taps and drags to its listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final List<Marker> markers = new ArrayList<>();

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Only stored here; the SDK throws a SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera: to the given position, or to the centre of the bounds with the zoom kept. */
    public void moveCamera(CameraUpdate update) {
        // Padding is ignored here; the SDK changes the zoom so the bounds fit the view less the
        // padding.
        camera = update.position != null ? update.position
                : new CameraPosition(update.bounds.getCenter(), camera.zoom, camera.tilt, camera.bearing);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** A person taps the map at this point. */
    public void click(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** A person taps a marker; unless the listener takes the tap, its info window opens. */
    public void clickMarker(Marker marker) {
        // Only the info window opens here; the SDK's default also moves the camera to the marker.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    /** A person drags a draggable marker and lets it go at this point. */
    public void drag(Marker marker, LatLng to) {
        if (!marker.isDraggable()) return;
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }
}
