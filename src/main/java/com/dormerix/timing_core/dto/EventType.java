package com.dormerix.timing_core.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventType {
    public String name;
    public String name_short;
    public List<CompClass> classes;
    public String run_result_format;
    public Integer time_mod_ms_missing_time;
    // If a run has no time, it may be scored with the slowest time in the class
    public boolean no_time_means_slowest_in_class;
    public Integer scoring_dnf_penalty_seconds;
    public boolean scoring_dnf_use_slowest_time_in_class;
    public String scoring_type;
    public boolean score_by_most_common_run_count;
    public List<CompClassModifier> modifiers;
    public String run_time_format;
    // If true, we will collapse 2WD results to their parent class
    // (/ class_group) on the results page.
    public boolean allow_collapse_2wd_in_results;
    // Enable selecting distances + scoring based on distances
    public boolean enable_distance_scoring;
    // Allow specifying or selecting a "co-driver" per result on
    // the entry and results pages.
    public boolean allows_co_driver;
    // If true, allow users to pick from the competition classes
    // for this event when viewing results + entries
    public boolean show_class_selection_in_results;

    /**
     * Built lazily on first lookup and never rebuilt, so later changes to classes are not seen.
     */
    private Map<ID, CompClass> classesByID;

    /**
     * Look-up a competition class by ID
     */
    public CompClass getCompClassByID(ID id) {
        if(classesByID == null) {
            // Throws if classes is null. A duplicate ID keeps the last class with that ID.
            classesByID = new HashMap<>(classes.size());
            for(CompClass cc : classes) {
                classesByID.put(cc.id, cc);
            }
        }
        // Returns null for an unknown ID.
        return classesByID.get(id);
    }
}
