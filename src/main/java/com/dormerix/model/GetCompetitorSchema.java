/*
 * Read-only model of a competitor record parsed from JSON by Gson, combining contact fields with
 * nested objects. last_entry_info becomes a PrevEntryInfoSchema and vehicles becomes a list of
 * GetVehicleSchema. Only getters exist, and each field is null when its key is missing.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetCompetitorSchema {
  public static final String SERIALIZED_NAME_EMAIL = "email";
  @SerializedName(SERIALIZED_NAME_EMAIL)
  private String email;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_LAST_ENTRY_INFO = "last_entry_info";
  /**
   * Gson builds this nested object with the same rules as the outer one. A JSON null or absent key
   * leaves it null, so callers must check it before reading from it.
   */
  @SerializedName(SERIALIZED_NAME_LAST_ENTRY_INFO)
  private PrevEntryInfoSchema lastEntryInfo;

  public static final String SERIALIZED_NAME_NAME = "name";
  @SerializedName(SERIALIZED_NAME_NAME)
  private String name;

  public static final String SERIALIZED_NAME_PHONE = "phone";
  @SerializedName(SERIALIZED_NAME_PHONE)
  private String phone;

  public static final String SERIALIZED_NAME_VEHICLES = "vehicles";
  @SerializedName(SERIALIZED_NAME_VEHICLES)
  private List<GetVehicleSchema> vehicles;

  /**
   * Get email
   * @return email
   */
  @javax.annotation.Nullable
  public String getEmail() {
    return email;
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
   * Get lastEntryInfo
   * @return lastEntryInfo
   */
  @javax.annotation.Nullable
  public PrevEntryInfoSchema getLastEntryInfo() {
    return lastEntryInfo;
  }


  /**
   * Get name
   * @return name
   */
  @javax.annotation.Nullable
  public String getName() {
    return name;
  }


  /**
   * Get phone
   * @return phone
   */
  @javax.annotation.Nullable
  public String getPhone() {
    return phone;
  }


  /**
   * Get vehicles
   * @return vehicles
   */
  @javax.annotation.Nullable
  public List<GetVehicleSchema> getVehicles() {
    // Returns the stored list itself, not a copy.
    return vehicles;
  }
}
