// Stand-in for the map SDK (stubs/): the map's settings for its own controls, the two switches
// that the activity turns off.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
