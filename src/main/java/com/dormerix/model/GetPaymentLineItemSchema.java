/*
 * Read-only Gson model holding only the payment_option_id of one line item; the field is null when
 * the JSON omits that key.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class GetPaymentLineItemSchema {
  public static final String SERIALIZED_NAME_PAYMENT_OPTION_ID = "payment_option_id";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_ID)
  private Long paymentOptionId;

  /**
   * Get paymentOptionId
   * @return paymentOptionId
   */
  @javax.annotation.Nullable
  public Long getPaymentOptionId() {
    return paymentOptionId;
  }
}
