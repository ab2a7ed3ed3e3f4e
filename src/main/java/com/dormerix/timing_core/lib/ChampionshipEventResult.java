package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.ID;

/**
 * Result for a single event in the championship
 */
public class ChampionshipEventResult {
    public final ID eventId;
    public final String eventName;
    public final String className; // class display name
    public final int overallPosition; // overall position in event
    public final int overallPoints; // points from overall position
    public final int classPosition; // position in class within event
    public final int classPoints; // points from class position

    public ChampionshipEventResult(ID eventId, String eventName, String className,
                                   int overallPosition, int overallPoints,
                                   int classPosition, int classPoints) {
        this.eventId = eventId;
        this.eventName = eventName;
        // A null class name becomes empty, so class filters that call className.equals never see
        // null.
        this.className = className != null ? className : "";
        this.overallPosition = overallPosition;
        this.overallPoints = overallPoints;
        this.classPosition = classPosition;
        this.classPoints = classPoints;
    }

    /**
     * Get a unique key for this event (for map lookups)
     */
    public String getEventKey() {
        // Joins the ID and name with a colon, which depends on how ID turns into a string. A null
        // ID gives "null:".
        return eventId + ":" + eventName;
    }
}
