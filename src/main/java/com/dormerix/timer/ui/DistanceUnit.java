/*
 * Lists the supported distance units, each with a short label, a display name and a factor that
 * turns one unit into meters. The factor is used to convert values both ways, and a unit can be
 * looked up by its short label.
 */
package com.dormerix.timer.ui;

public enum DistanceUnit {
    METERS("m", "Meters", 1.0),           // Base unit
    FEET("ft", "Feet", 0.3048),          // 1 foot = 0.3048 meters
    KILOMETERS("km", "Kilometers", 1000.0),  // 1 kilometer = 1000 meters
    MILES("mi", "Miles", 1609.344),       // 1 mile = 1609.344 meters
    YARDS("yd", "Yards", 0.9144);         // 1 yard = 0.9144 meters

    private final String shortName;
    private final String fullName;
    private final double metersMultiplier;

    DistanceUnit(String shortName, String fullName, double metersMultiplier) {
        this.shortName = shortName;
        this.fullName = fullName;
        this.metersMultiplier = metersMultiplier;
    }

    public String getShortName() {
        return shortName;
    }

    public String getFullName() {
        return fullName;
    }

    public double getMetersMultiplier() {
        return metersMultiplier;
    }

    /**
     * Matching ignores case, so "KM" gives KILOMETERS; an unknown or null label returns null.
     */
    public static DistanceUnit fromShortName(String shortName) {
        for (DistanceUnit unit : DistanceUnit.values()) {
            if (unit.shortName.equalsIgnoreCase(shortName)) {
                return unit;
            }
        }
        return null;
    }

    public double convertToMeters(double value) {
        return value * metersMultiplier;
    }

    /**
     * Divides by the factor, the inverse of convertToMeters: 3218.688 m in MILES gives 2.0.
     */
    public double convertFromMeters(double meters) {
        return meters / metersMultiplier;
    }

}
