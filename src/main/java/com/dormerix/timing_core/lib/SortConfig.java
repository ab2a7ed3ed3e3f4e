/*
 * Which column type to sort by, and in which direction.
 */
package com.dormerix.timing_core.lib;

public class SortConfig {
    public ColType type;
    public SortDir dir;

    public SortConfig(ColType type, SortDir dir) {
        this.type = type;
        this.dir = dir;
    }
}
