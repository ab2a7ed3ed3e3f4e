package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An option for the filter list to the timer table.
 */
public class TimesFilterOption implements FilterOption
{
    /**
     * For filtering by the date/time.
     */
    private final TimingDateFilter dateFilter;

    /**
     * For filtering by the segment (when it is configured to filter by segment and not date).
     */
    private final TimingSegmentFilter segmentFilter;

    /**
     * The times state to filter by (T = Tossed, null = all).
     */
    private final String stateFilter;

    /**
     * The times state to exclude (T = Tossed, null = none).
     */
    private final String stateFilterNotEquals;

    /**
     * The text to show in the dropdown.
     */
    public final String display;

    /**
     * Leaves both time filters null, so these options filter only on the state.
     */
    private TimesFilterOption(String display, String stateFilter, String stateFilterNotEquals)
    {
        this.dateFilter = null;
        this.segmentFilter = null;
        this.stateFilter = stateFilter;
        this.stateFilterNotEquals = stateFilterNotEquals;
        this.display = display;
    }

    /**
     * Creates an option for the day of the given date.
     */
    public TimesFilterOption(OffsetDateTime date, String stateFilter, String stateFilterNotEquals)
    {
        this.dateFilter = new TimingDateFilter();
        // Matches on year, month and day of the given offset's local date; the time of day is
        // ignored.
        this.dateFilter.filterYear = date.getYear();
        this.dateFilter.filterMonth = date.getMonthValue();
        this.dateFilter.filterDay = date.getDayOfMonth();

        this.display = date.toLocalDate().toString();
        this.segmentFilter = null;
        this.stateFilter = stateFilter;
        this.stateFilterNotEquals = stateFilterNotEquals;
    }

    /**
     * Creates an option by the given named segment.
     */
    public TimesFilterOption(Long id, String display, String startTime, String endTime)
    {
        this.dateFilter = null;
        this.segmentFilter = new TimingSegmentFilter(id, display, startTime, endTime);
        this.display = display;
        this.stateFilter = null;
        // Segment entries, like the default view, hide tossed-out times.
        this.stateFilterNotEquals = "T"; // Typically don't show tossed out ones.
    }

    /**
     * Creates the default filter option which filters out tossed times.
     */
    public static TimesFilterOption createDefaultFilter()
    {
        return new TimesFilterOption("Default View", null, "T");
    }

    /**
     * Creates a filter which shows all times.
     */
    public static TimesFilterOption createAllFilter()
    {
        return new TimesFilterOption("All Times", null, null);
    }

    /**
     * Creates a filter which shows only tossed out times.
     */
    public static TimesFilterOption createTossedOutFilter()
    {
        return new TimesFilterOption("Tossed Out", "T", null);
    }

    /**
     * Builds a list of filter options from the list of segments for the event.
     */
    public static List<TimesFilterOption> fromSegments(List<UIEventSegment> segments)
    {
        List<TimesFilterOption> options = new ArrayList<>();

        if (segments != null) {
            for (UIEventSegment x : segments) {
                Object start = x.getStartTime();
                Object end = x.getEndTime();

                // Segments missing a start or end time are left out of the dropdown.
                if (start != null && end != null) {
                    options.add(new TimesFilterOption(x.getId().id, x.getName(), start.toString(), end.toString()));
                }
            }
        }

        return options;
    }

    @Override
    public boolean isForAll()
    {
        // Only the "All Times" option has every filter null, which lets filterItems skip per-row
        // matching.
        return this.dateFilter == null && this.segmentFilter == null && this.stateFilter == null && this.stateFilterNotEquals == null;
    }

    @Override
    public boolean matches(UIRunResult u)
    {
        // State checks come first; a result with the wrong state is rejected before any date or
        // segment test.
        if (this.stateFilter != null && !Objects.equals(this.stateFilter, u.getState())) {
            return false;
        } else if (this.stateFilterNotEquals != null && Objects.equals(this.stateFilterNotEquals, u.getState())) {
            return false;
        }

        if (this.dateFilter != null) {
            // Date and segment filters are never both set by these constructors; if they were, the
            // date filter alone would decide.
            return this.dateFilter.matches(u.getWhen());
        } else if (this.segmentFilter != null) {
            return this.segmentFilter.matches(u.getWhen());
        }

        return true;
    }

    @Override
    public String getDisplay()
    {
        return this.display;
    }

    @Override
    public TimingDateFilter getDateFilter()
    {
        return this.dateFilter;
    }

    @Override
    public TimingSegmentFilter getSegmentFilter()
    {
        return this.segmentFilter;
    }

    /**
     * ComboBox cells show toString, so this decides the dropdown text.
     */
    @Override
    public String toString()
    {
        // The dropdown shows this text.
        return this.display;
    }
}
