/*
 * Read-only model of one payment option as received in JSON. Gson fills the six private fields
 * from the keys named in the public constants, and the class has only getters, so no shown code
 * changes an option after parsing. A key missing from the JSON leaves its field null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventPaymentOptionSchema {
  /**
   * The constant and the annotation share one string, so code that builds or inspects JSON by hand
   * can use the same key name.
   */
  public static final String SERIALIZED_NAME_COST = "cost";
  @SerializedName(SERIALIZED_NAME_COST)
  private Integer cost;

  public static final String SERIALIZED_NAME_DESCRIPTION = "description";
  @SerializedName(SERIALIZED_NAME_DESCRIPTION)
  private String description;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_IS_ADD_ON = "is_add_on";
  @SerializedName(SERIALIZED_NAME_IS_ADD_ON)
  private Boolean isAddOn;

  public static final String SERIALIZED_NAME_SEGMENT_IDS = "segment_ids";
  @SerializedName(SERIALIZED_NAME_SEGMENT_IDS)
  private List<Long> segmentIds;

  public static final String SERIALIZED_NAME_TYPE = "type";
  @SerializedName(SERIALIZED_NAME_TYPE)
  private String type;

  /**
   * Get cost
   * @return cost
   */
  @javax.annotation.Nullable
  public Integer getCost() {
    return cost;
  }


  /**
   * Get description
   * @return description
   */
  @javax.annotation.Nullable
  public String getDescription() {
    return description;
  }


  /**
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }


  /**
   * Get isAddOn
   * @return isAddOn
   */
  @javax.annotation.Nullable
  public Boolean getIsAddOn() {
    return isAddOn;
  }


  /**
   * Get segmentIds
   * @return segmentIds
   */
  @javax.annotation.Nullable
  public List<Long> getSegmentIds() {
    // Hands back the parsed list itself, so a caller's changes to it show in this object.
    return segmentIds;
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
