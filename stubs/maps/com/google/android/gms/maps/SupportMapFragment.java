// Stand-in for the map SDK (stubs/): the map fragment. Its view is a plain view, and it hands one
// GoogleMap to the callback later, on the main thread, as the real map does once it has loaded.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Callable from any thread here; the SDK's method must be called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
