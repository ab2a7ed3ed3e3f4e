/*
 * Request body for one event entry, built either with fluent methods that return this for chaining
 * or with void setters, and written by the shared Gson under the keys in the SERIALIZED_NAME
 * constants. Gson leaves out every field that is still null, so the backend sees only what the
 * caller set, and an explicit JSON null can't be sent. Lists are stored by reference, not copied.
 * validateJsonElement only checks that a raw element is an object.
 */
package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public class CreateEventEntrySchema {
  /**
   * The attributes list is stored as given, so adding to the caller's list after the call still
   * changes what is sent; an empty list is written as [] while null drops the key.
   */
  public static final String SERIALIZED_NAME_ATTRIBUTES = "attributes";
  @SerializedName(SERIALIZED_NAME_ATTRIBUTES)
  private List<EntryAttributeSchema> attributes;

  /**
   * The co-driver and the driver each have both an id and a name, and neither is filled from the
   * other, so a caller may set either or both and each non-null one is sent.
   */
  public static final String SERIALIZED_NAME_CO_DRIVER_ID = "co_driver_id";
  @SerializedName(SERIALIZED_NAME_CO_DRIVER_ID)
  private Long coDriverId;

  public static final String SERIALIZED_NAME_CO_DRIVER_NAME = "co_driver_name";
  @SerializedName(SERIALIZED_NAME_CO_DRIVER_NAME)
  private String coDriverName;

  public static final String SERIALIZED_NAME_DRIVER_ID = "driver_id";
  @SerializedName(SERIALIZED_NAME_DRIVER_ID)
  private Long driverId;

  public static final String SERIALIZED_NAME_DRIVER_NAME = "driver_name";
  @SerializedName(SERIALIZED_NAME_DRIVER_NAME)
  private String driverName;

  /**
   * Boxed Long, so null means the key is omitted rather than sent as 0.
   */
  public static final String SERIALIZED_NAME_ENTRY_CLASS_ID = "entry_class_id";
  @SerializedName(SERIALIZED_NAME_ENTRY_CLASS_ID)
  private Long entryClassId;

  /**
   * eventId has a fluent method but no setter, so it can only be set through eventId(...).
   */
  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_NOTE = "note";
  @SerializedName(SERIALIZED_NAME_NOTE)
  private String note;

  /**
   * paid and paidAmount are independent, and nothing here keeps them consistent; for example
   * paid(true) with no paidAmount sends only "paid":true.
   */
  public static final String SERIALIZED_NAME_PAID = "paid";
  @SerializedName(SERIALIZED_NAME_PAID)
  private Boolean paid;

  /**
   * Gson writes a BigDecimal as a JSON number with its scale, so new BigDecimal("12.50") goes out
   * as 12.50, not 12.5, and no floating-point rounding occurs.
   */
  public static final String SERIALIZED_NAME_PAID_AMOUNT = "paid_amount";
  @SerializedName(SERIALIZED_NAME_PAID_AMOUNT)
  private BigDecimal paidAmount;

  public static final String SERIALIZED_NAME_PAYMENT_OPTION_ID = "payment_option_id";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_ID)
  private Long paymentOptionId;

  /**
   * presentSegmentIds is kept as given, duplicates included, so [3, 3] is sent as [3, 3].
   */
  public static final String SERIALIZED_NAME_PRESENT_SEGMENT_IDS = "present_segment_ids";
  @SerializedName(SERIALIZED_NAME_PRESENT_SEGMENT_IDS)
  private List<Long> presentSegmentIds;

  /**
   * registeredAt is a String, so the java.time adapters in JSON do not apply, and whatever format
   * the caller uses reaches the backend unchanged.
   */
  public static final String SERIALIZED_NAME_REGISTERED_AT = "registered_at";
  @SerializedName(SERIALIZED_NAME_REGISTERED_AT)
  private String registeredAt;

  /**
   * An Integer cannot hold values past 2147483647, and null omits the key.
   */
  public static final String SERIALIZED_NAME_TOTAL_TIME = "total_time";
  @SerializedName(SERIALIZED_NAME_TOTAL_TIME)
  private Integer totalTime;

  public static final String SERIALIZED_NAME_VEHICLE_ID = "vehicle_id";
  @SerializedName(SERIALIZED_NAME_VEHICLE_ID)
  private Long vehicleId;

  /**
   * The three vehicle numbers are Integers while vehicleNumberDisplay is a String, so a display
   * form such as "07" can be sent alongside the numeric 7.
   */
  public static final String SERIALIZED_NAME_VEHICLE_NUMBER = "vehicle_number";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER)
  private Integer vehicleNumber;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE = "vehicle_number_alternate";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE)
  private Integer vehicleNumberAlternate;

  /**
   * vehicleNumberAlternateTwo, like vehicleNumberAlternate, has a fluent method and no setter.
   */
  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO = "vehicle_number_alternate_two";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO)
  private Integer vehicleNumberAlternateTwo;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_DISPLAY = "vehicle_number_display";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_DISPLAY)
  private String vehicleNumberDisplay;

  /**
   * payment_option_id holds one id and payment_option_ids holds a list, under separate keys;
   * setting both sends both.
   */
  public static final String SERIALIZED_NAME_PAYMENT_OPTION_IDS = "payment_option_ids";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_IDS)
  private List<Long> paymentOptionIds;

  /**
   * Fluent methods return this same object, so calls chain, e.g. new
   * CreateEventEntrySchema().eventId(12L).driverId(5L).
   */
  public CreateEventEntrySchema attributes(List<EntryAttributeSchema> attributes) {
    this.attributes = attributes;
    return this;
  }

  /**
   * Get attributes
   * @return attributes
   */
  @javax.annotation.Nullable
  public List<EntryAttributeSchema> getAttributes() {
    // Returns the stored list itself, so changes made through it change this object and what it
    // sends.
    return attributes;
  }

  /**
   * The void setters assign the same fields as the fluent methods, so either form may be used and
   * the last call wins.
   */
  public void setAttributes(List<EntryAttributeSchema> attributes) {
    this.attributes = attributes;
  }


  public CreateEventEntrySchema coDriverId(Long coDriverId) {
    this.coDriverId = coDriverId;
    return this;
  }

  /**
   * Get coDriverId
   * @return coDriverId
   */
  @javax.annotation.Nullable
  public Long getCoDriverId() {
    return coDriverId;
  }


  public CreateEventEntrySchema coDriverName(String coDriverName) {
    this.coDriverName = coDriverName;
    return this;
  }

  /**
   * Get coDriverName
   * @return coDriverName
   */
  @javax.annotation.Nullable
  public String getCoDriverName() {
    return coDriverName;
  }

  public void setCoDriverName(String coDriverName) {
    this.coDriverName = coDriverName;
  }


  public CreateEventEntrySchema driverId(Long driverId) {
    this.driverId = driverId;
    return this;
  }

  /**
   * Get driverId
   * @return driverId
   */
  @javax.annotation.Nullable
  public Long getDriverId() {
    return driverId;
  }

  public void setDriverId(Long driverId) {
    this.driverId = driverId;
  }


  public CreateEventEntrySchema driverName(String driverName) {
    this.driverName = driverName;
    return this;
  }

  /**
   * Get driverName
   * @return driverName
   */
  @javax.annotation.Nullable
  public String getDriverName() {
    return driverName;
  }

  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }


  public CreateEventEntrySchema entryClassId(Long entryClassId) {
    this.entryClassId = entryClassId;
    return this;
  }

  /**
   * Get entryClassId
   * @return entryClassId
   */
  @javax.annotation.Nullable
  public Long getEntryClassId() {
    return entryClassId;
  }

  public void setEntryClassId(Long entryClassId) {
    this.entryClassId = entryClassId;
  }


  public CreateEventEntrySchema eventId(Long eventId) {
    this.eventId = eventId;
    return this;
  }

  /**
   * Get eventId
   * @return eventId
   */
  @javax.annotation.Nullable
  public Long getEventId() {
    return eventId;
  }


  public CreateEventEntrySchema note(String note) {
    this.note = note;
    return this;
  }

  /**
   * Get note
   * @return note
   */
  @javax.annotation.Nullable
  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }


  public CreateEventEntrySchema paid(Boolean paid) {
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

  public void setPaid(Boolean paid) {
    this.paid = paid;
  }


  /**
   * paidAmount has no setter, only this fluent form.
   */
  public CreateEventEntrySchema paidAmount(BigDecimal paidAmount) {
    this.paidAmount = paidAmount;
    return this;
  }

  /**
   * Get paidAmount
   * @return paidAmount
   */
  @javax.annotation.Nullable
  public BigDecimal getPaidAmount() {
    return paidAmount;
  }


  public CreateEventEntrySchema paymentOptionId(Long paymentOptionId) {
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

  public void setPaymentOptionId(Long paymentOptionId) {
    this.paymentOptionId = paymentOptionId;
  }


  public CreateEventEntrySchema presentSegmentIds(List<Long> presentSegmentIds) {
    this.presentSegmentIds = presentSegmentIds;
    return this;
  }

  /**
   * Get presentSegmentIds
   * @return presentSegmentIds
   */
  @javax.annotation.Nullable
  public List<Long> getPresentSegmentIds() {
    return presentSegmentIds;
  }


  public CreateEventEntrySchema registeredAt(String registeredAt) {
    this.registeredAt = registeredAt;
    return this;
  }

  /**
   * Get registeredAt
   * @return registeredAt
   */
  @javax.annotation.Nullable
  public String getRegisteredAt() {
    return registeredAt;
  }

  public void setRegisteredAt(String registeredAt) {
    this.registeredAt = registeredAt;
  }


  public CreateEventEntrySchema totalTime(Integer totalTime) {
    this.totalTime = totalTime;
    return this;
  }

  /**
   * Get totalTime
   * @return totalTime
   */
  @javax.annotation.Nullable
  public Integer getTotalTime() {
    return totalTime;
  }


  public CreateEventEntrySchema vehicleId(Long vehicleId) {
    this.vehicleId = vehicleId;
    return this;
  }

  /**
   * Get vehicleId
   * @return vehicleId
   */
  @javax.annotation.Nullable
  public Long getVehicleId() {
    return vehicleId;
  }

  public void setVehicleId(Long vehicleId) {
    this.vehicleId = vehicleId;
  }


  public CreateEventEntrySchema vehicleNumber(Integer vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
    return this;
  }

  /**
   * Get vehicleNumber
   * @return vehicleNumber
   */
  @javax.annotation.Nullable
  public Integer getVehicleNumber() {
    return vehicleNumber;
  }

  public void setVehicleNumber(Integer vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }


  public CreateEventEntrySchema vehicleNumberAlternate(Integer vehicleNumberAlternate) {
    this.vehicleNumberAlternate = vehicleNumberAlternate;
    return this;
  }

  /**
   * Get vehicleNumberAlternate
   * @return vehicleNumberAlternate
   */
  @javax.annotation.Nullable
  public Integer getVehicleNumberAlternate() {
    return vehicleNumberAlternate;
  }


  public CreateEventEntrySchema vehicleNumberAlternateTwo(Integer vehicleNumberAlternateTwo) {
    this.vehicleNumberAlternateTwo = vehicleNumberAlternateTwo;
    return this;
  }

  /**
   * Get vehicleNumberAlternateTwo
   * @return vehicleNumberAlternateTwo
   */
  @javax.annotation.Nullable
  public Integer getVehicleNumberAlternateTwo() {
    return vehicleNumberAlternateTwo;
  }


  public CreateEventEntrySchema vehicleNumberDisplay(String vehicleNumberDisplay) {
    this.vehicleNumberDisplay = vehicleNumberDisplay;
    return this;
  }

  /**
   * Get vehicleNumberDisplay
   * @return vehicleNumberDisplay
   */
  @javax.annotation.Nullable
  public String getVehicleNumberDisplay() {
    return vehicleNumberDisplay;
  }

  public void setVehicleNumberDisplay(String vehicleNumberDisplay) {
    this.vehicleNumberDisplay = vehicleNumberDisplay;
  }


  /**
   * paymentOptionIds has a fluent method but no getter, so once set, the list shows only in the
   * written JSON.
   */
  public CreateEventEntrySchema paymentOptionIds(List<Long> paymentOptionIds) {
    this.paymentOptionIds = paymentOptionIds;
    return this;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Passes for null, JsonNull and any object, with no check of keys or value types; an array
    // such as [1] or a string such as "x" throws IllegalArgumentException quoting the element.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `CreateEventEntrySchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
