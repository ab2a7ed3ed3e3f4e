package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * Vehicle fields as filled in by Gson from the keys named in the constants. Every field is a
 * wrapper or String, so a key absent from the JSON leaves null rather than 0 or an empty string,
 * and each getter may return null.
 */
public class UpdateVehicleSchema {
  public static final String SERIALIZED_NAME_COLOR = "color";
  @SerializedName(SERIALIZED_NAME_COLOR)
  private String color;

  public static final String SERIALIZED_NAME_LICENSE_PLATE = "license_plate";
  @SerializedName(SERIALIZED_NAME_LICENSE_PLATE)
  private String licensePlate;

  public static final String SERIALIZED_NAME_MAKE = "make";
  @SerializedName(SERIALIZED_NAME_MAKE)
  private String make;

  public static final String SERIALIZED_NAME_MODEL = "model";
  @SerializedName(SERIALIZED_NAME_MODEL)
  private String model;

  /**
   * Each numeric field has a separate String "_display" field beside it. Gson fills the two
   * independently, so neither is derived from the other here.
   */
  public static final String SERIALIZED_NAME_NUMBER = "number";
  /**
   * Integer rather than int, so a missing "number" reads as null instead of 0.
   */
  @SerializedName(SERIALIZED_NAME_NUMBER)
  private Integer number;

  public static final String SERIALIZED_NAME_NUMBER_ALTERNATE = "number_alternate";
  @SerializedName(SERIALIZED_NAME_NUMBER_ALTERNATE)
  private Integer numberAlternate;

  public static final String SERIALIZED_NAME_NUMBER_ALTERNATE_DISPLAY = "number_alternate_display";
  @SerializedName(SERIALIZED_NAME_NUMBER_ALTERNATE_DISPLAY)
  private String numberAlternateDisplay;

  public static final String SERIALIZED_NAME_NUMBER_ALTERNATE_TWO = "number_alternate_two";
  @SerializedName(SERIALIZED_NAME_NUMBER_ALTERNATE_TWO)
  private Integer numberAlternateTwo;

  public static final String SERIALIZED_NAME_NUMBER_ALTERNATE_TWO_DISPLAY = "number_alternate_two_display";
  @SerializedName(SERIALIZED_NAME_NUMBER_ALTERNATE_TWO_DISPLAY)
  private String numberAlternateTwoDisplay;

  public static final String SERIALIZED_NAME_NUMBER_DISPLAY = "number_display";
  @SerializedName(SERIALIZED_NAME_NUMBER_DISPLAY)
  private String numberDisplay;

  /**
   * Also an Integer, so an absent year is null, never 0.
   */
  public static final String SERIALIZED_NAME_YEAR = "year";
  @SerializedName(SERIALIZED_NAME_YEAR)
  private Integer year;

  /**
   * Get color
   * @return color
   */
  @javax.annotation.Nullable
  public String getColor() {
    return color;
  }


  /**
   * Get licensePlate
   * @return licensePlate
   */
  @javax.annotation.Nullable
  public String getLicensePlate() {
    return licensePlate;
  }


  /**
   * Get make
   * @return make
   */
  @javax.annotation.Nullable
  public String getMake() {
    return make;
  }


  /**
   * Get model
   * @return model
   */
  @javax.annotation.Nullable
  public String getModel() {
    return model;
  }


  /**
   * Get number
   * @return number
   */
  @javax.annotation.Nullable
  public Integer getNumber() {
    return number;
  }


  /**
   * Get numberAlternate
   * @return numberAlternate
   */
  @javax.annotation.Nullable
  public Integer getNumberAlternate() {
    return numberAlternate;
  }


  /**
   * Get numberAlternateDisplay
   * @return numberAlternateDisplay
   */
  @javax.annotation.Nullable
  public String getNumberAlternateDisplay() {
    return numberAlternateDisplay;
  }


  /**
   * Get numberAlternateTwo
   * @return numberAlternateTwo
   */
  @javax.annotation.Nullable
  public Integer getNumberAlternateTwo() {
    return numberAlternateTwo;
  }


  /**
   * Get numberAlternateTwoDisplay
   * @return numberAlternateTwoDisplay
   */
  @javax.annotation.Nullable
  public String getNumberAlternateTwoDisplay() {
    return numberAlternateTwoDisplay;
  }


  /**
   * Get numberDisplay
   * @return numberDisplay
   */
  @javax.annotation.Nullable
  public String getNumberDisplay() {
    return numberDisplay;
  }


  /**
   * Get year
   * @return year
   */
  @javax.annotation.Nullable
  public Integer getYear() {
    return year;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Only a present non-object is rejected. The fields are not checked for presence or type here,
    // so null getters remain possible after a successful validation.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `UpdateVehicleSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
