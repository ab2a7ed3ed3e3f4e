package com.dormerix.timing_core.dto;

/**
 * Multiplier applied to a class's times when scoring with the given modifier type (e.g. "pax").
 */
public class CompClassModifier {
    public String type;
    /**
     * Multiplies times, e.g. 0.85 turns 60000 ms into 51000 ms.
     */
    public double amount;
    public Long compClassId;

    public CompClassModifier(String type, double amount, Long compClassId) {
        this.type = type;
        this.amount = amount;
        this.compClassId = compClassId;
    }
}
