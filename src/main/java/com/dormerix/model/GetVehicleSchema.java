/*
 * Carries a vehicle description that Gson maps to JSON, with one field per key from color through
 * year. Each field pairs a public key constant with a private value, a fluent setter that stores
 * the argument and returns this, and a nullable getter. Calls can be chained, for example new
 * GetVehicleSchema().number(7).numberDisplay("07"), and each call overwrites only its own field.
 * No field is checked or derived from another, and absent keys read back as null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class GetVehicleSchema {
  /**
   * The public constant is the JSON key used for this field both when reading and when writing.
   * Changing its text changes the wire format, and other code can use the constant instead of
   * repeating the literal.
   */
  public static final String SERIALIZED_NAME_COLOR = "color";
  @SerializedName(SERIALIZED_NAME_COLOR)
  private String color;

  public static final String SERIALIZED_NAME_COMPETITOR_ID = "competitor_id";
  @SerializedName(SERIALIZED_NAME_COMPETITOR_ID)
  private Long competitorId;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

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
   * number, numberAlternate and numberAlternateTwo are Integers. A JSON value with a fraction or
   * outside the int range therefore fails Gson parsing rather than being truncated.
   */
  public static final String SERIALIZED_NAME_NUMBER = "number";
  @SerializedName(SERIALIZED_NAME_NUMBER)
  private Integer number;

  public static final String SERIALIZED_NAME_NUMBER_ALTERNATE = "number_alternate";
  @SerializedName(SERIALIZED_NAME_NUMBER_ALTERNATE)
  private Integer numberAlternate;

  /**
   * Each Display field is a separate String with no link to its Integer counterpart. Setting
   * number leaves numberDisplay as it was, and the reverse is also true.
   */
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

  public static final String SERIALIZED_NAME_YEAR = "year";
  @SerializedName(SERIALIZED_NAME_YEAR)
  private Integer year;

  /**
   * The fluent setter stores the argument, including null, and returns this for chaining. Under
   * Gson's default settings a null field is left out of the written JSON.
   */
  public GetVehicleSchema color(String color) {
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


  public GetVehicleSchema competitorId(Long competitorId) {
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


  /**
   * id is a Long, so values up to 9,223,372,036,854,775,807 round-trip without loss, unlike the
   * Integer fields in this class.
   */
  public GetVehicleSchema id(Long id) {
    this.id = id;
    return this;
  }

  /**
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }


  public GetVehicleSchema licensePlate(String licensePlate) {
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


  public GetVehicleSchema make(String make) {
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


  public GetVehicleSchema model(String model) {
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
   * number is a boxed Integer, so null means no number was set or received, which is different
   * from 0.
   */
  public GetVehicleSchema number(Integer number) {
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


  public GetVehicleSchema numberAlternate(Integer numberAlternate) {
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


  public GetVehicleSchema numberAlternateDisplay(String numberAlternateDisplay) {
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


  public GetVehicleSchema numberAlternateTwo(Integer numberAlternateTwo) {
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


  public GetVehicleSchema numberAlternateTwoDisplay(String numberAlternateTwoDisplay) {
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


  public GetVehicleSchema numberDisplay(String numberDisplay) {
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


  public GetVehicleSchema year(Integer year) {
    this.year = year;
    return this;
  }

  /**
   * Get year
   * @return year
   */
  @javax.annotation.Nullable
  public Integer getYear() {
    // Like every getter in this class, this returns the stored value directly, or null when the
    // year key was missing or set to null.
    return year;
  }
}
