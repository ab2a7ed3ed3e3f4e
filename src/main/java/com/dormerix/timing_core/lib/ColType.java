package com.dormerix.timing_core.lib;

//
// The type of data in a column, so we can set up sorting
//
public enum ColType {
    ENTRY_NUMBER,
    CLASS,
    DRIVER_NAME,
    CO_DRIVER_NAME,
    TOTAL_TIME,
    BEST_TIME,
    RUN,
    VEHICLE,
    PLACE_CLASS,
    PLACE_OVERALL,
    DIFF_PLACE,
    DIFF_OVERALL,
    SEGMENT; // individual split segment results
}
