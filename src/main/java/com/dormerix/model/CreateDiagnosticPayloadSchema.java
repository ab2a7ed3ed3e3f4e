/*
 * Request body carrying one string; an unset payload is omitted, so Gson writes {}.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreateDiagnosticPayloadSchema {
  public static final String SERIALIZED_NAME_PAYLOAD = "payload";
  @SerializedName(SERIALIZED_NAME_PAYLOAD)
  private String payload;

  public void setPayload(String payload) {
    this.payload = payload;
  }
}
