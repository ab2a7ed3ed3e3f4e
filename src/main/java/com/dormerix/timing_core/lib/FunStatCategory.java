/*
 * Groups a list of FunStat items under one heading; the given list is stored as is.
 */
package com.dormerix.timing_core.lib;

import java.util.List;

public class FunStatCategory {
    public String heading;
    public List<FunStat> stats;

    public FunStatCategory(String heading, List<FunStat> stats) {
        this.heading = heading;
        this.stats = stats;
    }
}
