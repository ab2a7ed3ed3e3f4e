/*
 * Wraps a TimingSegmentFilter as one combo-box entry for an event segment. Static helpers turn a
 * segment list into options and into the set of dates that full-day segments cover, which
 * ResultsFilter uses to drop the day entries those segments replace. Options compare and hash by
 * segment id alone.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A filter option that wraps a TimingSegmentFilter for filtering by event segment.
 */
public class SegmentFilterOption implements FilterOption {
    private final TimingSegmentFilter segmentFilter;
    public final String display;

    /**
     * The segment name serves as both the filter name and the display text. The start and end
     * times are passed on as text.
     */
    public SegmentFilterOption(Long segmentId, String segmentName, String startTime, String endTime) {
        this.segmentFilter = new TimingSegmentFilter(segmentId, segmentName, startTime, endTime);
        this.display = segmentName;
    }

    public static List<SegmentFilterOption> fromSegments(List<UIEventSegment> segments) {
        List<SegmentFilterOption> options = new ArrayList<>();
        if (segments != null) {
            for (UIEventSegment segment : segments) {
                var startTime = segment.getStartTime();
                var endTime = segment.getEndTime();
                // Only segments with both a start and an end time become options. A null list
                // gives an empty list.
                if (startTime != null && endTime != null) {
                    options.add(new SegmentFilterOption(
                        segment.getId().id,
                        segment.getName(),
                        startTime.toString(),
                        endTime.toString()
                    ));
                }
            }
        }
        return options;
    }

    /**
     * Returns the set of LocalDate values that are fully covered by a full-day segment.
     * A segment is full-day when isFullDay == true and its date portion (YYYY-MM-DD) is extractable.
     */
    public static java.util.Set<java.time.LocalDate> getFullDaySegmentDates(List<UIEventSegment> segments) {
        java.util.Set<java.time.LocalDate> dates = new java.util.HashSet<>();
        if (segments != null) {
            for (UIEventSegment segment : segments) {
                // A null isFullDay counts as not full-day.
                if (segment.getIsFullDay() != null && segment.getIsFullDay()) {
                    var startTime = segment.getStartTime();
                    if (startTime != null) {
                        String startText = startTime.toString();
                        // The first ten characters are parsed as an ISO yyyy-MM-dd date, and
                        // LocalDate.parse throws DateTimeParseException if they are not one. Only
                        // the start date is added, so each full-day segment marks a single date.
                        if (startText.length() >= 10) {
                            dates.add(java.time.LocalDate.parse(startText.substring(0, 10)));
                        }
                    }
                }
            }
        }
        return dates;
    }

    @Override
    public String getDisplay() {
        return display;
    }

    @Override
    public boolean isForAll() {
        return false;
    }

    @Override
    public boolean matches(UIRunResult run) {
        if (segmentFilter != null) {
            // Matching is delegated to the segment filter, using the run's getWhen value.
            return segmentFilter.matches(run.getWhen());
        }
        return true;
    }

    @Override
    public TimingDateFilter getDateFilter() {
        // Returning null here sends ResultsFilter's selection listener into its segment branch.
        return null;
    }

    @Override
    public TimingSegmentFilter getSegmentFilter() {
        return segmentFilter;
    }

    @Override
    public String toString() {
        return display;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SegmentFilterOption that = (SegmentFilterOption) obj;
        if (segmentFilter == null && that.segmentFilter == null) return true;
        if (segmentFilter == null || that.segmentFilter == null) return false;
        // Equality uses the segment id only, so two options with the same id but different names
        // or times are equal.
        return Objects.equals(segmentFilter.segmentId, that.segmentFilter.segmentId);
    }

    @Override
    public int hashCode() {
        // Hashes the same segment id that equals compares, so equal options always get equal
        // hashes.
        return segmentFilter == null ? 0 : Objects.hash(segmentFilter.segmentId);
    }
}
