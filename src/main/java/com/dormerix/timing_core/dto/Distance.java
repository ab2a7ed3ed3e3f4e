package com.dormerix.timing_core.dto;

/**
 * A run's distance; a higher distance ranks better.
 */
public class Distance {
    public double value;
    public DistanceUnit unit;

    /**
     * Value followed by the unit symbol, e.g. "100m" or "12.5ft".
     */
    @Override
    public String toString() {
        // Whole values print without ".0", e.g. 100.0 prints as "100" while 12.5 stays "12.5".
        String v = value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
        // Without a unit only the number is returned.
        return unit != null ? v + unit : v;
    }
}
