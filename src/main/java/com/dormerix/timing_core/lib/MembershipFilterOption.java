/*
 * Pairs a membership type key with the label shown on its filter checkbox.
 */
package com.dormerix.timing_core.lib;

public class MembershipFilterOption {
    public String type;
    public String label;

    public MembershipFilterOption() {}

    public MembershipFilterOption(String type, String label) {
        this.type = type;
        this.label = label;
    }
}
