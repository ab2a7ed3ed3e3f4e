/*
 * Holds the fields of an event entry update as a mutable bean mapped to JSON by Gson, and checks
 * raw JSON against a fixed set of keys before binding it. Each property has a JSON key constant, a
 * fluent setter that returns the same instance for chaining, a getter and a plain setter; the
 * three list properties also get add-item methods that create their list on first use. On reading,
 * CustomTypeAdapterFactory parses the input into a JsonElement tree, runs validateJsonElement
 * against the static openapiFields and openapiRequiredFields sets, and only then lets the delegate
 * adapter build the object. Writing goes from object to tree to stream with no validation. equals,
 * hashCode and toString each cover all twenty-six properties.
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
 * UpdateEventEntrySchema
 */


public class UpdateEventEntrySchema {
  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  /**
   * eventId is one of the two keys in openapiRequiredFields, so incoming JSON without an
   * "event_id" key fails validation before Gson binds anything.
   */
  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_REGISTRANT_ID = "registrant_id";
  @SerializedName(SERIALIZED_NAME_REGISTRANT_ID)
  private Long registrantId;

  public static final String SERIALIZED_NAME_ENTRY_CLASS_ID = "entry_class_id";
  @SerializedName(SERIALIZED_NAME_ENTRY_CLASS_ID)
  private Long entryClassId;

  /**
   * totalTime is a boxed Integer; validateJsonElement does no type check on numeric keys such as
   * this one, so converting the JSON value is left entirely to Gson's binding step.
   */
  public static final String SERIALIZED_NAME_TOTAL_TIME = "total_time";
  @SerializedName(SERIALIZED_NAME_TOTAL_TIME)
  private Integer totalTime;

  public static final String SERIALIZED_NAME_DRIVER_ID = "driver_id";
  @SerializedName(SERIALIZED_NAME_DRIVER_ID)
  private Long driverId;

  public static final String SERIALIZED_NAME_DRIVER_NAME = "driver_name";
  @SerializedName(SERIALIZED_NAME_DRIVER_NAME)
  private String driverName;

  /**
   * coDriverId and coDriverName are stored independently, as are driverId and driverName; nothing
   * in this class keeps an id and its name in step.
   */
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

