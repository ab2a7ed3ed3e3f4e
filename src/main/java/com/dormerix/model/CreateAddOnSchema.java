/*
 * Request body with a single field, set through the fluent paymentOptionId method that returns
 * this; if it is left null, Gson writes an empty object {}.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreateAddOnSchema {
  public static final String SERIALIZED_NAME_PAYMENT_OPTION_ID = "payment_option_id";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_ID)
  private Long paymentOptionId;

  public CreateAddOnSchema paymentOptionId(Long paymentOptionId) {
    this.paymentOptionId = paymentOptionId;
    return this;
  }
}
