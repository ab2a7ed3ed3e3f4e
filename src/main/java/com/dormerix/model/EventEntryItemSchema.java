package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * Entry item read and written by Gson. Each JSON key is fixed by its constant, so renaming a field
 * leaves the wire format unchanged. Fields are boxed, so an absent key stays null rather than
 * false or 0.
 */
public class EventEntryItemSchema {
  public static final String SERIALIZED_NAME_PAID = "paid";
  @SerializedName(SERIALIZED_NAME_PAID)
  private Boolean paid;

  public static final String SERIALIZED_NAME_PAYMENT_OPTION_ID = "payment_option_id";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_ID)
  private Long paymentOptionId;

  /**
   * Returns this so calls can be chained. This field has no void setter.
   */
  public EventEntryItemSchema paid(Boolean paid) {
    this.paid = paid;
    return this;
  }

  /**
   * Get paid
   * @return paid
   */
  @javax.annotation.Nullable
  public Boolean getPaid() {
    return paid;
  }


  public EventEntryItemSchema paymentOptionId(Long paymentOptionId) {
    this.paymentOptionId = paymentOptionId;
    return this;
  }

  /**
   * Get paymentOptionId
   * @return paymentOptionId
   */
  @javax.annotation.Nullable
  public Long getPaymentOptionId() {
    return paymentOptionId;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // A missing element or a JSON null passes. Only a present non-object, such as an array or a
    // bare string, is rejected.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `EventEntryItemSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
