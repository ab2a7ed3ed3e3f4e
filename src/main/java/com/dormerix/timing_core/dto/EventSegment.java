/*
 * Plain field holder for a named, time-bounded part of an event, with no logic.
 */
package com.dormerix.timing_core.dto;

import java.time.OffsetDateTime;

public class EventSegment {
    public Long id;
    public Long eventId;
    public String name;
    public String description;
    public Integer order;
    public OffsetDateTime startTime;
    public OffsetDateTime endTime;
    public Boolean isFullDay;
}
