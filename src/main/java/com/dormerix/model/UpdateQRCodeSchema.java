package com.dormerix.model;

import com.google.gson.JsonElement;

import java.io.IOException;

/**
 * Has no fields, so an instance carries no data. The validator only checks that the element is an
 * object or null, and it accepts any keys.
 */
public class UpdateQRCodeSchema {
  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `UpdateQRCodeSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
