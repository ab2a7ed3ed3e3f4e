package com.dormerix.timing_core.dto;

/**
 * Types of splits, integer-coded by their ordinal.
 */
public enum SplitType {
    START,
    SPLIT,
    ;

    /**
     * The code is the ordinal, so reordering or inserting constants changes the meaning of stored
     * split codes.
     */
    public int code() { return ordinal(); }

    public static boolean isStart(Integer type) {
        // A null type is never treated as a start.
        return type != null && type == START.ordinal();
    }
}
