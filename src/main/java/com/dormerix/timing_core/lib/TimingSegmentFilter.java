/*
 * Tests whether an ISO timestamp falls inside a named segment's time window by comparing sortable
 * keys built from the three timestamps.
 */
package com.dormerix.timing_core.lib;

public class TimingSegmentFilter {
    public Long segmentId;
    public String segmentName;
    public String startTime;
    public String endTime;

    public TimingSegmentFilter() {
    }

    public TimingSegmentFilter(Long segID, String segName, String segStartTime, String segEndTime) {
        this.segmentId = segID;
        this.segmentName = segName;
        this.startTime = segStartTime;
        this.endTime = segEndTime;
    }

    /**
     * The window is half-open: a time equal to startTime matches and one equal to endTime does
     * not. Any null value or any parse failure gives false.
     */
    public boolean matches(String timestamp) {
        if(timestamp==null || startTime==null || endTime==null) return false;

        try {
            long ts = DateUtils.isoDateTimeToSortableKey(timestamp);
            long stime = DateUtils.isoDateTimeToSortableKey(startTime);
            long etime = DateUtils.isoDateTimeToSortableKey(endTime);
            return ts >= stime && ts < etime;
        }catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString() {
        return String.format("Segment: %s (%s - %s)",segmentName,startTime,endTime);
    }
}
