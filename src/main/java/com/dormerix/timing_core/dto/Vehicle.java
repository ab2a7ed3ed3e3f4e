package com.dormerix.timing_core.dto;

public class Vehicle {
    public ID id;
    public ID competitor_id;
    public String color;
    public String make;
    public String model;
    /**
     * A primitive, so an absent year reads as 0 and is skipped by getReadable.
     */
    public int year;
    public int number;

    /**
     * Joins color, year, make and model with single spaces, skipping missing parts; a year of
     * zero or less counts as missing.
     */
    public String getReadable() {
        // E.g. color "Red", year 0, no make, model "X" gives "Red X".
        StringBuilder sb = new StringBuilder();
        append(sb, color);
        append(sb, year > 0 ? String.valueOf(year) : null);
        append(sb, make);
        append(sb, model);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if(part == null || part.isEmpty()) return;
        // Spaces go only between parts, never at the start or end.
        if(!sb.isEmpty()) sb.append(' ');
        sb.append(part);
    }
}
