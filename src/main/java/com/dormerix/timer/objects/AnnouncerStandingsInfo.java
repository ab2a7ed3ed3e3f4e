package com.dormerix.timer.objects;

/**
 * Computed information about standings for a competitor, used by the announcer display.
 * Combines both run order (anticipated) and final adjusted time (official) standings.
 */
public class AnnouncerStandingsInfo {
    /**
     * Place fields are Integer so they can be null; time and count fields are plain ints.
     */
    public final Integer placeInClass;                // Current final adjusted standings place
    public final Integer previousPlaceInClass;        // Previous final adjusted standings place
    public final int totalScorableTimeMs;             // Total scorable time in ms
    /**
     * Times are in milliseconds.
     */
    public final int diffToNextMs;                    // Ms to next place based on final adjusted time
    public final int diffFromPrevTimeMs;              // Ms from previous place time based on final adjusted time
    public final int totalRunCount;                   // Total run count
    /**
     * The ForRunNumber fields hold the same measures as the fields above, but from anticipated
     * per-run standings instead of the official adjusted ones.
     */
    public final Integer placeForRunNumber;           // Place based on anticipated standings (per-run adjusted times)
    public final Integer previousPlaceForRunNumber;   // Previous place based on anticipated standings
    public final int totalScorableTimeMsForRunNumber; // Total scorable ms based on anticipated standings
    public final int diffToNextMsForRunNumber;        // Ms to next place based on anticipated standings

    /**
     * Just stores its arguments; nothing is checked or worked out here.
     */
    public AnnouncerStandingsInfo(Integer placeInClass, Integer previousPlaceInClass,
                                   int totalScorableTimeMs, int diffToNextMs, int diffFromPrevTimeMs,
                                   int totalRunCount,
                                   Integer placeForRunNumber, Integer previousPlaceForRunNumber,
                                   int totalScorableTimeMsForRunNumber,
                                   int diffToNextMsForRunNumber) {
        this.placeInClass = placeInClass;
        this.previousPlaceInClass = previousPlaceInClass;
        this.totalScorableTimeMs = totalScorableTimeMs;
        this.diffToNextMs = diffToNextMs;
        this.diffFromPrevTimeMs = diffFromPrevTimeMs;
        this.totalRunCount = totalRunCount;
        this.placeForRunNumber = placeForRunNumber;
        this.previousPlaceForRunNumber = previousPlaceForRunNumber;
        this.totalScorableTimeMsForRunNumber = totalScorableTimeMsForRunNumber;
        this.diffToNextMsForRunNumber = diffToNextMsForRunNumber;
    }
}
