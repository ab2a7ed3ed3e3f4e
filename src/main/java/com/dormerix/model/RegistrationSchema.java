/*
 * Describes a registration with its id, registrant id, entry ids and a list of add-ons, whether
 * deserialized or built in code. Each add-on is a nested RegistrationAddOnSchema that Gson fills
 * from the add_ons array. Fluent setters return this for chaining, and entryIds also has a plain
 * void setter that stores the same field.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegistrationSchema {
  public static final String SERIALIZED_NAME_ADD_ONS = "add_ons";
  @SerializedName(SERIALIZED_NAME_ADD_ONS)
  private List<RegistrationAddOnSchema> addOns;

  public static final String SERIALIZED_NAME_ENTRY_IDS = "entry_ids";
  @SerializedName(SERIALIZED_NAME_ENTRY_IDS)
  private List<Long> entryIds;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_REGISTRANT_ID = "registrant_id";
  @SerializedName(SERIALIZED_NAME_REGISTRANT_ID)
  private Long registrantId;

  /**
   * Stores the caller's list reference without copying it. Later changes to that list show up in
   * this object and in any JSON written from it.
   */
  public RegistrationSchema addOns(List<RegistrationAddOnSchema> addOns) {
    this.addOns = addOns;
    return this;
  }

  /**
   * Get addOns
   * @return addOns
   */
  @javax.annotation.Nullable
  public List<RegistrationAddOnSchema> getAddOns() {
    return addOns;
  }


  public RegistrationSchema entryIds(List<Long> entryIds) {
    this.entryIds = entryIds;
    return this;
  }

  /**
   * Get entryIds
   * @return entryIds
   */
  @javax.annotation.Nullable
  public List<Long> getEntryIds() {
    return entryIds;
  }

  /**
   * Has the same effect as entryIds(List) but returns nothing, so it cannot be chained.
   */
  public void setEntryIds(List<Long> entryIds) {
    this.entryIds = entryIds;
  }


  public RegistrationSchema id(Long id) {
    this.id = id;
    return this;
  }

  /**
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }


  public RegistrationSchema registrantId(Long registrantId) {
    this.registrantId = registrantId;
    return this;
  }

  /**
   * Get registrantId
   * @return registrantId
   */
  @javax.annotation.Nullable
  public Long getRegistrantId() {
    return registrantId;
  }
}
