/*
 * Pairs a label with its value, already formatted as text.
 */
package com.dormerix.timing_core.lib;

public class FunStat {
    public String label;
    public String stringValue;

    public FunStat(String label, String stringValue) {
        this.label = label;
        this.stringValue = stringValue;
    }
}
