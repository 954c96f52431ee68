// Stand-in for the map SDK (stubs/): an image laid on the map, the value type of the activity's
// overlay map.
package com.google.android.gms.maps.model;

/**
 * Empty here; the SDK class has methods such as remove.
 */
public class GroundOverlay {
}
