package com.dormerix.timing_core.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Penalties of one run, summed up.
 */
public class PenaltySummary {
    // Penalty time in milliseconds
    public int ms;
    // Replaces the raw time when set (e.g. slowest time in class for a DNF)
    public Integer override_ms;
    public int cones;
    public boolean dnf;
    // Count per penalty type, null until the first penalty
    public Map<String, Integer> penaltyCounts;

    public void incCount(String type) {
        // Created on the first count, so a run without penalties keeps a null map; capacity 1
        // suits the common single-type case.
        if(penaltyCounts == null) penaltyCounts = new HashMap<>(1);
        penaltyCounts.merge(type, 1, Integer::sum);
    }

    /**
     * Adds this run's counts per type onto the given counts.
     */
    public void addTo(Map<String, Integer> counts) {
        // A run without penalties adds nothing.
        if(penaltyCounts == null) return;
        for(Map.Entry<String, Integer> e : penaltyCounts.entrySet()) {
            // E.g. {cone: 2} added onto {cone: 1, dnf: 1} gives {cone: 3, dnf: 1}.
            counts.merge(e.getKey(), e.getValue(), Integer::sum);
        }
    }
}
