/*
 * Lists length units for distance results. Each prints as its short symbol.
 */
package com.dormerix.timing_core.dto;

public enum DistanceUnit {
    METERS("m"),
    FEET("ft"),
    KILOMETERS("km"),
    MILES("mi"),
    YARDS("yd"),
    ;

    public final String symbol;

    private DistanceUnit(String symbol) {
        this.symbol = symbol;
    }

    public String toString() { return symbol; }
}
