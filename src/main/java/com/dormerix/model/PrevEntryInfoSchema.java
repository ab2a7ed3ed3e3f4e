/*
 * Read-only holder for two JSON values: class_id as a Long and vehicle_number as an Integer, both
 * null when absent.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class PrevEntryInfoSchema {
  public static final String SERIALIZED_NAME_CLASS_ID = "class_id";
  @SerializedName(SERIALIZED_NAME_CLASS_ID)
  private Long classId;

  /**
   * vehicleNumber is an Integer, so a JSON number with a fraction or beyond the int range fails
   * parsing.
   */
  public static final String SERIALIZED_NAME_VEHICLE_NUMBER = "vehicle_number";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER)
  private Integer vehicleNumber;

  /**
   * Get classId
   * @return classId
   */
  @javax.annotation.Nullable
  public Long getClassId() {
    return classId;
  }


  /**
   * Get vehicleNumber
   * @return vehicleNumber
   */
  @javax.annotation.Nullable
  public Integer getVehicleNumber() {
    return vehicleNumber;
  }
}
