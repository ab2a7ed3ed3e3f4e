package com.dormerix.timing_core.dto;

public class Penalty {
    public ID id;
    public long event_id;
    public ID entry_id;
    // null for penalties on the whole entry
    public ID run_result_id;
    // e.g. "cone", "dnf"
    public String type;
    public String note;
    public String when;
    /**
     * Null when the penalty has no duration.
     */
    public Long duration_ms;
}
