package com.dormerix.timer;

public class NameUtils {
    public record NameSplit(String firstName, String lastName) {}

    /**
     * Splits a full name at its first space: the first word is the first name and the rest is the
     * last name, so "Juan de la Cruz" gives "Juan" and "de la Cruz". A single word has an empty
     * last name.
     */
    public static NameSplit splitName(String fullName) {
        // Whitespace runs become one space first, so tabs or double spaces still split once; a
        // blank name gives two empty parts.
        String name = fullName.trim().replaceAll("\\s+", " ");
        int space = name.indexOf(' ');
        if (space < 0) {
            return new NameSplit(name, "");
        }
        return new NameSplit(name.substring(0, space), name.substring(space + 1));
    }
}
