/*
 * Computes the haversine great-circle distance on a sphere of the Earth's mean radius, then
 * formats it rounded to a whole number of metres or yards.
 */
package kr.co.melrenex.smartgolf;

/**
 * Great-circle distance between two points, as the text that the round screen shows.
 */
public class DistanceCalculator {

    /** Earth's mean radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;
    private static final double METRES_PER_YARD = 0.9144;

    /**
     * The unit is the config row's value: "Meter" gives metres, any other value yards. Returns the
     * whole number followed by "m" or "y", e.g. "300m".
     */
    public String getDistance(double lat1, double lng1, double lat2, double lng2, String unit) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Worked example: (0,0) to (0,1) gives dLng ≈ 0.017453 rad and a ≈ 7.615e-5, so metres ≈ 2
        // × 6371008.8 × 0.0087266 ≈ 111195.
        double metres = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));

        if ("Meter".equals(unit)) return Math.round(metres) + "m";
        // Any unit other than exactly "Meter", null included, falls through to here. About 300 m
        // becomes 300 / 0.9144 ≈ 328.08, shown as "328y".
        return Math.round(metres / METRES_PER_YARD) + "y";
    }
}
