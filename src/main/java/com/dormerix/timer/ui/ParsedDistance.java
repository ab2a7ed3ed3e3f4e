package com.dormerix.timer.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for distances.
 *
 * Valid inputs:
 * - "100m" -> 100 meters
 * - "5km" -> 5000 meters
 * - "3mi" -> 4828.032 meters
 * - "100m note" -> 100 meters with note "note"
 *
 * Invalid inputs:
 * - "abc" (no number)
 * - "100" (no unit)
 * - "100xyz" (invalid unit)
 */
public class ParsedDistance {

    /**
     * Thrown when no distance is found or a unit cannot be mapped.
     */
    public static class InvalidFormatException extends Exception {
        public InvalidFormatException() {
        }
    }

    private final String input;
    private Double distanceMeters;
    /**
     * Despite the name, distanceMeters is only in meters after parse; during parsing totalMeters
     * below holds the first unit.
     */
    private Double primaryDistance; // The total distance expressed in the first unit of the input
    private String primaryUnit; // The unit of the first number
    private String note;
    private boolean isValid;

    public ParsedDistance(String input) {
        this.input = input;
    }

    /**
     * Parse the distance string and populate fields.
     * Recognizes formats: meters (m, meter, meters, M, Meter, Meters),
     * kilometers (km, kilometer, kilometers, KM, Kilometer, Kilometers),
     * feet (ft, feet, foot, FT, Feet), miles (mi, mile, miles, MI, Mile, Miles),
     * yards (yd, yard, yards, YD, Yard, Yards).
     * Supports composite distances like "1mi 680ft" or "5km 2m".
     * Everything after the valid distance components becomes a note.
     */
    public ParsedDistance parse() {
        // Resets every result so the same object can be parsed again.
        isValid = true;
        distanceMeters = null;
        note = null;
        primaryDistance = null;
        primaryUnit = null;

        if (input == null || input.trim().isEmpty()) {
            isValid = false;
            return this;
        }

        try {
            distanceMeters = parseDistanceString(input.trim());
        } catch (InvalidFormatException e) {
            isValid = false;
            return this;
        }

        return this;
    }

    /**
     * Parse composite distance strings like "1mi", "5km 2m", "1mi 680ft"
     * Returns the total distance in meters and extracts any note.
     * Sets primaryUnit to the unit of the first component and primaryDistance
     * to the total distance expressed in that unit.
     */
    private Double parseDistanceString(String distanceStr) throws InvalidFormatException {
        // Pattern to match individual distance components
        // Matches: number (int or float) followed by optional whitespace and then a valid unit
        // Units: m, meter, meters, km, kilometer, kilometers, ft, feet, foot, mi, mile, miles, yd, yard, yards
        Pattern pattern = Pattern.compile(
                "(\\d+(?:\\.\\d+)?)\\s*(mi|mile|miles|km|kilometer|kilometers|m|meter|meters|ft|feet|foot|yd|yard|yards)(?:\\s+|$)",
                Pattern.CASE_INSENSITIVE
        );

        Matcher matcher = pattern.matcher(distanceStr);
        DistanceUnit firstUnit = null;
        double totalMeters = 0.0;
        boolean foundDistance = false;
        int lastEnd = 0;

        while (matcher.find()) {
            // Only components that follow on directly from the previous component count
            if (foundDistance && matcher.start() != lastEnd) {
                break;
            }
            foundDistance = true;
            String numberPart = matcher.group(1);
            String unitPart = matcher.group(2);

            double value = Double.parseDouble(numberPart);
            DistanceUnit unit = parseUnit(unitPart);

            if (unit == null) {
                throw new InvalidFormatException();
            }

            // Store the first unit found
            if (firstUnit == null) {
                firstUnit = unit;
                primaryDistance = value;
                primaryUnit = unit.getShortName();
                // The sum stays in the first unit, so primaryDistance reads naturally. Example:
                // "1mi 680ft" gives 1 + 680*0.3048/1609.344 ≈ 1.1288 mi, about 1816.6 m.
                totalMeters = value; // Start with first value in its original units
            } else {
                // Convert to first unit and add
                totalMeters += convertBetweenUnits(value, unit, firstUnit);
            }

            lastEnd = matcher.end();
        }

        if (!foundDistance) {
            throw new InvalidFormatException();
        }

        // The primary distance is the total, still expressed in the first unit
        primaryDistance = totalMeters;

        // Everything after the last match is the note
        if (lastEnd < distanceStr.length()) {
            String remainingPart = distanceStr.substring(lastEnd).trim();
            if (!remainingPart.isEmpty()) {
                note = remainingPart;
            }
        }

        // Convert to meters for the final result
        return firstUnit.convertToMeters(totalMeters);
    }

