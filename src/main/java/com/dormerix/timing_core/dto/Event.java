/*
 * Event data held in public fields with no logic; its dates are kept as plain strings.
 */
package com.dormerix.timing_core.dto;

public class Event {
    public ID id;
    public String name;
    public EventType type;
    public String registration_status;
    public String start_date;
    public String end_date;
    public String location_name;
    public String address;
    public Integer max_entries;
}
