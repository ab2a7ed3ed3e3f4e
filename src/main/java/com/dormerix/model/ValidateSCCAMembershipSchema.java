package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class ValidateSCCAMembershipSchema {
  public static final String SERIALIZED_NAME_MEMBERSHIP_ID = "membership_id";
  @SerializedName(SERIALIZED_NAME_MEMBERSHIP_ID)
  private String membershipId;

  public ValidateSCCAMembershipSchema membershipId(String membershipId) {
    this.membershipId = membershipId;
    return this;
  }
}
