/*
 * Holds one value, the string under the JSON key version, returned as read with no parsing or
 * comparison.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class ReleaseSchema {
  public static final String SERIALIZED_NAME_VERSION = "version";
  @SerializedName(SERIALIZED_NAME_VERSION)
  private String version;

  /**
   * Get version
   * @return version
   */
  @javax.annotation.Nullable
  public String getVersion() {
    return version;
  }
}
