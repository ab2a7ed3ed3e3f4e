/*
 * Reads one string from the "secret_code" key of a reply through Gson reflection, and the getter
 * returns null when that key is absent.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreateDiagnosticPayloadResponseSchema {
  public static final String SERIALIZED_NAME_SECRET_CODE = "secret_code";
  @SerializedName(SERIALIZED_NAME_SECRET_CODE)
  private String secretCode;

  /**
   * Get secretCode
   * @return secretCode
   */
  @javax.annotation.Nullable
  public String getSecretCode() {
    return secretCode;
  }
}
