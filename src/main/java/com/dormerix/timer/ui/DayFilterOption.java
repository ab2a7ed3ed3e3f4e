/*
 * Models one entry of a day filter. It is either a single calendar date, whose year, month and day
 * are copied into a TimingDateFilter, or the shared "All Days" choice, which carries no date
 * filter. matches() tests a UIRunResult against whichever kind this is. equals and hashCode
 * compare by kind and date fields, so options built from different times on the same day are
 * equal.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;

import java.time.OffsetDateTime;
import java.util.Objects;

public class DayFilterOption implements FilterOption {
    private final TimingDateFilter dateFilter;
    private final boolean isAll;
    public final String display;

    // Constructor for specific day filter
    public DayFilterOption(OffsetDateTime date) {
        // Only the date part of the given time is kept; the time of day and offset affect neither
        // matching nor equality.
        this.dateFilter = new TimingDateFilter();
        this.dateFilter.filterYear = date.getYear();
        this.dateFilter.filterMonth = date.getMonthValue();
        this.dateFilter.filterDay = date.getDayOfMonth();
        this.isAll = false;
        this.display = date.toLocalDate().toString();
    }

    // Private constructor for special cases (like "All Days")
    private DayFilterOption(String display, boolean isAll) {
        // A null dateFilter marks the all-days option, and getDateFilter then returns null too.
        this.dateFilter = null;
        this.isAll = isAll;
        this.display = display;
    }

    public static DayFilterOption createAllDaysFilter() {
        return new DayFilterOption("All Days", true);
    }

    @Override
    public String getDisplay() {
        return display;
    }

    @Override
    public boolean isForAll() {
        return isAll;
    }

    @Override
    public boolean matches(UIRunResult result) {
        // The all-days option accepts every result except those whose state is exactly "T"; a null
        // state is accepted.
        if (isAll) {
            return !"T".equals(result.getState());
        }
        if (dateFilter != null) {
            return dateFilter.matches(result.getWhen());
        }
        return true;
    }

    @Override
    public TimingDateFilter getDateFilter() {
        return dateFilter;
    }

    @Override
    public TimingSegmentFilter getSegmentFilter() {
        return null;
    }

    @Override
    public String toString() {
        return display;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DayFilterOption that = (DayFilterOption) o;
        if (isAll != that.isAll) return false;
        // Two all-days options reach this point with both filters null, so they are equal.
        if (dateFilter == null && that.dateFilter == null) return true;
        if (dateFilter == null || that.dateFilter == null) return false;
        return dateFilter.filterYear == that.dateFilter.filterYear &&
                dateFilter.filterMonth == that.dateFilter.filterMonth &&
                dateFilter.filterDay == that.dateFilter.filterDay;
    }

    @Override
    public int hashCode() {
        if (isAll) return Objects.hash(isAll);
        if (dateFilter == null) return 0;
        return Objects.hash(dateFilter.filterYear,
                dateFilter.filterMonth,
                dateFilter.filterDay);
    }
}
