package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;

/**
 * entryIds has a fluent setter and a getter. registrantId has only a void setter and no getter, so
 * it can be written but not read back here.
 */
public class UpdateRegistrationSchema {
  public static final String SERIALIZED_NAME_ENTRY_IDS = "entry_ids";
  @SerializedName(SERIALIZED_NAME_ENTRY_IDS)
  private List<Long> entryIds;

  public static final String SERIALIZED_NAME_REGISTRANT_ID = "registrant_id";
  @SerializedName(SERIALIZED_NAME_REGISTRANT_ID)
  private Long registrantId;

  /**
   * Stores the caller's list itself, so later edits to that list change what this object holds.
   */
  public UpdateRegistrationSchema entryIds(List<Long> entryIds) {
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


  public void setRegistrantId(Long registrantId) {
    this.registrantId = registrantId;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `UpdateRegistrationSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
