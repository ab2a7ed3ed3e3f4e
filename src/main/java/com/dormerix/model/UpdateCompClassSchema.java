package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * Model for updating a class. alt2wdName has a getter but no setter, so only deserialization fills
 * it. name and nameShort have fluent setters that return this.
 */
public class UpdateCompClassSchema {
  public static final String SERIALIZED_NAME_ALT_2WD_NAME = "alt_2wd_name";
  @SerializedName(SERIALIZED_NAME_ALT_2WD_NAME)
  private String alt2wdName;

  public static final String SERIALIZED_NAME_NAME = "name";
  @SerializedName(SERIALIZED_NAME_NAME)
  private String name;

  public static final String SERIALIZED_NAME_NAME_SHORT = "name_short";
  @SerializedName(SERIALIZED_NAME_NAME_SHORT)
  private String nameShort;

  /**
   * Get alt2wdName
   * @return alt2wdName
   */
  @javax.annotation.Nullable
  public String getAlt2wdName() {
    return alt2wdName;
  }


  public UpdateCompClassSchema name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
   */
  @javax.annotation.Nullable
  public String getName() {
    return name;
  }


  public UpdateCompClassSchema nameShort(String nameShort) {
    this.nameShort = nameShort;
    return this;
  }

  /**
   * Get nameShort
   * @return nameShort
   */
  @javax.annotation.Nullable
  public String getNameShort() {
    return nameShort;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Java null and JSON null pass, and any non-object, such as an array, throws. Field types
    // inside the object are not checked.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `UpdateCompClassSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
