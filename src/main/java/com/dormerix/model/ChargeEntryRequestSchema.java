/*
 * Request body filled with setters and written by the shared Gson, which leaves out every field
 * still null, so an unset amount or list sends no key at all.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChargeEntryRequestSchema {
  public static final String SERIALIZED_NAME_CHARGE_AMOUNT_CENTS = "charge_amount_cents";
  @SerializedName(SERIALIZED_NAME_CHARGE_AMOUNT_CENTS)
  private Integer chargeAmountCents;

  /**
   * An empty list is written as [], unlike null, which drops the key.
   */
  public static final String SERIALIZED_NAME_LINE_ITEMS = "line_items";
  @SerializedName(SERIALIZED_NAME_LINE_ITEMS)
  private List<ChargeLineItemRequestSchema> lineItems;

  public void setChargeAmountCents(Integer chargeAmountCents) {
    this.chargeAmountCents = chargeAmountCents;
  }


  public void setLineItems(List<ChargeLineItemRequestSchema> lineItems) {
    this.lineItems = lineItems;
  }
}
