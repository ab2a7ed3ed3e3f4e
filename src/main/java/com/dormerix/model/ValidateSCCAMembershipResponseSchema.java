/*
 * Holds the status text the backend returns for a membership check, read from the JSON key status
 * through its getter.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class ValidateSCCAMembershipResponseSchema {
  public static final String SERIALIZED_NAME_STATUS = "status";
  @SerializedName(SERIALIZED_NAME_STATUS)
  private String status;

  /**
   * Get status
   * @return status
   */
  @javax.annotation.Nullable
  public String getStatus() {
    return status;
  }
}