    /**
     * Convert a value from one unit to another
     */
    private double convertBetweenUnits(double value, DistanceUnit fromUnit, DistanceUnit toUnit) {
        double meters = fromUnit.convertToMeters(value);
        return toUnit.convertFromMeters(meters);
    }

    /**
     * Parse a unit string and return the corresponding DistanceUnit
     */
    private DistanceUnit parseUnit(String unit) {
        switch (unit.toLowerCase().trim()) {
            case "m":
            case "meter":
            case "meters":
                return DistanceUnit.METERS;
            case "ft":
            case "feet":
            case "foot":
                return DistanceUnit.FEET;
            case "km":
            case "kilometer":
            case "kilometers":
                return DistanceUnit.KILOMETERS;
            case "mi":
            case "mile":
            case "miles":
                return DistanceUnit.MILES;
            case "yd":
            case "yard":
            case "yards":
                return DistanceUnit.YARDS;
            default:
                return null; // Invalid unit
        }
    }

    /**
     * Get the distance in meters.
     * Returns null if the distance could not be parsed.
     */
    public Double getDistanceMeters() {
        return distanceMeters;
    }

    /**
     * Get the total distance expressed in the primary unit (the first unit in the input).
     */
    public Double getPrimaryDistance() {
        return primaryDistance;
    }

    /**
     * Get the primary unit (first unit in input) as a string (e.g., "m", "ft", "km").
     */
    public String getPrimaryUnit() {
        return primaryUnit;
    }

    /**
     * Get the note (if any).
     * Returns null if no note was found.
     */
    public String getNote() {
        return note;
    }

    /**
     * Check if the input was valid.
     * Returns false if the distance could not be parsed.
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * Get a human-readable representation of the parsed distance.
     * Returns "Invalid distance!" if the input was invalid.
     * Otherwise returns a formatted string like "5.50 km" or "820.2 ft".
     */
    public String humanize() {
        if (!isValid) {
            return "Invalid distance!";
        }

        if (distanceMeters == null) {
            return "";
        }

        String formatted = formatDistance(distanceMeters);
        if (note != null && !note.isEmpty()) {
            return formatted + " " + note;
        }

        return formatted;
    }

    /**
     * Static utility method to convert a distance (in meters) to human-readable format.
     * If note is provided, it appends the note to the result.
     * @param distanceMeters the distance in meters
     * @param note optional note to append
     * @return human-readable distance string
     */
    public static String humanizeDistance(Double distanceMeters, String note) {
        // Null gives an empty string instead of "Invalid distance!".
        if (distanceMeters == null) {
            return "";
        }

        // Create a temporary ParsedDistance object to reuse the humanize logic
        ParsedDistance temp = new ParsedDistance("");
        temp.distanceMeters = distanceMeters;
        temp.note = note;
        temp.isValid = true;

        return temp.humanize();
    }

    /**
     * Format a distance in meters to the most appropriate unit.
     * - 1 mile or more: show in miles (1 decimal from 10 miles, otherwise 2)
     * - 1000 m up to 1 mile: show in kilometers
     * - 1 yard up to 1000 m: show in feet (no decimals from 100 ft, otherwise 1)
     * - Under 1 yard: show in meters
     */
    private String formatDistance(double meters) {
        final double METERS_PER_MILE = 1609.344;
        final double METERS_PER_FOOT = 0.3048;

        // Example: 3000 m is at least 1609.344, so it shows "1.86 mi"; the km branch only covers
        // 1000 m up to one mile.
        if (meters >= METERS_PER_MILE) {
            // Show in miles
            double miles = meters / METERS_PER_MILE;
            if (miles >= 10.0) {
                // 1 decimal place for 10+ miles
                return String.format("%.1f mi", miles);
            } else {
                // 2 decimal places for miles < 10
                return String.format("%.2f mi", miles);
            }
        } else if (meters >= 1000.0) {
            // Show in kilometers
            double km = meters / 1000.0;
            return String.format("%.2f km", km);
        } else if (meters >= 0.9144) {
            // Show in feet (switch when feet would be >= 3)
            double feet = meters / METERS_PER_FOOT;
            if (feet >= 100) {
                // No decimals for feet >= 100
                return String.format("%.0f ft", feet);
            } else {
                // 1 decimal place for feet < 100
                return String.format("%.1f ft", feet);
            }
        } else {
            // Show in meters (only for very small distances)
            return String.format("%.2f m", meters);
        }
    }
}
