/*
 * Holds a filter read from JSON: a list of ids under competitor_ids and a type string. Each is
 * exposed through a nullable getter, and there are no setters.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MembershipFilterSchema {
  public static final String SERIALIZED_NAME_COMPETITOR_IDS = "competitor_ids";
  @SerializedName(SERIALIZED_NAME_COMPETITOR_IDS)
  private List<Long> competitorIds;

  public static final String SERIALIZED_NAME_TYPE = "type";
  @SerializedName(SERIALIZED_NAME_TYPE)
  private String type;

  /**
   * Get competitorIds
   * @return competitorIds
   */
  @javax.annotation.Nullable
  public List<Long> getCompetitorIds() {
    // Returns the deserialized list itself, not a copy, so changes made through it are seen by
    // this object.
    return competitorIds;
  }


  /**
   * Get type
   * @return type
   */
  @javax.annotation.Nullable
  public String getType() {
    return type;
  }
}
