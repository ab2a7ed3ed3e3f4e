/*
 * Describes a vehicle for Gson to map to JSON: a competitor id, make, model, year, color, license
 * plate and three numbers, each with a matching display string. Every field has a chaining method
 * that assigns it and returns this, plus a getter. There are no plain setters, so a value is built
 * with calls such as new CreateVehicleSchema().competitorId(3L).number(7).numberDisplay("07").
 * validateJsonElement checks only that the input is an object or null.
 */
package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class CreateVehicleSchema {
  public static final String SERIALIZED_NAME_COLOR = "color";
  @SerializedName(SERIALIZED_NAME_COLOR)
  private String color;

  public static final String SERIALIZED_NAME_COMPETITOR_ID = "competitor_id";
  @SerializedName(SERIALIZED_NAME_COMPETITOR_ID)
  private Long competitorId;

  /**
   * licensePlate, make, model and color are free text with no format check in this class.
   */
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
   * number is an Integer while numberDisplay is a String, so 7 and "07" can be held side by side;
   * nothing here keeps the two in step.
   */
  public static final String SERIALIZED_NAME_NUMBER = "number";
  @SerializedName(SERIALIZED_NAME_NUMBER)
  private Integer number;

  /**
   * numberAlternate and numberAlternateTwo follow the same pattern with their own display strings.
   * Each pair is independent, and any of the six fields can be null.
   */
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
   * year is a boxed Integer with no range check, so null means unset and any int is accepted.
   */
  public static final String SERIALIZED_NAME_YEAR = "year";
  @SerializedName(SERIALIZED_NAME_YEAR)
  private Integer year;

  /**
   * Like every method of this shape in the class, it assigns the field and returns this for
   * chaining; a null argument clears the field.
   */
  public CreateVehicleSchema color(String color) {
    this.color = color;
    return this;
  }

  /**
   * Get color
   * @return color
   */
  @javax.annotation.Nullable
  public String getColor() {
    return color;
  }


  /**
   * competitorId is a Long; null means unset and is left out of the JSON under Gson's default
   * settings.
   */
  public CreateVehicleSchema competitorId(Long competitorId) {
    this.competitorId = competitorId;
    return this;
  }

  /**
   * Get competitorId
   * @return competitorId
   */
  @javax.annotation.Nullable
  public Long getCompetitorId() {
    return competitorId;
  }


  public CreateVehicleSchema licensePlate(String licensePlate) {
    this.licensePlate = licensePlate;
    return this;
  }

  /**
   * Get licensePlate
   * @return licensePlate
   */
  @javax.annotation.Nullable
  public String getLicensePlate() {
    return licensePlate;
  }


  public CreateVehicleSchema make(String make) {
    this.make = make;
    return this;
  }

  /**
   * Get make
   * @return make
   */
  @javax.annotation.Nullable
  public String getMake() {
    return make;
  }


  public CreateVehicleSchema model(String model) {
    this.model = model;
    return this;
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
   * Stores the number as given; numberDisplay is not derived from it and must be set separately if
   * wanted.
   */
  public CreateVehicleSchema number(Integer number) {
    this.number = number;
    return this;
  }

  /**
   * Get number
   * @return number
   */
  @javax.annotation.Nullable
  public Integer getNumber() {
    return number;
  }


  public CreateVehicleSchema numberAlternate(Integer numberAlternate) {
    this.numberAlternate = numberAlternate;
    return this;
  }

  /**
   * Get numberAlternate
   * @return numberAlternate
   */
  @javax.annotation.Nullable
  public Integer getNumberAlternate() {
    return numberAlternate;
  }


  public CreateVehicleSchema numberAlternateDisplay(String numberAlternateDisplay) {
    this.numberAlternateDisplay = numberAlternateDisplay;
    return this;
  }

  /**
   * Get numberAlternateDisplay
   * @return numberAlternateDisplay
   */
  @javax.annotation.Nullable
  public String getNumberAlternateDisplay() {
    return numberAlternateDisplay;
  }


  public CreateVehicleSchema numberAlternateTwo(Integer numberAlternateTwo) {
    this.numberAlternateTwo = numberAlternateTwo;
    return this;
  }

  /**
   * Get numberAlternateTwo
   * @return numberAlternateTwo
   */
  @javax.annotation.Nullable
  public Integer getNumberAlternateTwo() {
    return numberAlternateTwo;
  }


  public CreateVehicleSchema numberAlternateTwoDisplay(String numberAlternateTwoDisplay) {
    this.numberAlternateTwoDisplay = numberAlternateTwoDisplay;
    return this;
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
   * Keeps the text exactly, so leading zeros or letters survive where the Integer number could not
   * hold them.
   */
  public CreateVehicleSchema numberDisplay(String numberDisplay) {
    this.numberDisplay = numberDisplay;
    return this;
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
   * Any int is kept, including 0 or negative values; no calendar check is made.
   */
  public CreateVehicleSchema year(Integer year) {
    this.year = year;
    return this;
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
    // A Java null or JSON null passes; an array or primitive throws IllegalArgumentException
    // naming this class and echoing the element.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `CreateVehicleSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
