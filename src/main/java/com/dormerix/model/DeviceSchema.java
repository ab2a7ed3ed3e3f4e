/*
 * Wraps a device's numeric id from JSON; no method assigns it, so it stays null unless Gson fills
 * it.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class DeviceSchema {
  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  /**
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }
}
