/*
 * Competitor data in public fields; Entry reads its name when resolving driver names.
 */
package com.dormerix.timing_core.dto;

public class Competitor {
    public ID id;
    public String name;
    public String birth_date;
    public String email;
    public String displayed_country;
    public boolean is_claimed;
}
