// Stand-in for the map SDK (stubs/): the map's settings for its own controls, two switches under
// the names that the activity calls them.
package com.google.android.gms.maps;

public class UiSettings {

    private boolean a = true;
    private boolean b = true;

    public void a(boolean enabled) {
        a = enabled;
    }

    public void b(boolean enabled) {
        b = enabled;
    }
}
