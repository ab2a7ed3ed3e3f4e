/*
 * Plain holder pairing an event-state string with log text; both fields are public and can be set
 * after default construction.
 */
package com.dormerix.timer.diagnostics;

/**
 * DTO for diagnostic data.
 */
public class DiagnosticPayload {
    public String eventState;
    public String logs;

    // Default constructor
    public DiagnosticPayload() {
    }

    /**
     * Stores both arguments as given, without checks, so null values stay null.
     */
    public DiagnosticPayload(String eventState, String logs) {
        this.eventState = eventState;
        this.logs = logs;
    }
}
