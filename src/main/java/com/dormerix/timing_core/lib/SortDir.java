/*
 * Sort direction for a SortConfig: ascending or descending.
 */
package com.dormerix.timing_core.lib;

public enum SortDir {
    ASC,
    DESC,
}
