/*
 * Read-only model of an event as parsed from JSON by Gson. Scalar fields hold the raw JSON values,
 * while payment_options and type are parsed recursively into EventPaymentOptionSchema and
 * EventTypeSchema objects. No setters or chaining methods exist, so no shown code sets the fields
 * other than deserialization, and keys absent from the JSON stay null.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventSchema {
  public static final String SERIALIZED_NAME_CHARGE_TIMING = "charge_timing";
  @SerializedName(SERIALIZED_NAME_CHARGE_TIMING)
  private String chargeTiming;

  public static final String SERIALIZED_NAME_END_DATE = "end_date";
  /**
   * Dates are kept as the text the JSON carried, and nothing here parses or checks their format. A
   * caller that compares start_date with end_date must parse both first.
   */
  @SerializedName(SERIALIZED_NAME_END_DATE)
  private String endDate;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_LOCATION_NAME = "location_name";
  @SerializedName(SERIALIZED_NAME_LOCATION_NAME)
  private String locationName;

  public static final String SERIALIZED_NAME_NAME = "name";
  @SerializedName(SERIALIZED_NAME_NAME)
  private String name;

  public static final String SERIALIZED_NAME_PAYMENT_OPTIONS = "payment_options";
  /**
   * Gson builds each element as an EventPaymentOptionSchema. A JSON null or a missing key leaves
   * the list null rather than empty.
   */
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTIONS)
  private List<EventPaymentOptionSchema> paymentOptions;

  public static final String SERIALIZED_NAME_START_DATE = "start_date";
  @SerializedName(SERIALIZED_NAME_START_DATE)
  private String startDate;

  public static final String SERIALIZED_NAME_TYPE = "type";
  @SerializedName(SERIALIZED_NAME_TYPE)
  private EventTypeSchema type;

  /**
   * Get chargeTiming
   * @return chargeTiming
   */
  @javax.annotation.Nullable
  public String getChargeTiming() {
    return chargeTiming;
  }


  /**
   * Get endDate
   * @return endDate
   */
  @javax.annotation.Nullable
  public String getEndDate() {
    return endDate;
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
   * Get locationName
   * @return locationName
   */
  @javax.annotation.Nullable
  public String getLocationName() {
    return locationName;
  }


  /**
   * Get name
   * @return name
   */
  @javax.annotation.Nullable
  public String getName() {
    return name;
  }


  /**
   * Get paymentOptions
   * @return paymentOptions
   */
  @javax.annotation.Nullable
  public List<EventPaymentOptionSchema> getPaymentOptions() {
    // Returns the stored list instance, not a copy.
    return paymentOptions;
  }


  /**
   * Get startDate
   * @return startDate
   */
  @javax.annotation.Nullable
  public String getStartDate() {
    return startDate;
  }


  /**
   * Get type
   * @return type
   */
  @javax.annotation.Nullable
  public EventTypeSchema getType() {
    return type;
  }
}
