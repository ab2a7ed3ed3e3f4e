package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.ID;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Championship row for display
 */
public class ChampionshipRow {
    public final ID competitorId;
    public final String competitorName;
    public final List<ChampionshipEventResult> eventResults;
    public int totalPoints;
    public int position;
    public int bestPosition; // best overall position achieved in any event

    public ChampionshipRow(ID competitorId, String competitorName) {
        this.competitorId = competitorId;
        this.competitorName = competitorName;
        this.eventResults = new ArrayList<>();
        this.totalPoints = 0;
        this.position = 0;
        // MAX_VALUE means no positive overall position has been recorded yet.
        this.bestPosition = Integer.MAX_VALUE;
    }

    /**
     * Add an event result to this row
     */
    public void addEventResult(ChampionshipEventResult eventResult) {
        eventResults.add(eventResult);
        // Positions of zero or less mean not placed and never become the best position.
        if (eventResult.overallPosition > 0 && eventResult.overallPosition < bestPosition) {
            bestPosition = eventResult.overallPosition;
        }
    }

    /**
     * Calculate total points from best N events (overall championship)
     */
    public void calculateTotalPoints(Integer topNEvents) {
        // When N covers every event, all events count. A null N also means no limit.
        if (topNEvents == null || topNEvents >= eventResults.size()) {
            // Use all events
            totalPoints = eventResults.stream()
                    .mapToInt(ere -> ere.overallPoints)
                    .sum();
        } else {
            // Use only top N events by points
            totalPoints = eventResults.stream()
                    .sorted((a, b) -> Integer.compare(b.overallPoints, a.overallPoints))
                    .limit(topNEvents)
                    .mapToInt(ere -> ere.overallPoints)
                    .sum();
        }
    }

    /**
     * Calculate total points for a specific class championship
     */
    public int getTotalClassPoints(String className, Integer topNEvents) {
        // Matches by class display name rather than by ID, so an empty name matches results whose
        // class name was missing.
        var classEventResults = eventResults.stream()
                .filter(ere -> className.equals(ere.className))
                .collect(Collectors.toList());

        // A negative N makes limit throw.
        if (topNEvents == null || topNEvents >= classEventResults.size()) {
            return classEventResults.stream().mapToInt(ere -> ere.classPoints).sum();
        } else {
            return classEventResults.stream()
                    .sorted((a, b) -> Integer.compare(b.classPoints, a.classPoints))
                    .limit(topNEvents)
                    .mapToInt(ere -> ere.classPoints)
                    .sum();
        }
    }

    /**
     * Get best class position for a specific class
     */
    public int getBestClassPosition(String className) {
        // Returns MAX_VALUE when the driver has no placed result in this class.
        return eventResults.stream()
                .filter(ere -> className.equals(ere.className) && ere.classPosition > 0)
                .mapToInt(ere -> ere.classPosition)
                .min()
                .orElse(Integer.MAX_VALUE);
    }

    /**
     * Get number of events where this driver has an overall position
     */
    public int getValidEventCount() {
        return (int) eventResults.stream()
                .filter(ere -> ere.overallPosition > 0)
                .count();
    }

    /**
     * Get number of events where this driver has a position in the given class
     */
    public int getValidClassEventCount(String className) {
        return (int) eventResults.stream()
                .filter(ere -> className.equals(ere.className) && ere.classPosition > 0)
                .count();
    }
}
