package com.dormerix.timing_core.dto;

import java.util.Map;

public class Entry implements Cloneable {
    public ID id;
    public long event_id;
    public ID entry_class_id;
    // Preset total time in milliseconds, replaces the sum of the runs when positive
    public Integer total_time;
    public ID driver_id;
    public String driver_name;
    public ID co_driver_id;
    public String co_driver_name;
    public ID vehicle_id;
    public Integer vehicle_number;
    public String vehicle_number_display;

    /**
     * Shallow copy.
     */
    @Override
    public Entry clone() {
        try {
            return (Entry) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * @return the display number if set, otherwise the vehicle number (null if neither)
     */
    public String getDisplayVehicleNumber() {
        // An empty display number counts as unset.
        if(vehicle_number_display != null && !vehicle_number_display.isEmpty()) return vehicle_number_display;
        return vehicle_number != null ? String.valueOf(vehicle_number) : null;
    }

    /**
     * @return the linked competitor's name, falling back to the name stored on the entry
     */
    public String getReadableDriverName(Map<ID, Competitor> competitors) {
        return readableName(driver_id, driver_name, competitors);
    }

    public String getReadableCoDriverName(Map<ID, Competitor> competitors) {
        return readableName(co_driver_id, co_driver_name, competitors);
    }

    private static String readableName(ID competitorId, String name, Map<ID, Competitor> competitors) {
        // A null id or map falls back to the stored name.
        if(competitorId != null && competitors != null) {
            Competitor c = competitors.get(competitorId);
            // A competitor with no name also falls back to the name stored on the entry.
            if(c != null && c.name != null) return c.name;
        }
        return name;
    }
}
