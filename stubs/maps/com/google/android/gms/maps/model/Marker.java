// Stand-in for the map SDK (stubs/): a marker on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final MarkerOptions options;
    private LatLng position;
    private boolean infoWindowShown;

    /** Made by the map, which passes the list of its markers. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        this.position = options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isDraggable() {
        return options.draggable;
    }

    /**
     * Each marker keeps its own flag, never cleared; the SDK shows one info window at a time.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        map.remove(this);
    }
}
