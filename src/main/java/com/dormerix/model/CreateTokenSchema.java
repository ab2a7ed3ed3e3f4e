/*
 * Wraps one token string from JSON; no method assigns it, so it stays null unless Gson fills it.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreateTokenSchema {
  public static final String SERIALIZED_NAME_TOKEN = "token";
  @SerializedName(SERIALIZED_NAME_TOKEN)
  private String token;

  /**
   * Get token
   * @return token
   */
  @javax.annotation.Nullable
  public String getToken() {
    return token;
  }
}
