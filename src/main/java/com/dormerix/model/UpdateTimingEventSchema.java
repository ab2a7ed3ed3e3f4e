package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * Request body for updating a timing event. It has setters only, so it is filled in and
 * serialized, never read.
 */
public class UpdateTimingEventSchema {
  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  /**
   * Gson writes this field under "is_consumed", so renaming the Java field does not change the
   * wire key.
   */
  public static final String SERIALIZED_NAME_IS_CONSUMED = "is_consumed";
  @SerializedName(SERIALIZED_NAME_IS_CONSUMED)
  private Boolean isConsumed;

  public void setId(Long id) {
    this.id = id;
  }


  /**
   * The wrapper type lets this stay null, distinct from false.
   */
  public void setIsConsumed(Boolean isConsumed) {
    this.isConsumed = isConsumed;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Only the element's shape is checked here; id and is_consumed are not required.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `UpdateTimingEventSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
