/*
 * Holds a competition class's identifying fields and a display name. Two classes are equal by the
 * first field both have set: id, then name_short, then name.
 */
package com.dormerix.timing_core.dto;

import java.util.Objects;

public class CompClass {
    public ID id;
    public String name;
    public String name_short;
    public String alt_2wd_name;

    /**
     * @return the "human" name of the class (e.g. name_short, falling back to name)
     */
    public String getReadable() {
        if(name_short != null) return name_short;
        else return name;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof CompClass otherCC) {
            // When only one side has an id, the ids are skipped and short names decide. With no
            // field set on both sides, the result is false.
            if(otherCC.id != null && this.id != null) {
                // Check IDs if available
                return Objects.equals(otherCC.id, this.id);
            }
            if(otherCC.name_short != null && this.name_short != null) {
                return Objects.equals(otherCC.name_short, this.name_short);
            }
            if(otherCC.name != null && this.name != null) {
                return Objects.equals(otherCC.name, this.name);
            }
        }
        return false;
    }
}
