/*
 * Models one event entry as a mutable bean whose fields Gson maps to and from JSON objects with
 * the snake_case keys held in the SERIALIZED_NAME constants. Each field has a chaining setter that
 * returns this, a plain getter and setter, and for the three lists an add method that creates the
 * list on first use. Reading goes through CustomTypeAdapterFactory: the JSON is parsed into a
 * tree, validateJsonElement checks its keys against openapiFields and openapiRequiredFields and
 * checks the shape of the string and array values, recursing into EntryAttributeSchema and
 * EventEntryItemSchema, and only then does Gson's reflective adapter bind the tree to fields.
 * equals, hashCode and toString each cover all 27 fields, so a field added to the class has to be
 * added to all three and to openapiFields.
 */
package com.dormerix.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.dormerix.invoker.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds no invariants of its own: every field may be null after construction, and the required
 * keys are enforced only when JSON is read through the adapter below.
 */
public class GetEventEntrySchema {
  public static final String SERIALIZED_NAME_ID = "id";
  /**
   * Gson uses this annotation instead of the Java field name, so JSON key "id" binds here
   * regardless of any naming policy on the Gson instance.
   */
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_REGISTRANT_ID = "registrant_id";
  @SerializedName(SERIALIZED_NAME_REGISTRANT_ID)
  private Long registrantId;

  public static final String SERIALIZED_NAME_ENTRY_CLASS_ID = "entry_class_id";
  @SerializedName(SERIALIZED_NAME_ENTRY_CLASS_ID)
  private Long entryClassId;

  public static final String SERIALIZED_NAME_TOTAL_TIME = "total_time";
  @SerializedName(SERIALIZED_NAME_TOTAL_TIME)
  private Integer totalTime;

  public static final String SERIALIZED_NAME_DRIVER_ID = "driver_id";
  @SerializedName(SERIALIZED_NAME_DRIVER_ID)
  private Long driverId;

  public static final String SERIALIZED_NAME_DRIVER_NAME = "driver_name";
  @SerializedName(SERIALIZED_NAME_DRIVER_NAME)
  private String driverName;

  public static final String SERIALIZED_NAME_CO_DRIVER_ID = "co_driver_id";
  @SerializedName(SERIALIZED_NAME_CO_DRIVER_ID)
  private Long coDriverId;

  public static final String SERIALIZED_NAME_CO_DRIVER_NAME = "co_driver_name";
  @SerializedName(SERIALIZED_NAME_CO_DRIVER_NAME)
  private String coDriverName;

