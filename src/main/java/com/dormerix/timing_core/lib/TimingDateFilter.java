/*
 * Matches a date against optional year, month and day values, where a null value accepts any date;
 * the hour and minute fields are stored but not compared.
 */
package com.dormerix.timing_core.lib;

import java.time.format.DateTimeParseException;

public class TimingDateFilter {
    public Integer filterYear;
    public Integer filterMonth;
    public Integer filterDay;
    public Integer filterHour;
    public Integer filterMinutes;

    public TimingDateFilter() {
    }

    public TimingDateFilter(Integer year, Integer month, Integer day) {
        this.filterYear = year;
        this.filterMonth = month;
        this.filterDay = day;
    }

    public TimingDateFilter(Integer year, Integer month, Integer day, Integer hour, Integer min) {
        this.filterYear = year;
        this.filterMonth = month;
        this.filterDay = day;
        this.filterHour = hour;
        this.filterMinutes = min;
    }


    /**
     * A null string never matches; otherwise the string is parsed as an ISO date-time and compared
     * field by field.
     */
    public boolean matches(String date) {
        if(date==null) return false;
        DateUtils.ParsedDate pd = DateUtils.parseISODateTimeString(date);
        return matches(pd);
    }


    public boolean matches(DateUtils.ParsedDate p) {

        if(p==null) return false;

        try {
            // Each non-null field must equal the parsed value, and the first mismatch returns
            // false.
            if (filterYear != null && filterYear != p.year) {
                return false;
            }
            if (filterMonth != null && filterMonth != p.month) {
                return false;
            }
            if (filterDay != null && filterDay != p.day) {
                return false;
            }

        }catch (DateTimeParseException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Prints day-month-year, with "null" for each unset part.
     */
    @Override
    public String toString() {
        return String.format("%s-%s-%s",filterDay,filterMonth,filterYear);
    }
}
