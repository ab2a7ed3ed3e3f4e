/*
 * Represents one results-table cell, filled through chainable setters that each assign one field
 * and return the same cell. compareTo orders cells for sorting a column. The integer key wins over
 * the string key, and cells with neither key tie.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.RunResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class representing a cell in a results table
 */
public class Cell {
    public String content;
    public Long competitorId;
    // For sorting when different than displayed content (e.g. time)
    public String sortableStr;
    // For sorting w/ integers (e.g. position)
    public Integer sortableValue;
    // Displayed when info link button is clicked
    public List<String> info;
    public String color;
    public String background;
    // If spanning multiple columns
    public int colspan;
    public RunResult runResult;

    public String liveStartWhen;

    public Cell content(String content) {
        this.content = content;
        return this;
    }

    public Cell competitorId(Long competitorId) {
        this.competitorId = competitorId;
        return this;
    }

    public Cell sortable(String sortableStr) {
        this.sortableStr = sortableStr;
        return this;
    }

    public Cell sortable(Integer sortableValue) {
        this.sortableValue = sortableValue;
        return this;
    }

    public Cell addInfo(String info) {
        // The info list is created on the first add, so it stays null until some info is given.
        if(this.info == null) this.info = new ArrayList<>();
        this.info.add(info);
        return this;
    }

    public Cell addAllInfo(List<String> info) {
        if(this.info == null) this.info = new ArrayList<>();
        this.info.addAll(info);
        return this;
    }

    public Cell color(String color) {
        this.color = color;
        return this;
    }

    public Cell background(String background) {
        this.background = background;
        return this;
    }

    public Cell colspan(int colspan) {
        this.colspan = colspan;
        return this;
    }

    public int compareTo(Cell other) {
        // Example: a value of 3 against no value compares 3 with MAX_VALUE, giving -1, so valued
        // cells sort first. String keys are ignored once either side has a value.
        if(getSortableValue(this) == null && getSortableValue(other) == null) {
            if(getSortableStr(this) != null || getSortableStr(other) != null) {
                // Example: "B" against a missing key compares "B" with "Z" and sorts first. A key
                // above "Z", such as lowercase text, sorts after a missing one.
                String myStr = getSortableStr(this) != null ? getSortableStr(this) : "Z";
                String otherStr = getSortableStr(other) != null ? getSortableStr(other) : "Z";
                return myStr.compareTo(otherStr);
            }
            return 0;
        } else {
            return Integer.valueOf(getSortableValue(this) != null ? getSortableValue(this) : Integer.MAX_VALUE)
                .compareTo(getSortableValue(other) != null ? getSortableValue(other) : Integer.MAX_VALUE);
        }
    }

    /**
     * A null cell reads as having no keys, so comparing against null behaves like comparing
     * against an empty cell.
     */
    private static Integer getSortableValue(Cell cell) {
        if(cell == null) return null;
        return cell.sortableValue;
    }

    private static String getSortableStr(Cell cell) {
        if(cell == null) return null;
        return cell.sortableStr;
    }
}
