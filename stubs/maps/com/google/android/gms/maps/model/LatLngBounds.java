// Stand-in for the map SDK (stubs/): the smallest box holding the points it was built from.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    private final double south, west, north, east;

    private LatLngBounds(double south, double west, double north, double east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    public LatLng getCenter() {
        return new LatLng((south + north) / 2, (west + east) / 2);
    }

    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY, west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        /**
         * With no point included, the SDK throws; here the bounds keep the infinities and
         * getCenter gives NaN.
         */
        public LatLngBounds build() {
            return new LatLngBounds(south, west, north, east);
        }
    }
}
