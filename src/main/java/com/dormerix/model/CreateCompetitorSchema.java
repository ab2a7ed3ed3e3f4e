/*
 * Has private fields and only getters, with no setters, so its values come only from Gson reading
 * JSON under the keys in the SERIALIZED_NAME constants, and a missing key leaves its field null.
 * Phone is kept as text, so leading zeros and signs survive unchanged.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreateCompetitorSchema {
  public static final String SERIALIZED_NAME_EMAIL = "email";
  @SerializedName(SERIALIZED_NAME_EMAIL)
  private String email;

  public static final String SERIALIZED_NAME_NAME = "name";
  @SerializedName(SERIALIZED_NAME_NAME)
  private String name;

  public static final String SERIALIZED_NAME_PHONE = "phone";
  @SerializedName(SERIALIZED_NAME_PHONE)
  private String phone;

  /**
   * Get email
   * @return email
   */
  @javax.annotation.Nullable
  public String getEmail() {
    return email;
  }


  /**
   * Get name
   * @return name
   */
  @javax.annotation.Nullable
  public String getName() {
    return name;
  }


  /**
   * Get phone
   * @return phone
   */
  @javax.annotation.Nullable
  public String getPhone() {
    return phone;
  }
}
