// Stand-in for the map SDK (stubs/): the class that the activity names only as the value type of
// its overlay map.
package com.google.android.gms.maps.model;

public class h {
}
