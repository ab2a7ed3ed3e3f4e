/*
 * Holds one payload string read from JSON. Only a getter exists, so the value is null unless Gson
 * filled it during deserialization.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class DiagnosticPayloadResponseSchema {
  public static final String SERIALIZED_NAME_PAYLOAD = "payload";
  @SerializedName(SERIALIZED_NAME_PAYLOAD)
  private String payload;

  /**
   * Get payload
   * @return payload
   */
  @javax.annotation.Nullable
  public String getPayload() {
    return payload;
  }
}
