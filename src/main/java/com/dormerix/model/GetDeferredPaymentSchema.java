package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * After reading, only amountCents, chargeErrorMessage and status can be changed. Gson alone sets
 * the other fields.
 */
public class GetDeferredPaymentSchema {
  /**
   * Held as an Integer, so Gson rejects a JSON value above 2,147,483,647 or one with a fraction
   * instead of rounding it.
   */
  public static final String SERIALIZED_NAME_AMOUNT_CENTS = "amount_cents";
  @SerializedName(SERIALIZED_NAME_AMOUNT_CENTS)
  private Integer amountCents;

  public static final String SERIALIZED_NAME_CHARGE_ERROR_MESSAGE = "charge_error_message";
  @SerializedName(SERIALIZED_NAME_CHARGE_ERROR_MESSAGE)
  private String chargeErrorMessage;

  /**
   * Held apart from the amount. Nothing here checks that it is present when amountCents is.
   */
  public static final String SERIALIZED_NAME_CURRENCY = "currency";
  @SerializedName(SERIALIZED_NAME_CURRENCY)
  private String currency;

  public static final String SERIALIZED_NAME_EVENT_ENTRY_ID = "event_entry_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ENTRY_ID)
  private Long eventEntryId;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_STATUS = "status";
  @SerializedName(SERIALIZED_NAME_STATUS)
  private String status;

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
   * Get chargeErrorMessage
   * @return chargeErrorMessage
   */
  @javax.annotation.Nullable
  public String getChargeErrorMessage() {
    return chargeErrorMessage;
  }

  public void setChargeErrorMessage(String chargeErrorMessage) {
    this.chargeErrorMessage = chargeErrorMessage;
  }


  /**
   * Get currency
   * @return currency
   */
  @javax.annotation.Nullable
  public String getCurrency() {
    return currency;
  }


  /**
   * Get eventEntryId
   * @return eventEntryId
   */
  @javax.annotation.Nullable
  public Long getEventEntryId() {
    return eventEntryId;
  }


  /**
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }


  /**
   * Get status
   * @return status
   */
  @javax.annotation.Nullable
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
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
      throw new IllegalArgumentException(String.format("Expected the JSON element for `GetDeferredPaymentSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
