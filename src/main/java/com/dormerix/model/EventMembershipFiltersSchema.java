/*
 * Gson-bound holder for a JSON object whose "filters" key maps to a list of MembershipFilterSchema
 * entries, which the one getter hands back unchanged.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventMembershipFiltersSchema {
  public static final String SERIALIZED_NAME_FILTERS = "filters";
  @SerializedName(SERIALIZED_NAME_FILTERS)
  private List<MembershipFilterSchema> filters;

  /**
   * Get filters
   * @return filters
   */
  @javax.annotation.Nullable
  public List<MembershipFilterSchema> getFilters() {
    return filters;
  }
}
