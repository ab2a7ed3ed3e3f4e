/*
 * One line of a charge request, placed in the line_items list of ChargeEntryRequestSchema and
 * written by the shared Gson, which omits any field left null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class ChargeLineItemRequestSchema {
  /**
   * Whole cents as an Integer, so an amount of 12.50 is set as 1250, and fractions of a cent
   * cannot be held.
   */
  public static final String SERIALIZED_NAME_AMOUNT_CENTS = "amount_cents";
  @SerializedName(SERIALIZED_NAME_AMOUNT_CENTS)
  private Integer amountCents;

  public static final String SERIALIZED_NAME_DESCRIPTION = "description";
  @SerializedName(SERIALIZED_NAME_DESCRIPTION)
  private String description;

  /**
   * paymentOptionId can only be set, as the class has no getter for it.
   */
  public static final String SERIALIZED_NAME_PAYMENT_OPTION_ID = "payment_option_id";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_ID)
  private Long paymentOptionId;

  /**
   * Get amountCents
   * @return amountCents
   */
  @javax.annotation.Nullable
  public Integer getAmountCents() {
    return amountCents;
  }

  public void setAmountCents(Integer amountCents) {
    this.amountCents = amountCents;
  }


  /**
   * Get description
   * @return description
   */
  @javax.annotation.Nullable
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }


  public void setPaymentOptionId(Long paymentOptionId) {
    this.paymentOptionId = paymentOptionId;
  }
}
