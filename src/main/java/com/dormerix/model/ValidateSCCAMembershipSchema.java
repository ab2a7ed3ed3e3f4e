/*
 * Request body for the membership check. Each of its three setters assigns one field and returns
 * the same object, so a body is built by chaining them. Gson writes each field under the
 * snake_case key held in the constant just above it.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class ValidateSCCAMembershipSchema {
  public static final String SERIALIZED_NAME_MEMBERSHIP_ID = "membership_id";
  @SerializedName(SERIALIZED_NAME_MEMBERSHIP_ID)
  private String membershipId;

  public static final String SERIALIZED_NAME_FIRST_NAME = "first_name";
  @SerializedName(SERIALIZED_NAME_FIRST_NAME)
  private String firstName;

  public static final String SERIALIZED_NAME_LAST_NAME = "last_name";
  @SerializedName(SERIALIZED_NAME_LAST_NAME)
  private String lastName;

  /**
   * Returns this rather than a copy, so chained calls all fill one instance.
   */
  public ValidateSCCAMembershipSchema membershipId(String membershipId) {
    this.membershipId = membershipId;
    return this;
  }

  public ValidateSCCAMembershipSchema firstName(String firstName) {
    this.firstName = firstName;
    return this;
  }

  public ValidateSCCAMembershipSchema lastName(String lastName) {
    this.lastName = lastName;
    return this;
  }
}
