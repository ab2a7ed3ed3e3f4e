/*
 * Reply to a charge that Gson fills from the body; the class has getters but no setters, so every
 * value comes from the reply, and keys that are absent stay null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class ChargeEntryResponseSchema {
  public static final String SERIALIZED_NAME_ERROR_MESSAGE = "error_message";
  @SerializedName(SERIALIZED_NAME_ERROR_MESSAGE)
  private String errorMessage;

  public static final String SERIALIZED_NAME_PAYMENT = "payment";
  @SerializedName(SERIALIZED_NAME_PAYMENT)
  private GetPaymentSchema payment;

  /**
   * success is null when the key is missing, so test it with Boolean.TRUE.equals, because unboxing
   * it would throw NullPointerException.
   */
  public static final String SERIALIZED_NAME_SUCCESS = "success";
  @SerializedName(SERIALIZED_NAME_SUCCESS)
  private Boolean success;

  /**
   * A number beyond Integer range here makes Gson fail, and handleResponse reports that as an
   * ApiException carrying the code and body.
   */
  public static final String SERIALIZED_NAME_TOTAL_AMOUNT_CENTS = "total_amount_cents";
  @SerializedName(SERIALIZED_NAME_TOTAL_AMOUNT_CENTS)
  private Integer totalAmountCents;

  /**
   * Get errorMessage
   * @return errorMessage
   */
  @javax.annotation.Nullable
  public String getErrorMessage() {
    return errorMessage;
  }


  /**
   * Get payment
   * @return payment
   */
  @javax.annotation.Nullable
  public GetPaymentSchema getPayment() {
    return payment;
  }


  /**
   * Get success
   * @return success
   */
  @javax.annotation.Nullable
  public Boolean getSuccess() {
    return success;
  }


  /**
   * Get totalAmountCents
   * @return totalAmountCents
   */
  @javax.annotation.Nullable
  public Integer getTotalAmountCents() {
    return totalAmountCents;
  }
}