  /**
   * The scalar paymentOptionId and the paymentOptionIds list are separate properties, serialized
   * independently, and this class does not relate one to the other.
   */
  public static final String SERIALIZED_NAME_PAYMENT_OPTION_ID = "payment_option_id";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_ID)
  private Long paymentOptionId;

  /**
   * paid is the second required key; as a boxed Boolean it stays null on an instance built with
   * the no-argument constructor until one of its setters is called.
   */
  public static final String SERIALIZED_NAME_PAID = "paid";
  @SerializedName(SERIALIZED_NAME_PAID)
  private Boolean paid;

  /**
   * BigDecimal keeps the JSON number's digits and scale as given, so 12.50 is held as 12.50 with
   * scale 2 rather than passing through a double; that scale also takes part in equals.
   */
  public static final String SERIALIZED_NAME_PAID_AMOUNT = "paid_amount";
  @SerializedName(SERIALIZED_NAME_PAID_AMOUNT)
  private BigDecimal paidAmount;

  /**
   * registeredAt is kept as a raw String; no date parsing or format check happens in this class,
   * and the validator only requires a JSON primitive when the key is present and not null.
   */
  public static final String SERIALIZED_NAME_REGISTERED_AT = "registered_at";
  @SerializedName(SERIALIZED_NAME_REGISTERED_AT)
  private String registeredAt;

  /**
   * status is a free String; it is not checked against any set of allowed values here.
   */
  public static final String SERIALIZED_NAME_STATUS = "status";
  @SerializedName(SERIALIZED_NAME_STATUS)
  private String status;

  public static final String SERIALIZED_NAME_WAITLIST_POSITION = "waitlist_position";
  @SerializedName(SERIALIZED_NAME_WAITLIST_POSITION)
  private Integer waitlistPosition;

  /**
   * Items of this list are checked one by one through EntryAttributeSchema.validateJsonElement
   * during reading, unlike the two Long lists below, whose items this class does not check.
   */
  public static final String SERIALIZED_NAME_ATTRIBUTES = "attributes";
  @SerializedName(SERIALIZED_NAME_ATTRIBUTES)
  private List<EntryAttributeSchema> attributes;

  /**
   * Only the array shape of present_segment_ids is validated; turning each element into a Long is
   * left to Gson's binding.
   */
  public static final String SERIALIZED_NAME_PRESENT_SEGMENT_IDS = "present_segment_ids";
  @SerializedName(SERIALIZED_NAME_PRESENT_SEGMENT_IDS)
  private List<Long> presentSegmentIds;

  public static final String SERIALIZED_NAME_PAYMENT_OPTION_IDS = "payment_option_ids";
  @SerializedName(SERIALIZED_NAME_PAYMENT_OPTION_IDS)
  private List<Long> paymentOptionIds;

  /**
   * The no-argument constructor leaves every field null, including the two required ones; Gson's
   * reflective adapter can use it to create the instance before filling the fields.
   */
  public UpdateEventEntrySchema() {
  }

  /**
   * Each fluent setter like this one assigns the field and returns this instance, so calls chain:
   * new UpdateEventEntrySchema().eventId(5L).paid(true) yields one object with both keys set.
   */
  public UpdateEventEntrySchema id(Long id) {
    
    this.id = id;
    return this;
  }

   /**
   * Get id
   * @return id
  **/
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }


  /**
   * The plain setters make the same assignment as the fluent ones but return nothing; neither form
   * checks its argument for null.
   */
  public void setId(Long id) {
    this.id = id;
  }


  /**
   * Passing null is accepted here even though event_id is required; the requirement is only
   * enforced on incoming JSON in validateJsonElement, not on objects built in code.
   */
  public UpdateEventEntrySchema eventId(Long eventId) {
    
    this.eventId = eventId;
    return this;
  }

   /**
   * Get eventId
   * @return eventId
  **/
  @javax.annotation.Nonnull
  public Long getEventId() {
    return eventId;
  }


  public void setEventId(Long eventId) {
    this.eventId = eventId;
  }


  public UpdateEventEntrySchema registrantId(Long registrantId) {
    
    this.registrantId = registrantId;
    return this;
  }

   /**
   * Get registrantId
   * @return registrantId
  **/
  @javax.annotation.Nullable
  public Long getRegistrantId() {
    return registrantId;
  }


  public void setRegistrantId(Long registrantId) {
    this.registrantId = registrantId;
  }


  public UpdateEventEntrySchema entryClassId(Long entryClassId) {
    
    this.entryClassId = entryClassId;
    return this;
  }

   /**
   * Get entryClassId
   * @return entryClassId
  **/
  @javax.annotation.Nullable
  public Long getEntryClassId() {
    return entryClassId;
  }


  public void setEntryClassId(Long entryClassId) {
    this.entryClassId = entryClassId;
  }


  public UpdateEventEntrySchema totalTime(Integer totalTime) {
    
    this.totalTime = totalTime;
    return this;
  }

   /**
   * Get totalTime
   * @return totalTime
  **/
  @javax.annotation.Nullable
  public Integer getTotalTime() {
    return totalTime;
  }


  public void setTotalTime(Integer totalTime) {
    this.totalTime = totalTime;
  }


  public UpdateEventEntrySchema driverId(Long driverId) {
    
    this.driverId = driverId;
    return this;
  }

   /**
   * Get driverId
   * @return driverId
  **/
  @javax.annotation.Nullable
  public Long getDriverId() {
    return driverId;
  }


  public void setDriverId(Long driverId) {
    this.driverId = driverId;
  }


  public UpdateEventEntrySchema driverName(String driverName) {
    
    this.driverName = driverName;
    return this;
  }

   /**
   * Get driverName
   * @return driverName
  **/
  @javax.annotation.Nullable
  public String getDriverName() {
    return driverName;
  }


  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }


  public UpdateEventEntrySchema coDriverId(Long coDriverId) {
    
    this.coDriverId = coDriverId;
    return this;
  }

   /**
   * Get coDriverId
   * @return coDriverId
  **/
  @javax.annotation.Nullable
  public Long getCoDriverId() {
    return coDriverId;
  }


  public void setCoDriverId(Long coDriverId) {
    this.coDriverId = coDriverId;
  }


  public UpdateEventEntrySchema coDriverName(String coDriverName) {
    
    this.coDriverName = coDriverName;
    return this;
  }

   /**
   * Get coDriverName
   * @return coDriverName
  **/
  @javax.annotation.Nullable
  public String getCoDriverName() {
    return coDriverName;
  }


  public void setCoDriverName(String coDriverName) {
    this.coDriverName = coDriverName;
  }


  public UpdateEventEntrySchema vehicleId(Long vehicleId) {
    
    this.vehicleId = vehicleId;
    return this;
  }

   /**
   * Get vehicleId
   * @return vehicleId
  **/
  @javax.annotation.Nullable
  public Long getVehicleId() {
    return vehicleId;
  }


  public void setVehicleId(Long vehicleId) {
    this.vehicleId = vehicleId;
  }


  public UpdateEventEntrySchema vehicleNumber(Integer vehicleNumber) {
    
    this.vehicleNumber = vehicleNumber;
    return this;
  }

   /**
   * Get vehicleNumber
   * @return vehicleNumber
  **/
  @javax.annotation.Nullable
  public Integer getVehicleNumber() {
    return vehicleNumber;
  }


  public void setVehicleNumber(Integer vehicleNumber) {
    this.vehicleNumber = vehicleNumber;
  }


  public UpdateEventEntrySchema vehicleNumberDisplay(String vehicleNumberDisplay) {
    
    this.vehicleNumberDisplay = vehicleNumberDisplay;
    return this;
  }

   /**
   * Get vehicleNumberDisplay
   * @return vehicleNumberDisplay
  **/
  @javax.annotation.Nullable
  public String getVehicleNumberDisplay() {
    return vehicleNumberDisplay;
  }


  public void setVehicleNumberDisplay(String vehicleNumberDisplay) {
    this.vehicleNumberDisplay = vehicleNumberDisplay;
  }


  public UpdateEventEntrySchema vehicleNumberAlternate(Integer vehicleNumberAlternate) {
    
    this.vehicleNumberAlternate = vehicleNumberAlternate;
    return this;
  }

   /**
   * Get vehicleNumberAlternate
   * @return vehicleNumberAlternate
  **/
  @javax.annotation.Nullable
  public Integer getVehicleNumberAlternate() {
    return vehicleNumberAlternate;
  }


  public void setVehicleNumberAlternate(Integer vehicleNumberAlternate) {
    this.vehicleNumberAlternate = vehicleNumberAlternate;
  }


  public UpdateEventEntrySchema vehicleNumberAlternateDisplay(String vehicleNumberAlternateDisplay) {
    
    this.vehicleNumberAlternateDisplay = vehicleNumberAlternateDisplay;
    return this;
  }

   /**
   * Get vehicleNumberAlternateDisplay
   * @return vehicleNumberAlternateDisplay
  **/
  @javax.annotation.Nullable
  public String getVehicleNumberAlternateDisplay() {
    return vehicleNumberAlternateDisplay;
  }


  public void setVehicleNumberAlternateDisplay(String vehicleNumberAlternateDisplay) {
    this.vehicleNumberAlternateDisplay = vehicleNumberAlternateDisplay;
  }


  public UpdateEventEntrySchema vehicleNumberAlternateTwo(Integer vehicleNumberAlternateTwo) {
    
    this.vehicleNumberAlternateTwo = vehicleNumberAlternateTwo;
    return this;
  }

   /**
   * Get vehicleNumberAlternateTwo
   * @return vehicleNumberAlternateTwo
  **/
  @javax.annotation.Nullable
  public Integer getVehicleNumberAlternateTwo() {
    return vehicleNumberAlternateTwo;
  }


  public void setVehicleNumberAlternateTwo(Integer vehicleNumberAlternateTwo) {
    this.vehicleNumberAlternateTwo = vehicleNumberAlternateTwo;
  }


  public UpdateEventEntrySchema vehicleNumberAlternateTwoDisplay(String vehicleNumberAlternateTwoDisplay) {
    
    this.vehicleNumberAlternateTwoDisplay = vehicleNumberAlternateTwoDisplay;
    return this;
  }

   /**
   * Get vehicleNumberAlternateTwoDisplay
   * @return vehicleNumberAlternateTwoDisplay
  **/
  @javax.annotation.Nullable
  public String getVehicleNumberAlternateTwoDisplay() {
    return vehicleNumberAlternateTwoDisplay;
  }


  public void setVehicleNumberAlternateTwoDisplay(String vehicleNumberAlternateTwoDisplay) {
    this.vehicleNumberAlternateTwoDisplay = vehicleNumberAlternateTwoDisplay;
  }


  public UpdateEventEntrySchema note(String note) {
    
    this.note = note;
    return this;
  }

   /**
   * Get note
   * @return note
  **/
  @javax.annotation.Nullable
  public String getNote() {
    return note;
  }


  public void setNote(String note) {
    this.note = note;
  }


  public UpdateEventEntrySchema paymentOptionId(Long paymentOptionId) {
    
    this.paymentOptionId = paymentOptionId;
    return this;
  }

   /**
   * Get paymentOptionId
   * @return paymentOptionId
  **/
  @javax.annotation.Nullable
  public Long getPaymentOptionId() {
    return paymentOptionId;
  }


  public void setPaymentOptionId(Long paymentOptionId) {
    this.paymentOptionId = paymentOptionId;
  }


  public UpdateEventEntrySchema paid(Boolean paid) {
    
    this.paid = paid;
    return this;
  }

   /**
   * Get paid
   * @return paid
  **/
  @javax.annotation.Nonnull
  public Boolean getPaid() {
    return paid;
  }


  public void setPaid(Boolean paid) {
    this.paid = paid;
  }


  public UpdateEventEntrySchema paidAmount(BigDecimal paidAmount) {
    
    this.paidAmount = paidAmount;
    return this;
  }

   /**
   * Get paidAmount
   * @return paidAmount
  **/
  @javax.annotation.Nullable
  public BigDecimal getPaidAmount() {
    return paidAmount;
  }


  public void setPaidAmount(BigDecimal paidAmount) {
    this.paidAmount = paidAmount;
  }


  public UpdateEventEntrySchema registeredAt(String registeredAt) {
    
    this.registeredAt = registeredAt;
    return this;
  }

   /**
   * Get registeredAt
   * @return registeredAt
  **/
  @javax.annotation.Nullable
  public String getRegisteredAt() {
    return registeredAt;
  }


  public void setRegisteredAt(String registeredAt) {
    this.registeredAt = registeredAt;
  }


  public UpdateEventEntrySchema status(String status) {
    
    this.status = status;
    return this;
  }

   /**
   * Get status
   * @return status
  **/
  @javax.annotation.Nullable
  public String getStatus() {
    return status;
  }


  public void setStatus(String status) {
    this.status = status;
  }


  public UpdateEventEntrySchema waitlistPosition(Integer waitlistPosition) {
    
    this.waitlistPosition = waitlistPosition;
    return this;
  }

   /**
   * Get waitlistPosition
   * @return waitlistPosition
  **/
  @javax.annotation.Nullable
  public Integer getWaitlistPosition() {
    return waitlistPosition;
  }


  public void setWaitlistPosition(Integer waitlistPosition) {
    this.waitlistPosition = waitlistPosition;
  }


  /**
   * The list is stored by reference, not copied, so later changes the caller makes to it show up
   * in this object and in its equals and hashCode.
   */
  public UpdateEventEntrySchema attributes(List<EntryAttributeSchema> attributes) {
    
    this.attributes = attributes;
    return this;
  }

  /**
   * Creates an ArrayList on the first call when the field is null, then appends; if the field
   * already holds a list passed to attributes or setAttributes, the item goes into that same list,
   * which fails if that list does not support add, such as one from List.of.
   */
  public UpdateEventEntrySchema addAttributesItem(EntryAttributeSchema attributesItem) {
    if (this.attributes == null) {
      this.attributes = new ArrayList<>();
    }
    this.attributes.add(attributesItem);
    return this;
  }

   /**
   * Get attributes
   * @return attributes
  **/
  @javax.annotation.Nullable
  public List<EntryAttributeSchema> getAttributes() {
    return attributes;
  }


  public void setAttributes(List<EntryAttributeSchema> attributes) {
    this.attributes = attributes;
  }


  public UpdateEventEntrySchema presentSegmentIds(List<Long> presentSegmentIds) {
    
    this.presentSegmentIds = presentSegmentIds;
    return this;
  }

  /**
   * Same lazy creation as for attributes: on a fresh object, calling addPresentSegmentIdsItem(3L)
   * twice gives [3, 3], because duplicates are kept, and a null item is appended as well.
   */
  public UpdateEventEntrySchema addPresentSegmentIdsItem(Long presentSegmentIdsItem) {
    if (this.presentSegmentIds == null) {
      this.presentSegmentIds = new ArrayList<>();
    }
    this.presentSegmentIds.add(presentSegmentIdsItem);
    return this;
  }

   /**
   * Get presentSegmentIds
   * @return presentSegmentIds
  **/
  @javax.annotation.Nullable
  public List<Long> getPresentSegmentIds() {
    return presentSegmentIds;
  }


  public void setPresentSegmentIds(List<Long> presentSegmentIds) {
    this.presentSegmentIds = presentSegmentIds;
  }


  public UpdateEventEntrySchema paymentOptionIds(List<Long> paymentOptionIds) {
    
    this.paymentOptionIds = paymentOptionIds;
    return this;
  }

  /**
   * Same lazy creation and append rules as the other two add-item methods; ids are kept in the
   * order added.
   */
  public UpdateEventEntrySchema addPaymentOptionIdsItem(Long paymentOptionIdsItem) {
    if (this.paymentOptionIds == null) {
      this.paymentOptionIds = new ArrayList<>();
    }
    this.paymentOptionIds.add(paymentOptionIdsItem);
    return this;
  }

   /**
   * Get paymentOptionIds
   * @return paymentOptionIds
  **/
  @javax.annotation.Nullable
  public List<Long> getPaymentOptionIds() {
    return paymentOptionIds;
  }


  public void setPaymentOptionIds(List<Long> paymentOptionIds) {
    this.paymentOptionIds = paymentOptionIds;
  }


  @Override
  public boolean equals(Object o) {
    // Identity shortcut; it also covers comparing an object with itself while fields are null.
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals an instance
    // of this class, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UpdateEventEntrySchema updateEventEntrySchema = (UpdateEventEntrySchema) o;
    // Every property is compared with Objects.equals, which treats two nulls as equal; lists
    // compare element by element in order, and BigDecimal compares scale too, so paidAmount 1.0
    // versus 1.00 makes two otherwise identical objects unequal.
    return Objects.equals(this.id, updateEventEntrySchema.id) &&
        Objects.equals(this.eventId, updateEventEntrySchema.eventId) &&
        Objects.equals(this.registrantId, updateEventEntrySchema.registrantId) &&
        Objects.equals(this.entryClassId, updateEventEntrySchema.entryClassId) &&
        Objects.equals(this.totalTime, updateEventEntrySchema.totalTime) &&
        Objects.equals(this.driverId, updateEventEntrySchema.driverId) &&
        Objects.equals(this.driverName, updateEventEntrySchema.driverName) &&
        Objects.equals(this.coDriverId, updateEventEntrySchema.coDriverId) &&
        Objects.equals(this.coDriverName, updateEventEntrySchema.coDriverName) &&
        Objects.equals(this.vehicleId, updateEventEntrySchema.vehicleId) &&
        Objects.equals(this.vehicleNumber, updateEventEntrySchema.vehicleNumber) &&
        Objects.equals(this.vehicleNumberDisplay, updateEventEntrySchema.vehicleNumberDisplay) &&
        Objects.equals(this.vehicleNumberAlternate, updateEventEntrySchema.vehicleNumberAlternate) &&
        Objects.equals(this.vehicleNumberAlternateDisplay, updateEventEntrySchema.vehicleNumberAlternateDisplay) &&
        Objects.equals(this.vehicleNumberAlternateTwo, updateEventEntrySchema.vehicleNumberAlternateTwo) &&
        Objects.equals(this.vehicleNumberAlternateTwoDisplay, updateEventEntrySchema.vehicleNumberAlternateTwoDisplay) &&
        Objects.equals(this.note, updateEventEntrySchema.note) &&
        Objects.equals(this.paymentOptionId, updateEventEntrySchema.paymentOptionId) &&
        Objects.equals(this.paid, updateEventEntrySchema.paid) &&
        Objects.equals(this.paidAmount, updateEventEntrySchema.paidAmount) &&
        Objects.equals(this.registeredAt, updateEventEntrySchema.registeredAt) &&
        Objects.equals(this.status, updateEventEntrySchema.status) &&
        Objects.equals(this.waitlistPosition, updateEventEntrySchema.waitlistPosition) &&
        Objects.equals(this.attributes, updateEventEntrySchema.attributes) &&
        Objects.equals(this.presentSegmentIds, updateEventEntrySchema.presentSegmentIds) &&
        Objects.equals(this.paymentOptionIds, updateEventEntrySchema.paymentOptionIds);
  }

  @Override
  public int hashCode() {
    // Hashes the same twenty-six fields that equals compares, keeping the two consistent; since
    // every field is mutable, changing one after the object is put in a HashSet or used as a
    // HashMap key changes its hash, and lookups stop finding it.
    return Objects.hash(id, eventId, registrantId, entryClassId, totalTime, driverId, driverName, coDriverId, coDriverName, vehicleId, vehicleNumber, vehicleNumberDisplay, vehicleNumberAlternate, vehicleNumberAlternateDisplay, vehicleNumberAlternateTwo, vehicleNumberAlternateTwoDisplay, note, paymentOptionId, paid, paidAmount, registeredAt, status, waitlistPosition, attributes, presentSegmentIds, paymentOptionIds);
  }

  @Override
  public String toString() {
    // Builds one line per property, indented four spaces inside a class block; values appear in
    // full, with nested multi-line values re-indented by toIndentedString.
    StringBuilder sb = new StringBuilder();
    sb.append("class UpdateEventEntrySchema {\n");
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
    // Lists print through their own toString, e.g. [1, 2] for presentSegmentIds; each
    // EntryAttributeSchema item prints through its own toString, and any line breaks in that text
    // are indented.
    sb.append("    attributes: ").append(toIndentedString(attributes)).append("\n");
    sb.append("    presentSegmentIds: ").append(toIndentedString(presentSegmentIds)).append("\n");
    sb.append("    paymentOptionIds: ").append(toIndentedString(paymentOptionIds)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field becomes the text "null" so that printing unset fields does not throw a
    // NullPointerException.
    if (o == null) {
      return "null";
    }
    // Every line break gains four spaces, so a nested value "class X {\n    a: 1\n}" becomes
    // "class X {\n        a: 1\n    }", lining nested blocks up under the field name.
    return o.toString().replace("\n", "\n    ");
  }


    /**
     * openapiFields holds every JSON key this model accepts; validateJsonElement rejects any
     * incoming key not in it, so a new property needs its key added here as well as on its field
     * constant.
     */
    public static HashSet<String> openapiFields;
    /**
     * openapiRequiredFields holds the keys that must be present in incoming JSON; it is checked
     * after the unknown-key pass.
     */
    public static HashSet<String> openapiRequiredFields;

    static {
        // a set of all properties/fields (JSON key names)
        openapiFields = new HashSet<String>();
        // The twenty-six keys added here mirror the SERIALIZED_NAME constants one for one.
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
        openapiFields.add("present_segment_ids");
        openapiFields.add("payment_option_ids");

        // a set of required properties/fields (JSON key names)
        openapiRequiredFields = new HashSet<String>();
        // Only event_id and paid are required; every other key may be missing from incoming JSON.
        openapiRequiredFields.add("event_id");
        openapiRequiredFields.add("paid");
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IllegalArgumentException if the JSON Element is invalid with respect to UpdateEventEntrySchema
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
            // Because the static block fills openapiRequiredFields with two keys, a null element
            // always throws here; the isEmpty test would let null through only if that set were
            // empty.
            if (jsonElement == null) {
                if (!UpdateEventEntrySchema.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
                    throw new IllegalArgumentException(String.format("The required field(s) %s in UpdateEventEntrySchema is not found in the empty JSON string", UpdateEventEntrySchema.openapiRequiredFields.toString()));
                }
            }

        // getAsJsonObject throws IllegalStateException when the element is not a JSON object, such
        // as a top-level array or string, so only objects reach the key checks below.
        Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
        // check to see if the JSON string contains additional fields
        for (Map.Entry<String, JsonElement> entry : entries) {
            // Keys are matched exactly and case-sensitively, so
            // {"event_id":1,"paid":true,"colour":"red"} fails on colour, and "Event_Id" would
            // count as unknown; the message includes the whole JSON text.
            if (!UpdateEventEntrySchema.openapiFields.contains(entry.getKey())) {
                throw new IllegalArgumentException(String.format("The field `%s` in the JSON string is not defined in the `UpdateEventEntrySchema` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
            }
        }

        // check to make sure all required properties/fields are present in the JSON string
        for (String requiredField : UpdateEventEntrySchema.openapiRequiredFields) {
            // get returns null only when the key is absent; an explicit JSON null such as "paid":
            // null is held as a JsonNull element and passes this check.
            if (jsonElement.getAsJsonObject().get(requiredField) == null) {
                throw new IllegalArgumentException(String.format("The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
            }
        }
        // From here on, each string-typed key is checked only to be a primitive when present and
        // not null; numbers and booleans are primitives too, so "note": 5 passes while "note": {}
        // or "note": [] throws.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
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
        if ((jsonObj.get("status") != null && !jsonObj.get("status").isJsonNull()) && !jsonObj.get("status").isJsonPrimitive()) {
            throw new IllegalArgumentException(String.format("Expected the field `status` to be a primitive type in the JSON string but got `%s`", jsonObj.get("status").toString()));
        }
        // validate the optional field `attributes` (array)
        if (jsonObj.get("attributes") != null && !jsonObj.get("attributes").isJsonNull()) {
            JsonArray jsonArrayattributes = jsonObj.getAsJsonArray("attributes");
            if (jsonArrayattributes != null) {
                if (!jsonObj.get("attributes").isJsonArray()) {
                    throw new IllegalArgumentException(String.format("Expected the field `attributes` to be an array in the JSON string but got `%s`", jsonObj.get("attributes").toString()));
                }

                // validate each item of the `attributes` array
                for (int i = 0; i < jsonArrayattributes.size(); i++) {
                    // Items are validated in index order, and the first item that fails stops
                    // validation with the exception thrown by
                    // EntryAttributeSchema.validateJsonElement.
                    EntryAttributeSchema.validateJsonElement(jsonArrayattributes.get(i));
                };
            }
        }
        // Only the container type is checked: ["a"] passes here, and converting each element to
        // Long is left to Gson's binding.
        if ((jsonObj.get("present_segment_ids") != null && !jsonObj.get("present_segment_ids").isJsonNull()) && !jsonObj.get("present_segment_ids").isJsonArray()) {
            throw new IllegalArgumentException(String.format("Expected the field `present_segment_ids` to be an array in the JSON string but got `%s`", jsonObj.get("present_segment_ids").toString()));
        }
        // Same container-only check as for present_segment_ids; an empty array passes and binds to
        // an empty list.
        if ((jsonObj.get("payment_option_ids") != null && !jsonObj.get("payment_option_ids").isJsonNull()) && !jsonObj.get("payment_option_ids").isJsonArray()) {
            throw new IllegalArgumentException(String.format("Expected the field `payment_option_ids` to be an array in the JSON string but got `%s`", jsonObj.get("payment_option_ids").toString()));
        }
    }

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
           // Returning null tells Gson this factory does not handle the requested type, so Gson
           // moves on to its other factories; subclasses of this class are handled too.
           if (!UpdateEventEntrySchema.class.isAssignableFrom(type.getRawType())) {
               return null; // this class only serializes 'UpdateEventEntrySchema' and its subtypes
           }
           // elementAdapter moves whole JSON trees to and from the stream, so read and write can
           // work on a tree rather than on tokens.
           final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
           // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise
           // choose, so binding reuses the normal field mapping without calling back into this
           // adapter and recursing.
           final TypeAdapter<UpdateEventEntrySchema> thisAdapter
                            = gson.getDelegateAdapter(this, TypeToken.get(UpdateEventEntrySchema.class));

           // nullSafe wraps the adapter so that a JSON null reads as a null object and a null
           // value writes JSON null, neither reaching read or write below; validateJsonElement
           // therefore never sees a JSON null through this path.
           return (TypeAdapter<T>) new TypeAdapter<UpdateEventEntrySchema>() {
               @Override
               public void write(JsonWriter out, UpdateEventEntrySchema value) throws IOException {
                   // The object is turned into a tree through the delegate and then streamed; no
                   // validation runs on output, so an object whose eventId is null is still
                   // written.
                   JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
                   elementAdapter.write(out, obj);
               }

               @Override
               public UpdateEventEntrySchema read(JsonReader in) throws IOException {
                   // The whole value is parsed into memory as a tree before any check, so the
                   // input is consumed even when validation then throws.
                   JsonElement jsonElement = elementAdapter.read(in);
                   // Validation runs before binding, so an IllegalArgumentException leaves no
                   // partly filled object behind; the exception propagates out of the Gson call.
                   validateJsonElement(jsonElement);
                   // Binds the already-checked tree through the delegate adapter, using the
                   // @SerializedName keys on the fields.
                   return thisAdapter.fromJsonTree(jsonElement);
               }

           }.nullSafe();
        }
    }

    /**
     * Create an instance of UpdateEventEntrySchema given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of UpdateEventEntrySchema
     */
    public static UpdateEventEntrySchema fromJson(String jsonString) throws IOException {
        // Parses through the Gson instance from JSON.getGson(); the checks in validateJsonElement
        // apply only if that instance has CustomTypeAdapterFactory registered, and a null
        // jsonString makes Gson return null.
        return JSON.getGson().fromJson(jsonString, UpdateEventEntrySchema.class);
    }

    /**
     * Convert an instance of UpdateEventEntrySchema to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        // Serializes this object through the same shared Gson instance, with output keys taken
        // from the SERIALIZED_NAME constants.
        return JSON.getGson().toJson(this);
    }
}
