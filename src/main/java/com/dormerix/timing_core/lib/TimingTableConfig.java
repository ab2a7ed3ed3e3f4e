/*
 * Collects display and scoring options for a results table as public fields, read by TimingTable
 * and TimingData.splitByDay among others.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.ID;

import java.util.List;

public class TimingTableConfig {

    public String fastestTimeBackgroundColor;
    public String fastestTimeTextColor;
    public String fastestTimeInGroupBackgroundColor;
    public String fastestTimeInGroupTextColor;
    public boolean doSorting;

    public boolean shouldScoreByDay;
    public boolean ignoreNoTime;
    /**
     * A null filter means no filtering: splitByDay applies the date filter to each day and the
     * segment filter to each run.
     */
    public TimingDateFilter dateFilter;
    public TimingSegmentFilter segmentFilter;

    public boolean disableMostCommonRunCountScoring;
    public boolean populateRunResultSummariesByID;
    public boolean showRawScoreValues;
    public boolean showVehicle;
    public String useModifierType;
    public boolean showPlace;
    public boolean showOverallPlace;
    public boolean showPlaceDiff;
    public boolean showOverallDiff;
    public boolean setupPreReqsForFunStats;

    /**
     * In the form Row.getComparator takes: later settings only break ties left by earlier ones.
     */
    public List<SortConfig> sorts;
    public boolean mobileMode;
    public Integer scoreRunCount;
    public Integer limitRunCount;
    public boolean disableExtraCellInfo;
    public List<ID> classIdFilter;
    public List<ID> competitorIdFilter;
    public boolean excludeDnfFromScoring;
    public List<String> membershipTypes;
    public boolean collapse2wdClasses;
    public boolean showSplits;

}
