package com.dormerix.timing_core.lib;

import java.util.List;

public class ChampionshipTableConfig {
    /**
     * Points by finishing position, 1st first. Positions past the end of the list reuse the last
     * value.
     */
    public List<Integer> pointsAllocation = List.of(25, 21, 17, 14, 12, 10, 9, 8, 7); // 1st, 2nd, 3rd, etc.
    public boolean dropWorstEvent = false;      // Whether to drop the worst scoring event
    public int minimumEventsToQualify = 1;      // Minimum events needed for championship eligibility
    public boolean showClassChampionships = true;
    public boolean showOverallChampionship = true;
    public String title = "Championship Standings";
    /**
     * When null, no eligibility grouping is applied to the sort; the value is also passed as the
     * count limit when totals are computed.
     */
    public Integer eventsToCount = null;
}
