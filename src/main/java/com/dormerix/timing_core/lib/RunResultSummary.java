package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.RunResult;

/**
 * Scoring figures of one run, filled in by RunResult.toSummary.
 */
public class RunResultSummary {
    /**
     * Entry and run this summary was worked out for.
     */
    public Entry entry;
    public RunResult run;
    public int penalties_ms;
    // Raw run time, scaled by the class modifier if any
    public int raw_time_ms;
    public int time_with_penalties_ms;
    public String raw_with_penalties;
    // Time used for scoring and placing
    public int scorable_time_ms;
    public String scorable_display;
    public PenaltySummary penaltySummary;
}