  public static final String SERIALIZED_NAME_VEHICLE_ID = "vehicle_id";
  @SerializedName(SERIALIZED_NAME_VEHICLE_ID)
  private Long vehicleId;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER = "vehicle_number";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER)
  private Integer vehicleNumber;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_DISPLAY = "vehicle_number_display";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_DISPLAY)
  private String vehicleNumberDisplay;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE = "vehicle_number_alternate";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE)
  private Integer vehicleNumberAlternate;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_DISPLAY = "vehicle_number_alternate_display";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_DISPLAY)
  private String vehicleNumberAlternateDisplay;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO = "vehicle_number_alternate_two";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO)
  private Integer vehicleNumberAlternateTwo;

  public static final String SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO_DISPLAY = "vehicle_number_alternate_two_display";
  @SerializedName(SERIALIZED_NAME_VEHICLE_NUMBER_ALTERNATE_TWO_DISPLAY)
  private String vehicleNumberAlternateTwoDisplay;

  public static final String SERIALIZED_NAME_NOTE = "note";
  @SerializedName(SERIALIZED_NAME_NOTE)
  private String note;

  public static final String SERIALIZED_NAME_PAYMENT_OPTION_ID = "payment_option_id";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_ID)
  private Long paymentOptionId;

  public static final String SERIALIZED_NAME_PAID = "paid";
  @SerializedName(SERIALIZED_NAME_PAID)
  private Boolean paid;

  /**
   * BigDecimal keeps the decimal digits of the JSON number as written, so 12.50 stays 12.50 rather
   * than becoming a binary double.
   */
  public static final String SERIALIZED_NAME_PAID_AMOUNT = "paid_amount";
  @SerializedName(SERIALIZED_NAME_PAID_AMOUNT)
  private BigDecimal paidAmount;

  /**
   * Kept as the raw string from the JSON; validation only checks that the value is a primitive, so
   * no date format is checked.
   */
  public static final String SERIALIZED_NAME_REGISTERED_AT = "registered_at";
  @SerializedName(SERIALIZED_NAME_REGISTERED_AT)
  private String registeredAt;

  public static final String SERIALIZED_NAME_STATUS = "status";
  @SerializedName(SERIALIZED_NAME_STATUS)
  private String status;

  public static final String SERIALIZED_NAME_WAITLIST_POSITION = "waitlist_position";
  @SerializedName(SERIALIZED_NAME_WAITLIST_POSITION)
  private Integer waitlistPosition;

  /**
   * Elements are validated one by one by EntryAttributeSchema.validateJsonElement when read
   * through the adapter.
   */
  public static final String SERIALIZED_NAME_ATTRIBUTES = "attributes";
  @SerializedName(SERIALIZED_NAME_ATTRIBUTES)
  private List<EntryAttributeSchema> attributes;

  public static final String SERIALIZED_NAME_INVITE_EMAIL = "invite_email";
  @SerializedName(SERIALIZED_NAME_INVITE_EMAIL)
  private String inviteEmail;

  /**
   * Only the array shape is checked on read; elements are left to Gson's Long binding.
   */
  public static final String SERIALIZED_NAME_PRESENT_SEGMENT_IDS = "present_segment_ids";
  @SerializedName(SERIALIZED_NAME_PRESENT_SEGMENT_IDS)
  private List<Long> presentSegmentIds;

  public static final String SERIALIZED_NAME_ITEMS = "items";
  @SerializedName(SERIALIZED_NAME_ITEMS)
  private List<EventEntryItemSchema> items;

  /**
   * Chaining setters allow building in one expression, e.g. new
   * GetEventEntrySchema().id(5L).eventId(9L).paid(false).status("x") fills the four keys that
   * validation requires.
   */
  public GetEventEntrySchema id(Long id) {
    this.id = id;
    return this;
  }

   /**
   * The entry's ID
   * @return id
  **/
  @javax.annotation.Nonnull
  public Long getId() {
    // The Nonnull annotation is not enforced: the getter returns the field as stored, which is
    // null until set or read from JSON.
    return id;
  }

  /**
   * Same assignment as the chaining id method, without the return value, for bean-style callers.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public GetEventEntrySchema eventId(Long eventId) {
    this.eventId = eventId;
    return this;
  }

   /**
   * The ID of the event
   * @return eventId
  **/
  @javax.annotation.Nonnull
  public Long getEventId() {
    return eventId;
  }

  public void setEventId(Long eventId) {
    this.eventId = eventId;
  }

  public GetEventEntrySchema registrantId(Long registrantId) {
    this.registrantId = registrantId;
    return this;
  }

   /**
   * The entry&#39;s registrant ID
   * @return registrantId
  **/
  @javax.annotation.Nullable
  public Long getRegistrantId() {
    return registrantId;
  }

  public void setRegistrantId(Long registrantId) {
    this.registrantId = registrantId;
  }

  public GetEventEntrySchema entryClassId(Long entryClassId) {
    this.entryClassId = entryClassId;
    return this;
  }

   /**
   * The entry&#39;s entry class ID
   * @return entryClassId
  **/
  @javax.annotation.Nullable
  public Long getEntryClassId() {
    return entryClassId;
  }

  public void setEntryClassId(Long entryClassId) {
    this.entryClassId = entryClassId;
  }

  public GetEventEntrySchema totalTime(Integer totalTime) {
    this.totalTime = totalTime;
    return this;
  }

   /**
   * The entry&#39;s total time
   * @return totalTime
  **/
  @javax.annotation.Nullable
  public Integer getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(Integer totalTime) {
    this.totalTime = totalTime;
  }

  public GetEventEntrySchema driverId(Long driverId) {
    this.driverId = driverId;
    return this;
  }

   /**
   * The entry&#39;s driver ID
   * @return driverId
  **/
  @javax.annotation.Nullable
  public Long getDriverId() {
    return driverId;
  }

  public void setDriverId(Long driverId) {
    this.driverId = driverId;
  }

  public GetEventEntrySchema driverName(String driverName) {
    this.driverName = driverName;
    return this;
  }

   /**
   * The driver&#39;s name
   * @return driverName
  **/
  @javax.annotation.Nullable
  public String getDriverName() {
    return driverName;
  }

  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }

  public GetEventEntrySchema coDriverId(Long coDriverId) {
    this.coDriverId = coDriverId;
    return this;
  }

   /**
   * The entry&#39;s co-driver ID
   * @return coDriverId
  **/
  @javax.annotation.Nullable
  public Long getCoDriverId() {
    return coDriverId;
  }

  public void setCoDriverId(Long coDriverId) {
    this.coDriverId = coDriverId;
  }

  public GetEventEntrySchema coDriverName(String coDriverName) {
    this.coDriverName = coDriverName;
    return this;
  }

   /**
   * The co-driver&#39;s name
   * @return coDriverName
  **/
  @javax.annotation.Nullable
  public String getCoDriverName() {
    return coDriverName;
  }

  public void setCoDriverName(String coDriverName) {
    this.coDriverName = coDriverName;
  }

  public GetEventEntrySchema vehicleId(Long vehicleId) {
    this.vehicleId = vehicleId;
    return this;
  }

   /**
   * The entry&#39;s vehicle ID
   * @return vehicleId
  **/
  @javax.annotation.Nullable
  public Long getVehicleId() {
    return vehicleId;
  }

  public void setVehicleId(Long vehicleId) {
    this.vehicleId = vehicleId;
  }

  public GetEventEntrySchema vehicleNumber(Integer vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
    return this;
  }

   /**
   * The entry&#39;s vehicle number
   * @return vehicleNumber
  **/
  @javax.annotation.Nullable
  public Integer getVehicleNumber() {
    return vehicleNumber;
  }

  public void setVehicleNumber(Integer vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }

  public GetEventEntrySchema vehicleNumberDisplay(String vehicleNumberDisplay) {
    this.vehicleNumberDisplay = vehicleNumberDisplay;
    return this;
  }

   /**
   * The formatted vehicle number for display
   * @return vehicleNumberDisplay
  **/
  @javax.annotation.Nullable
  public String getVehicleNumberDisplay() {
    return vehicleNumberDisplay;
  }

  public void setVehicleNumberDisplay(String vehicleNumberDisplay) {
    this.vehicleNumberDisplay = vehicleNumberDisplay;
  }

  public GetEventEntrySchema vehicleNumberAlternate(Integer vehicleNumberAlternate) {
    this.vehicleNumberAlternate = vehicleNumberAlternate;
    return this;
  }

   /**
   * The entry&#39;s alternate vehicle number
   * @return vehicleNumberAlternate
  **/
  @javax.annotation.Nullable
  public Integer getVehicleNumberAlternate() {
    return vehicleNumberAlternate;
  }

  public void setVehicleNumberAlternate(Integer vehicleNumberAlternate) {
    this.vehicleNumberAlternate = vehicleNumberAlternate;
  }

  public GetEventEntrySchema vehicleNumberAlternateDisplay(String vehicleNumberAlternateDisplay) {
    this.vehicleNumberAlternateDisplay = vehicleNumberAlternateDisplay;
    return this;
  }

   /**
   * The formatted alternate vehicle number for display
   * @return vehicleNumberAlternateDisplay
  **/
  @javax.annotation.Nullable
  public String getVehicleNumberAlternateDisplay() {
    return vehicleNumberAlternateDisplay;
  }

  public void setVehicleNumberAlternateDisplay(String vehicleNumberAlternateDisplay) {
    this.vehicleNumberAlternateDisplay = vehicleNumberAlternateDisplay;
  }

  public GetEventEntrySchema vehicleNumberAlternateTwo(Integer vehicleNumberAlternateTwo) {
    this.vehicleNumberAlternateTwo = vehicleNumberAlternateTwo;
    return this;
  }

   /**
   * The entry&#39;s second alternate vehicle number
   * @return vehicleNumberAlternateTwo
  **/
  @javax.annotation.Nullable
  public Integer getVehicleNumberAlternateTwo() {
    return vehicleNumberAlternateTwo;
  }

  public void setVehicleNumberAlternateTwo(Integer vehicleNumberAlternateTwo) {
    this.vehicleNumberAlternateTwo = vehicleNumberAlternateTwo;
  }

  public GetEventEntrySchema vehicleNumberAlternateTwoDisplay(String vehicleNumberAlternateTwoDisplay) {
    this.vehicleNumberAlternateTwoDisplay = vehicleNumberAlternateTwoDisplay;
    return this;
  }

   /**
   * The formatted second alternate vehicle number for display
   * @return vehicleNumberAlternateTwoDisplay
  **/
  @javax.annotation.Nullable
  public String getVehicleNumberAlternateTwoDisplay() {
    return vehicleNumberAlternateTwoDisplay;
  }

  public void setVehicleNumberAlternateTwoDisplay(String vehicleNumberAlternateTwoDisplay) {
    this.vehicleNumberAlternateTwoDisplay = vehicleNumberAlternateTwoDisplay;
  }

  public GetEventEntrySchema note(String note) {
    this.note = note;
    return this;
  }

   /**
   * Registration note
   * @return note
  **/
  @javax.annotation.Nullable
  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public GetEventEntrySchema paymentOptionId(Long paymentOptionId) {
    this.paymentOptionId = paymentOptionId;
    return this;
  }

   /**
   * Payment option ID
   * @return paymentOptionId
  **/
  @javax.annotation.Nullable
  public Long getPaymentOptionId() {
    return paymentOptionId;
  }

  public void setPaymentOptionId(Long paymentOptionId) {
    this.paymentOptionId = paymentOptionId;
  }

  public GetEventEntrySchema paid(Boolean paid) {
    this.paid = paid;
    return this;
  }

   /**
   * Whether the entry is marked as paid
   * @return paid
  **/
  @javax.annotation.Nonnull
  public Boolean getPaid() {
    // Like getId, this can return null despite the annotation; validation requires the "paid" key
    // but accepts it holding JSON null, because presence is checked by key.
    return paid;
  }

  public void setPaid(Boolean paid) {
    this.paid = paid;
  }

  public GetEventEntrySchema paidAmount(BigDecimal paidAmount) {
    this.paidAmount = paidAmount;
    return this;
  }

   /**
   * Amount paid
   * @return paidAmount
  **/
  @javax.annotation.Nullable
  public BigDecimal getPaidAmount() {
    return paidAmount;
  }

  public void setPaidAmount(BigDecimal paidAmount) {
    this.paidAmount = paidAmount;
  }

  public GetEventEntrySchema registeredAt(String registeredAt) {
    this.registeredAt = registeredAt;
    return this;
  }

   /**
   * When the entry was registered
   * @return registeredAt
  **/
  @javax.annotation.Nullable
  public String getRegisteredAt() {
    return registeredAt;
  }

  public void setRegisteredAt(String registeredAt) {
    this.registeredAt = registeredAt;
  }

  public GetEventEntrySchema status(String status) {
    this.status = status;
    return this;
  }

   /**
   * The entry&#39;s status
   * @return status
  **/
  @javax.annotation.Nonnull
  public String getStatus() {
    // A JSON null status fails validation because the status check has no null guard, so after a
    // validated read this is non-null, but a hand-built object can still hold null.
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public GetEventEntrySchema waitlistPosition(Integer waitlistPosition) {
    this.waitlistPosition = waitlistPosition;
    return this;
  }

   /**
   * The entry&#39;s waitlist position
   * @return waitlistPosition
  **/
  @javax.annotation.Nullable
  public Integer getWaitlistPosition() {
    return waitlistPosition;
  }

  public void setWaitlistPosition(Integer waitlistPosition) {
    this.waitlistPosition = waitlistPosition;
  }

  public GetEventEntrySchema attributes(List<EntryAttributeSchema> attributes) {
    this.attributes = attributes;
    return this;
  }

  /**
   * The list is created only when the field is still null; a list passed in earlier through
   * attributes or setAttributes is stored by reference, so this add mutates the caller's list and
   * throws if that list is unmodifiable.
   */
  public GetEventEntrySchema addAttributesItem(EntryAttributeSchema attributesItem) {
    if (this.attributes == null) {
      this.attributes = new ArrayList<>();
    }
    // Null items are appended as given; nothing here checks the element.
    this.attributes.add(attributesItem);
    return this;
  }

   /**
   * An array of entry attributes
   * @return attributes
  **/
  @javax.annotation.Nullable
  public List<EntryAttributeSchema> getAttributes() {
    // Returns the stored list itself, so changes made through it also change this object and its
    // equals and hashCode results.
    return attributes;
  }

  public void setAttributes(List<EntryAttributeSchema> attributes) {
    this.attributes = attributes;
  }

  public GetEventEntrySchema inviteEmail(String inviteEmail) {
    this.inviteEmail = inviteEmail;
    return this;
  }

   /**
   * Email address to invite
   * @return inviteEmail
  **/
  @javax.annotation.Nullable
  public String getInviteEmail() {
    return inviteEmail;
  }

  public void setInviteEmail(String inviteEmail) {
    this.inviteEmail = inviteEmail;
  }

  public GetEventEntrySchema presentSegmentIds(List<Long> presentSegmentIds) {
    this.presentSegmentIds = presentSegmentIds;
    return this;
  }

  /**
   * Same lazy creation as addAttributesItem: the first call makes an ArrayList and later calls
   * append in order, so adding 3 then 7 gives [3, 7].
   */
  public GetEventEntrySchema addPresentSegmentIdsItem(Long presentSegmentIdsItem) {
    if (this.presentSegmentIds == null) {
      this.presentSegmentIds = new ArrayList<>();
    }
    this.presentSegmentIds.add(presentSegmentIdsItem);
    return this;
  }

   /**
   * Segment IDs where competitor is marked as present
   * @return presentSegmentIds
  **/
  @javax.annotation.Nullable
  public List<Long> getPresentSegmentIds() {
    return presentSegmentIds;
  }

  public void setPresentSegmentIds(List<Long> presentSegmentIds) {
    this.presentSegmentIds = presentSegmentIds;
  }

  public GetEventEntrySchema items(List<EventEntryItemSchema> items) {
    this.items = items;
    return this;
  }

  /**
   * Same lazy creation and by-reference behavior as addAttributesItem, for the items list.
   */
  public GetEventEntrySchema addItemsItem(EventEntryItemSchema itemsItem) {
    if (this.items == null) {
      this.items = new ArrayList<>();
    }
    this.items.add(itemsItem);
    return this;
  }

   /**
   * An array of items
   * @return items
  **/
  @javax.annotation.Nullable
  public List<EventEntryItemSchema> getItems() {
    return items;
  }

  public void setItems(List<EventEntryItemSchema> items) {
    this.items = items;
  }


  /**
   * Compares all 27 fields by value with Objects.equals, so two nulls match and a null never
   * matches a value.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof means an instance of a subclass never equals a plain
    // GetEventEntrySchema, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GetEventEntrySchema getEventEntrySchema = (GetEventEntrySchema) o;
    // BigDecimal.equals is scale-sensitive, so paidAmount 10.0 and 10.00 make two entries unequal;
    // lists compare element by element in order, so [1, 2] and [2, 1] also differ.
    return Objects.equals(this.id, getEventEntrySchema.id) &&
        Objects.equals(this.eventId, getEventEntrySchema.eventId) &&
        Objects.equals(this.registrantId, getEventEntrySchema.registrantId) &&
        Objects.equals(this.entryClassId, getEventEntrySchema.entryClassId) &&
        Objects.equals(this.totalTime, getEventEntrySchema.totalTime) &&
        Objects.equals(this.driverId, getEventEntrySchema.driverId) &&
        Objects.equals(this.driverName, getEventEntrySchema.driverName) &&
        Objects.equals(this.coDriverId, getEventEntrySchema.coDriverId) &&
        Objects.equals(this.coDriverName, getEventEntrySchema.coDriverName) &&
        Objects.equals(this.vehicleId, getEventEntrySchema.vehicleId) &&
        Objects.equals(this.vehicleNumber, getEventEntrySchema.vehicleNumber) &&
        Objects.equals(this.vehicleNumberDisplay, getEventEntrySchema.vehicleNumberDisplay) &&
        Objects.equals(this.vehicleNumberAlternate, getEventEntrySchema.vehicleNumberAlternate) &&
        Objects.equals(this.vehicleNumberAlternateDisplay, getEventEntrySchema.vehicleNumberAlternateDisplay) &&
        Objects.equals(this.vehicleNumberAlternateTwo, getEventEntrySchema.vehicleNumberAlternateTwo) &&
        Objects.equals(this.vehicleNumberAlternateTwoDisplay, getEventEntrySchema.vehicleNumberAlternateTwoDisplay) &&
        Objects.equals(this.note, getEventEntrySchema.note) &&
        Objects.equals(this.paymentOptionId, getEventEntrySchema.paymentOptionId) &&
        Objects.equals(this.paid, getEventEntrySchema.paid) &&
        Objects.equals(this.paidAmount, getEventEntrySchema.paidAmount) &&
        Objects.equals(this.registeredAt, getEventEntrySchema.registeredAt) &&
        Objects.equals(this.status, getEventEntrySchema.status) &&
        Objects.equals(this.waitlistPosition, getEventEntrySchema.waitlistPosition) &&
        Objects.equals(this.attributes, getEventEntrySchema.attributes) &&
        Objects.equals(this.inviteEmail, getEventEntrySchema.inviteEmail) &&
        Objects.equals(this.presentSegmentIds, getEventEntrySchema.presentSegmentIds) &&
        Objects.equals(this.items, getEventEntrySchema.items);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields as equals so equal objects hash alike; because the fields are
    // mutable, changing one while the object is a HashMap key or HashSet member leaves it filed
    // under its old hash.
    return Objects.hash(id, eventId, registrantId, entryClassId, totalTime, driverId, driverName, coDriverId, coDriverName, vehicleId, vehicleNumber, vehicleNumberDisplay, vehicleNumberAlternate, vehicleNumberAlternateDisplay, vehicleNumberAlternateTwo, vehicleNumberAlternateTwoDisplay, note, paymentOptionId, paid, paidAmount, registeredAt, status, waitlistPosition, attributes, inviteEmail, presentSegmentIds, items);
  }

  @Override
  public String toString() {
    // Produces one line per field in declaration order, e.g. "class GetEventEntrySchema {\n    id:
    // 5\n ... }", with null fields shown as the word null.
    StringBuilder sb = new StringBuilder();
    sb.append("class GetEventEntrySchema {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    eventId: ").append(toIndentedString(eventId)).append("\n");
    sb.append("    registrantId: ").append(toIndentedString(registrantId)).append("\n");
    sb.append("    entryClassId: ").append(toIndentedString(entryClassId)).append("\n");
    sb.append("    totalTime: ").append(toIndentedString(totalTime)).append("\n");
    sb.append("    driverId: ").append(toIndentedString(driverId)).append("\n");
    sb.append("    driverName: ").append(toIndentedString(driverName)).append("\n");
    sb.append("    coDriverId: ").append(toIndentedString(coDriverId)).append("\n");
    sb.append("    coDriverName: ").append(toIndentedString(coDriverName)).append("\n");
    sb.append("    vehicleId: ").append(toIndentedString(vehicleId)).append("\n");
    sb.append("    vehicleNumber: ").append(toIndentedString(vehicleNumber)).append("\n");
    sb.append("    vehicleNumberDisplay: ").append(toIndentedString(vehicleNumberDisplay)).append("\n");
    sb.append("    vehicleNumberAlternate: ").append(toIndentedString(vehicleNumberAlternate)).append("\n");
    sb.append("    vehicleNumberAlternateDisplay: ").append(toIndentedString(vehicleNumberAlternateDisplay)).append("\n");
    sb.append("    vehicleNumberAlternateTwo: ").append(toIndentedString(vehicleNumberAlternateTwo)).append("\n");
    sb.append("    vehicleNumberAlternateTwoDisplay: ").append(toIndentedString(vehicleNumberAlternateTwoDisplay)).append("\n");
    sb.append("    note: ").append(toIndentedString(note)).append("\n");
    sb.append("    paymentOptionId: ").append(toIndentedString(paymentOptionId)).append("\n");
    sb.append("    paid: ").append(toIndentedString(paid)).append("\n");
    sb.append("    paidAmount: ").append(toIndentedString(paidAmount)).append("\n");
    sb.append("    registeredAt: ").append(toIndentedString(registeredAt)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    waitlistPosition: ").append(toIndentedString(waitlistPosition)).append("\n");
    sb.append("    attributes: ").append(toIndentedString(attributes)).append("\n");
    sb.append("    inviteEmail: ").append(toIndentedString(inviteEmail)).append("\n");
    sb.append("    presentSegmentIds: ").append(toIndentedString(presentSegmentIds)).append("\n");
    sb.append("    items: ").append(toIndentedString(items)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null is printed literally instead of calling toString on it, which would throw.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first of a nested value's text by four more spaces, so a nested
    // "a\nb" prints as "a\n    b" under its field label.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Both sets are public, static and mutable; validateJsonElement reads them on every call, so
   * changing them at runtime changes which keys every later read accepts or demands.
   */
  public static HashSet<String> openapiFields;
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // One entry per SERIALIZED_NAME constant, 27 in all; any JSON key outside this set makes
    // validation throw.
    openapiFields.add("id");
    openapiFields.add("event_id");
    openapiFields.add("registrant_id");
    openapiFields.add("entry_class_id");
    openapiFields.add("total_time");
    openapiFields.add("driver_id");
    openapiFields.add("driver_name");
    openapiFields.add("co_driver_id");
    openapiFields.add("co_driver_name");
    openapiFields.add("vehicle_id");
    openapiFields.add("vehicle_number");
    openapiFields.add("vehicle_number_display");
    openapiFields.add("vehicle_number_alternate");
    openapiFields.add("vehicle_number_alternate_display");
    openapiFields.add("vehicle_number_alternate_two");
    openapiFields.add("vehicle_number_alternate_two_display");
    openapiFields.add("note");
    openapiFields.add("payment_option_id");
    openapiFields.add("paid");
    openapiFields.add("paid_amount");
    openapiFields.add("registered_at");
    openapiFields.add("status");
    openapiFields.add("waitlist_position");
    openapiFields.add("attributes");
    openapiFields.add("invite_email");
    openapiFields.add("present_segment_ids");
    openapiFields.add("items");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // These four keys must be present in every validated object; all other fields may be absent.
    openapiRequiredFields.add("id");
    openapiRequiredFields.add("event_id");
    openapiRequiredFields.add("paid");
    openapiRequiredFields.add("status");
  }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is invalid with respect to GetEventEntrySchema
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // openapiRequiredFields is filled with four keys in the static block, so a null element
      // always throws here with the list of required keys.
      if (jsonElement == null) {
        if (!GetEventEntrySchema.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format("The required field(s) %s in GetEventEntrySchema is not found in the empty JSON string", GetEventEntrySchema.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException when the element is an array or primitive, so
      // non-object input fails before any key check.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Unknown keys are rejected rather than ignored, e.g. {"id":1,"extra":2} throws naming
        // `extra`, which makes the class strict against servers that add fields.
        if (!GetEventEntrySchema.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format("The field `%s` in the JSON string is not defined in the `GetEventEntrySchema` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }

      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : GetEventEntrySchema.openapiRequiredFields) {
        // JsonObject.get returns Java null only for a missing key; a key holding JSON null returns
        // JsonNull and passes this check.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format("The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Each string-typed field may be absent or JSON null; otherwise it must be a primitive,
      // which also admits numbers and booleans, so "driver_name": 5 passes here while {"x":1} as a
      // value throws.
      if ((jsonObj.get("driver_name") != null && !jsonObj.get("driver_name").isJsonNull()) && !jsonObj.get("driver_name").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `driver_name` to be a primitive type in the JSON string but got `%s`", jsonObj.get("driver_name").toString()));
      }
      if ((jsonObj.get("co_driver_name") != null && !jsonObj.get("co_driver_name").isJsonNull()) && !jsonObj.get("co_driver_name").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `co_driver_name` to be a primitive type in the JSON string but got `%s`", jsonObj.get("co_driver_name").toString()));
      }
      if ((jsonObj.get("vehicle_number_display") != null && !jsonObj.get("vehicle_number_display").isJsonNull()) && !jsonObj.get("vehicle_number_display").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `vehicle_number_display` to be a primitive type in the JSON string but got `%s`", jsonObj.get("vehicle_number_display").toString()));
      }
      if ((jsonObj.get("vehicle_number_alternate_display") != null && !jsonObj.get("vehicle_number_alternate_display").isJsonNull()) && !jsonObj.get("vehicle_number_alternate_display").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `vehicle_number_alternate_display` to be a primitive type in the JSON string but got `%s`", jsonObj.get("vehicle_number_alternate_display").toString()));
      }
      if ((jsonObj.get("vehicle_number_alternate_two_display") != null && !jsonObj.get("vehicle_number_alternate_two_display").isJsonNull()) && !jsonObj.get("vehicle_number_alternate_two_display").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `vehicle_number_alternate_two_display` to be a primitive type in the JSON string but got `%s`", jsonObj.get("vehicle_number_alternate_two_display").toString()));
      }
      if ((jsonObj.get("note") != null && !jsonObj.get("note").isJsonNull()) && !jsonObj.get("note").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `note` to be a primitive type in the JSON string but got `%s`", jsonObj.get("note").toString()));
      }
      if ((jsonObj.get("registered_at") != null && !jsonObj.get("registered_at").isJsonNull()) && !jsonObj.get("registered_at").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `registered_at` to be a primitive type in the JSON string but got `%s`", jsonObj.get("registered_at").toString()));
      }
      // No null guard is needed because the required-key loop already proved "status" is present;
      // a JSON null value is not a primitive, so it throws here.
      if (!jsonObj.get("status").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `status` to be a primitive type in the JSON string but got `%s`", jsonObj.get("status").toString()));
      }
      // Absent or JSON null attributes skip all checks; a present array is walked element by
      // element.
      if ((jsonObj.get("attributes") != null && !jsonObj.get("attributes").isJsonNull())) {
        JsonArray jsonArrayattributes = jsonObj.getAsJsonArray("attributes");
        if (jsonArrayattributes != null) {
          // ensure the json data is an array
          if (!jsonObj.get("attributes").isJsonArray()) {
            throw new IllegalArgumentException(String.format("Expected the field `attributes` to be an array in the JSON string but got `%s`", jsonObj.get("attributes").toString()));
          }

          // validate the optional field `attributes` (array)
          for (int i = 0; i < jsonArrayattributes.size(); i++) {
            // Each element is handed to the nested schema's own validator, so an element with an
            // unknown or missing key throws from there and stops the whole read.
            EntryAttributeSchema.validateJsonElement(jsonArrayattributes.get(i));
          };
        }
      }
      if ((jsonObj.get("invite_email") != null && !jsonObj.get("invite_email").isJsonNull()) && !jsonObj.get("invite_email").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `invite_email` to be a primitive type in the JSON string but got `%s`", jsonObj.get("invite_email").toString()));
      }
      // Only the container shape is checked: [1, 2] passes and "1,2" throws, while element types
      // are left to Gson's binding of List<Long>.
      if ((jsonObj.get("present_segment_ids") != null && !jsonObj.get("present_segment_ids").isJsonNull()) && !jsonObj.get("present_segment_ids").isJsonArray()) {
        throw new IllegalArgumentException(String.format("Expected the field `present_segment_ids` to be an array in the JSON string but got `%s`", jsonObj.get("present_segment_ids").toString()));
      }
      // Same pattern as attributes, with EventEntryItemSchema validating each element.
      if ((jsonObj.get("items") != null && !jsonObj.get("items").isJsonNull())) {
        JsonArray jsonArrayitems = jsonObj.getAsJsonArray("items");
        if (jsonArrayitems != null) {
          // ensure the json data is an array
          if (!jsonObj.get("items").isJsonArray()) {
            throw new IllegalArgumentException(String.format("Expected the field `items` to be an array in the JSON string but got `%s`", jsonObj.get("items").toString()));
          }

          // validate the optional field `items` (array)
          for (int i = 0; i < jsonArrayitems.size(); i++) {
            EventEntryItemSchema.validateJsonElement(jsonArrayitems.get(i));
          };
        }
      }
  }

  /**
   * Registered with a Gson instance, this factory wraps the reflective adapter so every read of
   * this type is validated first.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the requested type, so Gson asks
       // the next factory.
       if (!GetEventEntrySchema.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'GetEventEntrySchema' and its subtypes
       }
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter for the class,
       // normally the reflective one; asking gson.getAdapter instead would return this factory's
       // adapter again and recurse.
       final TypeAdapter<GetEventEntrySchema> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(GetEventEntrySchema.class));

       // nullSafe writes JSON null for a null value and returns null for a JSON null token without
       // calling write or read, so a null entry never reaches validation.
       return (TypeAdapter<T>) new TypeAdapter<GetEventEntrySchema>() {
           @Override
           public void write(JsonWriter out, GetEventEntrySchema value) throws IOException {
             // Writing does not validate: the object becomes a tree through the delegate and the
             // tree is written, so a hand-built object missing required fields still serializes,
             // with its null fields left out under Gson's default settings.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public GetEventEntrySchema read(JsonReader in) throws IOException {
             // The whole value is first read into a JsonElement tree so it can be checked before
             // any field is bound.
             JsonElement jsonElement = elementAdapter.read(in);
             validateJsonElement(jsonElement);
             // Binding happens only after validation passes; numeric fields were not type-checked,
             // so a value like "id": "abc" fails here inside Gson rather than in
             // validateJsonElement.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

  /**
   * Create an instance of GetEventEntrySchema given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of GetEventEntrySchema
   * @throws IllegalArgumentException if the JSON string is invalid with respect to GetEventEntrySchema
   */
  public static GetEventEntrySchema fromJson(String jsonString) throws IOException {
    // Parses with the shared Gson from JSON.getGson(); validation and its IllegalArgumentException
    // apply only if that Gson has CustomTypeAdapterFactory registered.
    return JSON.getGson().fromJson(jsonString, GetEventEntrySchema.class);
  }

  /**
   * Convert an instance of GetEventEntrySchema to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    // Serializes with the same shared Gson, so key names and null handling follow its
    // configuration and the write path above.
    return JSON.getGson().toJson(this);
  }

}
