/*
 * Holds the email, phone and entry id for a payment-link request, each bound to its JSON key by
 * Gson's SerializedName.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class CreatePaymentLinkRequestSchema {
  public static final String SERIALIZED_NAME_EMAIL = "email";
  @SerializedName(SERIALIZED_NAME_EMAIL)
  private String email;

  public static final String SERIALIZED_NAME_ENTRY_ID = "entry_id";
  @SerializedName(SERIALIZED_NAME_ENTRY_ID)
  private Long entryId;

  public static final String SERIALIZED_NAME_PHONE = "phone";
  @SerializedName(SERIALIZED_NAME_PHONE)
  private String phone;

  /**
   * Only setters exist; nothing in this class reads the three fields back.
   */
  public void setEmail(String email) {
    this.email = email;
  }


  public void setEntryId(Long entryId) {
    this.entryId = entryId;
  }


  public void setPhone(String phone) {
    this.phone = phone;
  }
}
