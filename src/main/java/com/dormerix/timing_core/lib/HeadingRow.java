/*
 * A heading row's cells in order, starting as an empty list.
 */
package com.dormerix.timing_core.lib;

import java.util.ArrayList;
import java.util.List;

public class HeadingRow {
    public List<HeadingCell> cells = new ArrayList<>();
}
