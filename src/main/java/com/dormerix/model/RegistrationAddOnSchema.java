package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * Model for a registration add-on. Only paid has a setter; id, paymentOptionId and registrationId
 * are filled only by deserialization. All four are boxed, so absent keys give null.
 */
public class RegistrationAddOnSchema {
  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_PAID = "paid";
  @SerializedName(SERIALIZED_NAME_PAID)
  private Boolean paid;

  public static final String SERIALIZED_NAME_PAYMENT_OPTION_ID = "payment_option_id";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_ID)
  private Long paymentOptionId;

  public static final String SERIALIZED_NAME_REGISTRATION_ID = "registration_id";
  @SerializedName(SERIALIZED_NAME_REGISTRATION_ID)
  private Long registrationId;

  /**
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }


  /**
   * Get paid
   * @return paid
   */
  @javax.annotation.Nullable
  public Boolean getPaid() {
    return paid;
  }

  public void setPaid(Boolean paid) {
    this.paid = paid;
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
   * Get registrationId
   * @return registrationId
   */
  @javax.annotation.Nullable
  public Long getRegistrationId() {
    return registrationId;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Java null and JSON null pass without error. Only the top-level kind is checked, so a field
    // of the wrong type, such as a string under "paid", is not caught here.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `RegistrationAddOnSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
