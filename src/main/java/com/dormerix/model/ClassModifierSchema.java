package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Reply-only model: it has getters only, so its fields are set by Gson.
 */
public class ClassModifierSchema {
  /**
   * BigDecimal keeps the amount as the reply wrote it; e.g. 0.1 stays exactly 0.1, with no binary
   * rounding.
   */
  public static final String SERIALIZED_NAME_AMOUNT = "amount";
  @SerializedName(SERIALIZED_NAME_AMOUNT)
  private BigDecimal amount;

  public static final String SERIALIZED_NAME_COMP_CLASS_ID = "comp_class_id";
  @SerializedName(SERIALIZED_NAME_COMP_CLASS_ID)
  private Long compClassId;

  public static final String SERIALIZED_NAME_TYPE = "type";
  @SerializedName(SERIALIZED_NAME_TYPE)
  private String type;

  /**
   * Get amount
   * @return amount
   */
  @javax.annotation.Nullable
  public BigDecimal getAmount() {
    return amount;
  }


  /**
   * Get compClassId
   * @return compClassId
   */
  @javax.annotation.Nullable
  public Long getCompClassId() {
    return compClassId;
  }


  /**
   * Get type
   * @return type
   */
  @javax.annotation.Nullable
  public String getType() {
    return type;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Only the element's kind is checked: null, JSON null and any object pass, whatever keys or
    // values the object holds.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `ClassModifierSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
