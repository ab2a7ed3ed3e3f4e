/*
 * Carries a single paid flag for JSON, set through a chained setter that returns this. There is no
 * getter.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class UpdateAddOnSchema {
  public static final String SERIALIZED_NAME_PAID = "paid";
  @SerializedName(SERIALIZED_NAME_PAID)
  private Boolean paid;

  public UpdateAddOnSchema paid(Boolean paid) {
    this.paid = paid;
    return this;
  }
}
