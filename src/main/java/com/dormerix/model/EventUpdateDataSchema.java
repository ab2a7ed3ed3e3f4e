/*
 * Holds the body of an event update as up to 33 optional parts, each an independently nullable
 * nested object, id list, number or raw value, and each mapped to a snake_case JSON key. Callers
 * fill an instance with chained builder-style methods or plain setters, then turn it into JSON
 * through toJson, or build one from JSON through fromJson. When the Gson instance in use has
 * CustomTypeAdapterFactory registered, reading first parses the input into a tree and runs
 * validateJsonElement on it. That check rejects unknown keys and hands each present nested part to
 * that part's own validator, and only then are the fields bound by reflection. equals, hashCode
 * and toString each cover all 33 fields, and the two static key sets drive the unknown-key and
 * required-key checks.
 */
package com.dormerix.model;

import com.google.gson.Gson;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Nothing here limits how many parts are set at once: any combination, including none at all,
 * passes validateJsonElement, because openapiRequiredFields is left empty.
 */
public class EventUpdateDataSchema {
  public static final String SERIALIZED_NAME_ENTRY_CREATE = "entry_create";
  @SerializedName(SERIALIZED_NAME_ENTRY_CREATE)
  private CreateEventEntrySchema entryCreate;

  public static final String SERIALIZED_NAME_ENTRY_UPDATE = "entry_update";
  @SerializedName(SERIALIZED_NAME_ENTRY_UPDATE)
  private UpdateEventEntrySchema entryUpdate;

  public static final String SERIALIZED_NAME_PENALTY_CREATE = "penalty_create";
  @SerializedName(SERIALIZED_NAME_PENALTY_CREATE)
  private CreatePenaltySchema penaltyCreate;

  public static final String SERIALIZED_NAME_PENALTY_UPDATE = "penalty_update";
  @SerializedName(SERIALIZED_NAME_PENALTY_UPDATE)
  private UpdatePenaltySchema penaltyUpdate;

  public static final String SERIALIZED_NAME_RUN_RESULT_CREATE = "run_result_create";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_CREATE)
  private CreateRunResultSchema runResultCreate;

  public static final String SERIALIZED_NAME_RUN_RESULT_UPDATE = "run_result_update";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_UPDATE)
  private UpdateRunResultSchema runResultUpdate;

  public static final String SERIALIZED_NAME_VEHICLE_CREATE = "vehicle_create";
  @SerializedName(SERIALIZED_NAME_VEHICLE_CREATE)
  private CreateVehicleSchema vehicleCreate;

  public static final String SERIALIZED_NAME_VEHICLE_UPDATE = "vehicle_update";
  @SerializedName(SERIALIZED_NAME_VEHICLE_UPDATE)
  private UpdateVehicleSchema vehicleUpdate;

  public static final String SERIALIZED_NAME_TIMING_EVENT_CREATE = "timing_event_create";
  @SerializedName(SERIALIZED_NAME_TIMING_EVENT_CREATE)
  private CreateTimingEventSchema timingEventCreate;

  public static final String SERIALIZED_NAME_TIMING_EVENT_UPDATE = "timing_event_update";
  @SerializedName(SERIALIZED_NAME_TIMING_EVENT_UPDATE)
  private UpdateTimingEventSchema timingEventUpdate;

  public static final String SERIALIZED_NAME_SEGMENT_CREATE = "segment_create";
  @SerializedName(SERIALIZED_NAME_SEGMENT_CREATE)
  private CreateEventSegmentSchema segmentCreate;

  public static final String SERIALIZED_NAME_SEGMENT_UPDATE = "segment_update";
  @SerializedName(SERIALIZED_NAME_SEGMENT_UPDATE)
  private UpdateEventSegmentSchema segmentUpdate;

  public static final String SERIALIZED_NAME_COMP_CLASS_CREATE = "comp_class_create";
  @SerializedName(SERIALIZED_NAME_COMP_CLASS_CREATE)
  private CreateCompClassSchema compClassCreate;

  public static final String SERIALIZED_NAME_COMP_CLASS_UPDATE = "comp_class_update";
  @SerializedName(SERIALIZED_NAME_COMP_CLASS_UPDATE)
  private UpdateCompClassSchema compClassUpdate;

  public static final String SERIALIZED_NAME_QRCODE_CREATE = "qrcode_create";
  @SerializedName(SERIALIZED_NAME_QRCODE_CREATE)
  private CreateQRCodeSchema qrcodeCreate;

  public static final String SERIALIZED_NAME_QRCODE_UPDATE = "qrcode_update";
  @SerializedName(SERIALIZED_NAME_QRCODE_UPDATE)
  private UpdateQRCodeSchema qrcodeUpdate;

  /**
   * addonCreate and addonUpdate share the RegistrationAddOnSchema type, so both go through the
   * same nested validator and only the JSON key tells them apart.
   */
  public static final String SERIALIZED_NAME_ADDON_CREATE = "addon_create";
  @SerializedName(SERIALIZED_NAME_ADDON_CREATE)
  private RegistrationAddOnSchema addonCreate;

  public static final String SERIALIZED_NAME_ADDON_UPDATE = "addon_update";
  @SerializedName(SERIALIZED_NAME_ADDON_UPDATE)
  private RegistrationAddOnSchema addonUpdate;

  /**
   * A bare Long rather than a nested object, and validateJsonElement gives it no check of its own,
   * so a value Gson cannot turn into a Long fails only at the binding step.
   */
  public static final String SERIALIZED_NAME_ADDON_DELETE_REGISTRATION_ID = "addon_delete_registration_id";
  @SerializedName(SERIALIZED_NAME_ADDON_DELETE_REGISTRATION_ID)
  private Long addonDeleteRegistrationId;

  public static final String SERIALIZED_NAME_REGISTRATION_CREATE = "registration_create";
  @SerializedName(SERIALIZED_NAME_REGISTRATION_CREATE)
  private CreateRegistrationSchema registrationCreate;

  public static final String SERIALIZED_NAME_REGISTRATION_UPDATE = "registration_update";
  @SerializedName(SERIALIZED_NAME_REGISTRATION_UPDATE)
  private UpdateRegistrationSchema registrationUpdate;

  /**
   * Ids are held as Integer, while the add-on registration id above is a Long. validateJsonElement
   * checks only that the value is a JSON array, so converting each element to Integer is left to
   * Gson when the tree is bound.
   */
  public static final String SERIALIZED_NAME_REGISTRATION_DELETE_ENTRY_IDS = "registration_delete_entry_ids";
  @SerializedName(SERIALIZED_NAME_REGISTRATION_DELETE_ENTRY_IDS)
  private List<Integer> registrationDeleteEntryIds;

  /**
   * deferredPaymentCreate and deferredPaymentUpdate share one type and one nested validator, like
   * the add-on pair above.
   */
  public static final String SERIALIZED_NAME_DEFERRED_PAYMENT_CREATE = "deferred_payment_create";
  @SerializedName(SERIALIZED_NAME_DEFERRED_PAYMENT_CREATE)
  private GetDeferredPaymentSchema deferredPaymentCreate;

  public static final String SERIALIZED_NAME_DEFERRED_PAYMENT_UPDATE = "deferred_payment_update";
  @SerializedName(SERIALIZED_NAME_DEFERRED_PAYMENT_UPDATE)
  private GetDeferredPaymentSchema deferredPaymentUpdate;

  public static final String SERIALIZED_NAME_PAYMENT_CREATE = "payment_create";
  @SerializedName(SERIALIZED_NAME_PAYMENT_CREATE)
  private GetPaymentSchema paymentCreate;

  /**
   * Typed as Object, so on read Gson binds whatever JSON value arrives into its generic Java form
   * (maps, lists, numbers, strings, booleans), and validateJsonElement performs no check on it.
   */
  public static final String SERIALIZED_NAME_REFUND_CREATE = "refund_create";
  @SerializedName(SERIALIZED_NAME_REFUND_CREATE)
  private Object refundCreate;

  /**
   * The seven *_params fields close the key list; like the parts above, each is optional and is
   * checked by its own type's validator when present and not JSON null.
   */
  public static final String SERIALIZED_NAME_ENTRY_PARAMS = "entry_params";
  @SerializedName(SERIALIZED_NAME_ENTRY_PARAMS)
  private UpdateEventEntryParams entryParams;

  public static final String SERIALIZED_NAME_PENALTY_PARAMS = "penalty_params";
  @SerializedName(SERIALIZED_NAME_PENALTY_PARAMS)
  private UpdatePenaltyParams penaltyParams;

  public static final String SERIALIZED_NAME_RUN_RESULT_PARAMS = "run_result_params";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_PARAMS)
  private UpdateRunResultParams runResultParams;

  public static final String SERIALIZED_NAME_TIMING_EVENT_PARAMS = "timing_event_params";
  @SerializedName(SERIALIZED_NAME_TIMING_EVENT_PARAMS)
  private UpdateTimingEventParams timingEventParams;

  public static final String SERIALIZED_NAME_SEGMENT_PARAMS = "segment_params";
  @SerializedName(SERIALIZED_NAME_SEGMENT_PARAMS)
  private UpdateEventSegmentParams segmentParams;

  public static final String SERIALIZED_NAME_COMP_CLASS_PARAMS = "comp_class_params";
  @SerializedName(SERIALIZED_NAME_COMP_CLASS_PARAMS)
  private CompClassParams compClassParams;

  public static final String SERIALIZED_NAME_QRCODE_PARAMS = "qrcode_params";
  @SerializedName(SERIALIZED_NAME_QRCODE_PARAMS)
  private UpdateQRCodeParams qrcodeParams;

  /**
   * Fluent form of the setter: it assigns the value and returns this, so several parts can be set
   * in one chained expression, e.g. new EventUpdateDataSchema().entryCreate(a).penaltyCreate(b).
   * The passed object is stored by reference, so later changes to it show through this instance.
   */
  public EventUpdateDataSchema entryCreate(CreateEventEntrySchema entryCreate) {
    this.entryCreate = entryCreate;
    return this;
  }

  /**
   * Get entryCreate
   * @return entryCreate
   */
  @javax.annotation.Nullable
  public CreateEventEntrySchema getEntryCreate() {
    // Returns the stored reference as is; null both when the part was never set and when the JSON
    // carried "entry_create": null, because the validator skips JSON null and binding leaves the
    // field null.
    return entryCreate;
  }

  /**
   * Same effect as the fluent method above without the return value; passing null clears the part.
   * Each remaining field repeats this trio of fluent method, getter and setter, with one extra add
   * method for the entry-id list.
   */
  public void setEntryCreate(CreateEventEntrySchema entryCreate) {
    this.entryCreate = entryCreate;
  }


  public EventUpdateDataSchema entryUpdate(UpdateEventEntrySchema entryUpdate) {
    this.entryUpdate = entryUpdate;
    return this;
  }

  /**
   * Get entryUpdate
   * @return entryUpdate
   */
  @javax.annotation.Nullable
  public UpdateEventEntrySchema getEntryUpdate() {
    return entryUpdate;
  }

  public void setEntryUpdate(UpdateEventEntrySchema entryUpdate) {
    this.entryUpdate = entryUpdate;
  }


  public EventUpdateDataSchema penaltyCreate(CreatePenaltySchema penaltyCreate) {
    this.penaltyCreate = penaltyCreate;
    return this;
  }

  /**
   * Get penaltyCreate
   * @return penaltyCreate
   */
  @javax.annotation.Nullable
  public CreatePenaltySchema getPenaltyCreate() {
    return penaltyCreate;
  }

  public void setPenaltyCreate(CreatePenaltySchema penaltyCreate) {
    this.penaltyCreate = penaltyCreate;
  }


  public EventUpdateDataSchema penaltyUpdate(UpdatePenaltySchema penaltyUpdate) {
    this.penaltyUpdate = penaltyUpdate;
    return this;
  }

  /**
   * Get penaltyUpdate
   * @return penaltyUpdate
   */
  @javax.annotation.Nullable
  public UpdatePenaltySchema getPenaltyUpdate() {
    return penaltyUpdate;
  }

  public void setPenaltyUpdate(UpdatePenaltySchema penaltyUpdate) {
    this.penaltyUpdate = penaltyUpdate;
  }


  public EventUpdateDataSchema runResultCreate(CreateRunResultSchema runResultCreate) {
    this.runResultCreate = runResultCreate;
    return this;
  }

  /**
   * Get runResultCreate
   * @return runResultCreate
   */
  @javax.annotation.Nullable
  public CreateRunResultSchema getRunResultCreate() {
    return runResultCreate;
  }

  public void setRunResultCreate(CreateRunResultSchema runResultCreate) {
    this.runResultCreate = runResultCreate;
  }


  public EventUpdateDataSchema runResultUpdate(UpdateRunResultSchema runResultUpdate) {
    this.runResultUpdate = runResultUpdate;
    return this;
  }

  /**
   * Get runResultUpdate
   * @return runResultUpdate
   */
  @javax.annotation.Nullable
  public UpdateRunResultSchema getRunResultUpdate() {
    return runResultUpdate;
  }

  public void setRunResultUpdate(UpdateRunResultSchema runResultUpdate) {
    this.runResultUpdate = runResultUpdate;
  }


  public EventUpdateDataSchema vehicleCreate(CreateVehicleSchema vehicleCreate) {
    this.vehicleCreate = vehicleCreate;
    return this;
  }

  /**
   * Get vehicleCreate
   * @return vehicleCreate
   */
  @javax.annotation.Nullable
  public CreateVehicleSchema getVehicleCreate() {
    return vehicleCreate;
  }

  public void setVehicleCreate(CreateVehicleSchema vehicleCreate) {
    this.vehicleCreate = vehicleCreate;
  }


  public EventUpdateDataSchema vehicleUpdate(UpdateVehicleSchema vehicleUpdate) {
    this.vehicleUpdate = vehicleUpdate;
    return this;
  }

  /**
   * Get vehicleUpdate
   * @return vehicleUpdate
   */
  @javax.annotation.Nullable
  public UpdateVehicleSchema getVehicleUpdate() {
    return vehicleUpdate;
  }

  public void setVehicleUpdate(UpdateVehicleSchema vehicleUpdate) {
    this.vehicleUpdate = vehicleUpdate;
  }


  public EventUpdateDataSchema timingEventCreate(CreateTimingEventSchema timingEventCreate) {
    this.timingEventCreate = timingEventCreate;
    return this;
  }

  /**
   * Get timingEventCreate
   * @return timingEventCreate
   */
  @javax.annotation.Nullable
  public CreateTimingEventSchema getTimingEventCreate() {
    return timingEventCreate;
  }

  public void setTimingEventCreate(CreateTimingEventSchema timingEventCreate) {
    this.timingEventCreate = timingEventCreate;
  }


  public EventUpdateDataSchema timingEventUpdate(UpdateTimingEventSchema timingEventUpdate) {
    this.timingEventUpdate = timingEventUpdate;
    return this;
  }

  /**
   * Get timingEventUpdate
   * @return timingEventUpdate
   */
  @javax.annotation.Nullable
  public UpdateTimingEventSchema getTimingEventUpdate() {
    return timingEventUpdate;
  }

  public void setTimingEventUpdate(UpdateTimingEventSchema timingEventUpdate) {
    this.timingEventUpdate = timingEventUpdate;
  }


  public EventUpdateDataSchema segmentCreate(CreateEventSegmentSchema segmentCreate) {
    this.segmentCreate = segmentCreate;
    return this;
  }

  /**
   * Get segmentCreate
   * @return segmentCreate
   */
  @javax.annotation.Nullable
  public CreateEventSegmentSchema getSegmentCreate() {
    return segmentCreate;
  }

  public void setSegmentCreate(CreateEventSegmentSchema segmentCreate) {
    this.segmentCreate = segmentCreate;
  }


  public EventUpdateDataSchema segmentUpdate(UpdateEventSegmentSchema segmentUpdate) {
    this.segmentUpdate = segmentUpdate;
    return this;
  }

  /**
   * Get segmentUpdate
   * @return segmentUpdate
   */
  @javax.annotation.Nullable
  public UpdateEventSegmentSchema getSegmentUpdate() {
    return segmentUpdate;
  }

  public void setSegmentUpdate(UpdateEventSegmentSchema segmentUpdate) {
    this.segmentUpdate = segmentUpdate;
  }


  public EventUpdateDataSchema compClassCreate(CreateCompClassSchema compClassCreate) {
    this.compClassCreate = compClassCreate;
    return this;
  }

  /**
   * Get compClassCreate
   * @return compClassCreate
   */
  @javax.annotation.Nullable
  public CreateCompClassSchema getCompClassCreate() {
    return compClassCreate;
  }

  public void setCompClassCreate(CreateCompClassSchema compClassCreate) {
    this.compClassCreate = compClassCreate;
  }


  public EventUpdateDataSchema compClassUpdate(UpdateCompClassSchema compClassUpdate) {
    this.compClassUpdate = compClassUpdate;
    return this;
  }

  /**
   * Get compClassUpdate
   * @return compClassUpdate
   */
  @javax.annotation.Nullable
  public UpdateCompClassSchema getCompClassUpdate() {
    return compClassUpdate;
  }

  public void setCompClassUpdate(UpdateCompClassSchema compClassUpdate) {
    this.compClassUpdate = compClassUpdate;
  }


  public EventUpdateDataSchema qrcodeCreate(CreateQRCodeSchema qrcodeCreate) {
    this.qrcodeCreate = qrcodeCreate;
    return this;
  }

  /**
   * Get qrcodeCreate
   * @return qrcodeCreate
   */
  @javax.annotation.Nullable
  public CreateQRCodeSchema getQrcodeCreate() {
    return qrcodeCreate;
  }

  public void setQrcodeCreate(CreateQRCodeSchema qrcodeCreate) {
    this.qrcodeCreate = qrcodeCreate;
  }


  public EventUpdateDataSchema qrcodeUpdate(UpdateQRCodeSchema qrcodeUpdate) {
    this.qrcodeUpdate = qrcodeUpdate;
    return this;
  }

  /**
   * Get qrcodeUpdate
   * @return qrcodeUpdate
   */
  @javax.annotation.Nullable
  public UpdateQRCodeSchema getQrcodeUpdate() {
    return qrcodeUpdate;
  }

  public void setQrcodeUpdate(UpdateQRCodeSchema qrcodeUpdate) {
    this.qrcodeUpdate = qrcodeUpdate;
  }


  public EventUpdateDataSchema addonCreate(RegistrationAddOnSchema addonCreate) {
    this.addonCreate = addonCreate;
    return this;
  }

  /**
   * Get addonCreate
   * @return addonCreate
   */
  @javax.annotation.Nullable
  public RegistrationAddOnSchema getAddonCreate() {
    return addonCreate;
  }

  public void setAddonCreate(RegistrationAddOnSchema addonCreate) {
    this.addonCreate = addonCreate;
  }


  public EventUpdateDataSchema addonUpdate(RegistrationAddOnSchema addonUpdate) {
    this.addonUpdate = addonUpdate;
    return this;
  }

  /**
   * Get addonUpdate
   * @return addonUpdate
   */
  @javax.annotation.Nullable
  public RegistrationAddOnSchema getAddonUpdate() {
    return addonUpdate;
  }

  public void setAddonUpdate(RegistrationAddOnSchema addonUpdate) {
    this.addonUpdate = addonUpdate;
  }


  /**
   * Takes a boxed Long, so null is accepted and leaves the key unset; no range check is made on
   * the id.
   */
  public EventUpdateDataSchema addonDeleteRegistrationId(Long addonDeleteRegistrationId) {
    this.addonDeleteRegistrationId = addonDeleteRegistrationId;
    return this;
  }

  /**
   * Get addonDeleteRegistrationId
   * @return addonDeleteRegistrationId
   */
  @javax.annotation.Nullable
  public Long getAddonDeleteRegistrationId() {
    return addonDeleteRegistrationId;
  }

  public void setAddonDeleteRegistrationId(Long addonDeleteRegistrationId) {
    this.addonDeleteRegistrationId = addonDeleteRegistrationId;
  }


  public EventUpdateDataSchema registrationCreate(CreateRegistrationSchema registrationCreate) {
    this.registrationCreate = registrationCreate;
    return this;
  }

  /**
   * Get registrationCreate
   * @return registrationCreate
   */
  @javax.annotation.Nullable
  public CreateRegistrationSchema getRegistrationCreate() {
    return registrationCreate;
  }

  public void setRegistrationCreate(CreateRegistrationSchema registrationCreate) {
    this.registrationCreate = registrationCreate;
  }


  public EventUpdateDataSchema registrationUpdate(UpdateRegistrationSchema registrationUpdate) {
    this.registrationUpdate = registrationUpdate;
    return this;
  }

  /**
   * Get registrationUpdate
   * @return registrationUpdate
   */
  @javax.annotation.Nullable
  public UpdateRegistrationSchema getRegistrationUpdate() {
    return registrationUpdate;
  }

  public void setRegistrationUpdate(UpdateRegistrationSchema registrationUpdate) {
    this.registrationUpdate = registrationUpdate;
  }


  /**
   * Stores the caller's list itself, not a copy, so adding to that list afterwards, or to the list
   * the getter returns, changes what this instance compares as and serializes.
   */
  public EventUpdateDataSchema registrationDeleteEntryIds(List<Integer> registrationDeleteEntryIds) {
    this.registrationDeleteEntryIds = registrationDeleteEntryIds;
    return this;
  }

  /**
   * Appends one id, so callers need not create the list first; e.g. on a fresh instance,
   * addRegistrationDeleteEntryIdsItem(4).addRegistrationDeleteEntryIdsItem(9) leaves [4, 9]. A
   * list handed in through the setter is appended to directly, so if that list is unmodifiable
   * this call throws UnsupportedOperationException.
   */
  public EventUpdateDataSchema addRegistrationDeleteEntryIdsItem(Integer registrationDeleteEntryIdsItem) {
    // A null list means the key was never set; the field is given an empty ArrayList only here, at
    // the first add.
    if (this.registrationDeleteEntryIds == null) {
      this.registrationDeleteEntryIds = new ArrayList<>();
    }
    this.registrationDeleteEntryIds.add(registrationDeleteEntryIdsItem);
    return this;
  }

  /**
   * Get registrationDeleteEntryIds
   * @return registrationDeleteEntryIds
   */
  @javax.annotation.Nullable
  public List<Integer> getRegistrationDeleteEntryIds() {
    // Returns the live list, or null if nothing was set or added, so callers must check for null
    // before iterating.
    return registrationDeleteEntryIds;
  }

  public void setRegistrationDeleteEntryIds(List<Integer> registrationDeleteEntryIds) {
    this.registrationDeleteEntryIds = registrationDeleteEntryIds;
  }


  public EventUpdateDataSchema deferredPaymentCreate(GetDeferredPaymentSchema deferredPaymentCreate) {
    this.deferredPaymentCreate = deferredPaymentCreate;
    return this;
  }

  /**
   * Get deferredPaymentCreate
   * @return deferredPaymentCreate
   */
  @javax.annotation.Nullable
  public GetDeferredPaymentSchema getDeferredPaymentCreate() {
    return deferredPaymentCreate;
  }

  public void setDeferredPaymentCreate(GetDeferredPaymentSchema deferredPaymentCreate) {
    this.deferredPaymentCreate = deferredPaymentCreate;
  }


  public EventUpdateDataSchema deferredPaymentUpdate(GetDeferredPaymentSchema deferredPaymentUpdate) {
    this.deferredPaymentUpdate = deferredPaymentUpdate;
    return this;
  }

  /**
   * Get deferredPaymentUpdate
   * @return deferredPaymentUpdate
   */
  @javax.annotation.Nullable
  public GetDeferredPaymentSchema getDeferredPaymentUpdate() {
    return deferredPaymentUpdate;
  }

  public void setDeferredPaymentUpdate(GetDeferredPaymentSchema deferredPaymentUpdate) {
    this.deferredPaymentUpdate = deferredPaymentUpdate;
  }


  public EventUpdateDataSchema paymentCreate(GetPaymentSchema paymentCreate) {
    this.paymentCreate = paymentCreate;
    return this;
  }

  /**
   * Get paymentCreate
   * @return paymentCreate
   */
  @javax.annotation.Nullable
  public GetPaymentSchema getPaymentCreate() {
    return paymentCreate;
  }

  public void setPaymentCreate(GetPaymentSchema paymentCreate) {
    this.paymentCreate = paymentCreate;
  }


  /**
   * Accepts any value; when writing, Gson picks the adapter for the value's actual class, so a Map
   * goes out as a JSON object and a String as a JSON string.
   */
  public EventUpdateDataSchema refundCreate(Object refundCreate) {
    this.refundCreate = refundCreate;
    return this;
  }

  /**
   * Get refundCreate
   * @return refundCreate
   */
  @javax.annotation.Nullable
  public Object getRefundCreate() {
    return refundCreate;
  }

  public void setRefundCreate(Object refundCreate) {
    this.refundCreate = refundCreate;
  }


  public EventUpdateDataSchema entryParams(UpdateEventEntryParams entryParams) {
    this.entryParams = entryParams;
    return this;
  }

  /**
   * Get entryParams
   * @return entryParams
   */
  @javax.annotation.Nullable
  public UpdateEventEntryParams getEntryParams() {
    return entryParams;
  }

  public void setEntryParams(UpdateEventEntryParams entryParams) {
    this.entryParams = entryParams;
  }


  public EventUpdateDataSchema penaltyParams(UpdatePenaltyParams penaltyParams) {
    this.penaltyParams = penaltyParams;
    return this;
  }

  /**
   * Get penaltyParams
   * @return penaltyParams
   */
  @javax.annotation.Nullable
  public UpdatePenaltyParams getPenaltyParams() {
    return penaltyParams;
  }

  public void setPenaltyParams(UpdatePenaltyParams penaltyParams) {
    this.penaltyParams = penaltyParams;
  }


  public EventUpdateDataSchema runResultParams(UpdateRunResultParams runResultParams) {
    this.runResultParams = runResultParams;
    return this;
  }

  /**
   * Get runResultParams
   * @return runResultParams
   */
  @javax.annotation.Nullable
  public UpdateRunResultParams getRunResultParams() {
    return runResultParams;
  }

  public void setRunResultParams(UpdateRunResultParams runResultParams) {
    this.runResultParams = runResultParams;
  }


  public EventUpdateDataSchema timingEventParams(UpdateTimingEventParams timingEventParams) {
    this.timingEventParams = timingEventParams;
    return this;
  }

  /**
   * Get timingEventParams
   * @return timingEventParams
   */
  @javax.annotation.Nullable
  public UpdateTimingEventParams getTimingEventParams() {
    return timingEventParams;
  }

  public void setTimingEventParams(UpdateTimingEventParams timingEventParams) {
    this.timingEventParams = timingEventParams;
  }


  public EventUpdateDataSchema segmentParams(UpdateEventSegmentParams segmentParams) {
    this.segmentParams = segmentParams;
    return this;
  }

  /**
   * Get segmentParams
   * @return segmentParams
   */
  @javax.annotation.Nullable
  public UpdateEventSegmentParams getSegmentParams() {
    return segmentParams;
  }

  public void setSegmentParams(UpdateEventSegmentParams segmentParams) {
    this.segmentParams = segmentParams;
  }


  public EventUpdateDataSchema compClassParams(CompClassParams compClassParams) {
    this.compClassParams = compClassParams;
    return this;
  }

  /**
   * Get compClassParams
   * @return compClassParams
   */
  @javax.annotation.Nullable
  public CompClassParams getCompClassParams() {
    return compClassParams;
  }

  public void setCompClassParams(CompClassParams compClassParams) {
    this.compClassParams = compClassParams;
  }


  public EventUpdateDataSchema qrcodeParams(UpdateQRCodeParams qrcodeParams) {
    this.qrcodeParams = qrcodeParams;
    return this;
  }

  /**
   * Get qrcodeParams
   * @return qrcodeParams
   */
  @javax.annotation.Nullable
  public UpdateQRCodeParams getQrcodeParams() {
    return qrcodeParams;
  }

  public void setQrcodeParams(UpdateQRCodeParams qrcodeParams) {
    this.qrcodeParams = qrcodeParams;
  }


  @Override
  public boolean equals(Object o) {
    // Identity shortcut: an instance always equals itself, without walking the 33 fields.
    if (this == o) {
      return true;
    }
    // A getClass comparison rather than instanceof means a subclass instance never equals a plain
    // EventUpdateDataSchema, even with the same field values, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EventUpdateDataSchema eventUpdateDataSchema = (EventUpdateDataSchema) o;
    // Compares every field with Objects.equals, so two nulls match and nested parts are compared
    // by their own equals. The id list compares element by element in order, so [4, 9] differs
    // from [9, 4]. A new field has to be added here and in hashCode together, or equal objects
    // could hash differently.
    return Objects.equals(this.entryCreate, eventUpdateDataSchema.entryCreate) &&
        Objects.equals(this.entryUpdate, eventUpdateDataSchema.entryUpdate) &&
        Objects.equals(this.penaltyCreate, eventUpdateDataSchema.penaltyCreate) &&
        Objects.equals(this.penaltyUpdate, eventUpdateDataSchema.penaltyUpdate) &&
        Objects.equals(this.runResultCreate, eventUpdateDataSchema.runResultCreate) &&
        Objects.equals(this.runResultUpdate, eventUpdateDataSchema.runResultUpdate) &&
        Objects.equals(this.vehicleCreate, eventUpdateDataSchema.vehicleCreate) &&
        Objects.equals(this.vehicleUpdate, eventUpdateDataSchema.vehicleUpdate) &&
        Objects.equals(this.timingEventCreate, eventUpdateDataSchema.timingEventCreate) &&
        Objects.equals(this.timingEventUpdate, eventUpdateDataSchema.timingEventUpdate) &&
        Objects.equals(this.segmentCreate, eventUpdateDataSchema.segmentCreate) &&
        Objects.equals(this.segmentUpdate, eventUpdateDataSchema.segmentUpdate) &&
        Objects.equals(this.compClassCreate, eventUpdateDataSchema.compClassCreate) &&
        Objects.equals(this.compClassUpdate, eventUpdateDataSchema.compClassUpdate) &&
        Objects.equals(this.qrcodeCreate, eventUpdateDataSchema.qrcodeCreate) &&
        Objects.equals(this.qrcodeUpdate, eventUpdateDataSchema.qrcodeUpdate) &&
        Objects.equals(this.addonCreate, eventUpdateDataSchema.addonCreate) &&
        Objects.equals(this.addonUpdate, eventUpdateDataSchema.addonUpdate) &&
        Objects.equals(this.addonDeleteRegistrationId, eventUpdateDataSchema.addonDeleteRegistrationId) &&
        Objects.equals(this.registrationCreate, eventUpdateDataSchema.registrationCreate) &&
        Objects.equals(this.registrationUpdate, eventUpdateDataSchema.registrationUpdate) &&
        Objects.equals(this.registrationDeleteEntryIds, eventUpdateDataSchema.registrationDeleteEntryIds) &&
        Objects.equals(this.deferredPaymentCreate, eventUpdateDataSchema.deferredPaymentCreate) &&
        Objects.equals(this.deferredPaymentUpdate, eventUpdateDataSchema.deferredPaymentUpdate) &&
        Objects.equals(this.paymentCreate, eventUpdateDataSchema.paymentCreate) &&
        Objects.equals(this.refundCreate, eventUpdateDataSchema.refundCreate) &&
        Objects.equals(this.entryParams, eventUpdateDataSchema.entryParams) &&
        Objects.equals(this.penaltyParams, eventUpdateDataSchema.penaltyParams) &&
        Objects.equals(this.runResultParams, eventUpdateDataSchema.runResultParams) &&
        Objects.equals(this.timingEventParams, eventUpdateDataSchema.timingEventParams) &&
        Objects.equals(this.segmentParams, eventUpdateDataSchema.segmentParams) &&
        Objects.equals(this.compClassParams, eventUpdateDataSchema.compClassParams) &&
        Objects.equals(this.qrcodeParams, eventUpdateDataSchema.qrcodeParams);
  }

  @Override
  public int hashCode() {
    // Hashes the same 33 fields that equals compares, so equal instances get equal hashes. It is
    // recomputed on every call, so changing a part after the instance is put in a HashSet, or used
    // as a HashMap key, makes it unfindable there.
    return Objects.hash(entryCreate, entryUpdate, penaltyCreate, penaltyUpdate, runResultCreate, runResultUpdate, vehicleCreate, vehicleUpdate, timingEventCreate, timingEventUpdate, segmentCreate, segmentUpdate, compClassCreate, compClassUpdate, qrcodeCreate, qrcodeUpdate, addonCreate, addonUpdate, addonDeleteRegistrationId, registrationCreate, registrationUpdate, registrationDeleteEntryIds, deferredPaymentCreate, deferredPaymentUpdate, paymentCreate, refundCreate, entryParams, penaltyParams, runResultParams, timingEventParams, segmentParams, compClassParams, qrcodeParams);
  }

  @Override
  public String toString() {
    // Builds a multi-line dump with one "    name: value" line per field, in declaration order;
    // unset parts print as null.
    StringBuilder sb = new StringBuilder();
    sb.append("class EventUpdateDataSchema {\n");
    // Goes through toIndentedString so that a nested part's own multi-line output lines up under
    // its key instead of starting at the left margin.
    sb.append("    entryCreate: ").append(toIndentedString(entryCreate)).append("\n");
    sb.append("    entryUpdate: ").append(toIndentedString(entryUpdate)).append("\n");
    sb.append("    penaltyCreate: ").append(toIndentedString(penaltyCreate)).append("\n");
    sb.append("    penaltyUpdate: ").append(toIndentedString(penaltyUpdate)).append("\n");
    sb.append("    runResultCreate: ").append(toIndentedString(runResultCreate)).append("\n");
    sb.append("    runResultUpdate: ").append(toIndentedString(runResultUpdate)).append("\n");
    sb.append("    vehicleCreate: ").append(toIndentedString(vehicleCreate)).append("\n");
    sb.append("    vehicleUpdate: ").append(toIndentedString(vehicleUpdate)).append("\n");
    sb.append("    timingEventCreate: ").append(toIndentedString(timingEventCreate)).append("\n");
    sb.append("    timingEventUpdate: ").append(toIndentedString(timingEventUpdate)).append("\n");
    sb.append("    segmentCreate: ").append(toIndentedString(segmentCreate)).append("\n");
    sb.append("    segmentUpdate: ").append(toIndentedString(segmentUpdate)).append("\n");
    sb.append("    compClassCreate: ").append(toIndentedString(compClassCreate)).append("\n");
    sb.append("    compClassUpdate: ").append(toIndentedString(compClassUpdate)).append("\n");
    sb.append("    qrcodeCreate: ").append(toIndentedString(qrcodeCreate)).append("\n");
    sb.append("    qrcodeUpdate: ").append(toIndentedString(qrcodeUpdate)).append("\n");
    sb.append("    addonCreate: ").append(toIndentedString(addonCreate)).append("\n");
    sb.append("    addonUpdate: ").append(toIndentedString(addonUpdate)).append("\n");
    sb.append("    addonDeleteRegistrationId: ").append(toIndentedString(addonDeleteRegistrationId)).append("\n");
    sb.append("    registrationCreate: ").append(toIndentedString(registrationCreate)).append("\n");
    sb.append("    registrationUpdate: ").append(toIndentedString(registrationUpdate)).append("\n");
    sb.append("    registrationDeleteEntryIds: ").append(toIndentedString(registrationDeleteEntryIds)).append("\n");
    sb.append("    deferredPaymentCreate: ").append(toIndentedString(deferredPaymentCreate)).append("\n");
    sb.append("    deferredPaymentUpdate: ").append(toIndentedString(deferredPaymentUpdate)).append("\n");
    sb.append("    paymentCreate: ").append(toIndentedString(paymentCreate)).append("\n");
    sb.append("    refundCreate: ").append(toIndentedString(refundCreate)).append("\n");
    sb.append("    entryParams: ").append(toIndentedString(entryParams)).append("\n");
    sb.append("    penaltyParams: ").append(toIndentedString(penaltyParams)).append("\n");
    sb.append("    runResultParams: ").append(toIndentedString(runResultParams)).append("\n");
    sb.append("    timingEventParams: ").append(toIndentedString(timingEventParams)).append("\n");
    sb.append("    segmentParams: ").append(toIndentedString(segmentParams)).append("\n");
    sb.append("    compClassParams: ").append(toIndentedString(compClassParams)).append("\n");
    sb.append("    qrcodeParams: ").append(toIndentedString(qrcodeParams)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null gives the literal text "null" rather than calling toString on a null reference.
    if (o == null) {
      return "null";
    }
    // Every newline gets four spaces after it, so each nested line after the first is pushed one
    // level deeper; e.g. "class X {\n    a: 1\n}" becomes "class X {\n        a: 1\n    }", and
    // the first line stays where the caller placed it.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Public static sets that validateJsonElement reads on every call, so a key added to or removed
   * from them at run time changes what input is accepted for every caller in the process.
   */
  public static HashSet<String> openapiFields;
  /**
   * The static block leaves this set empty, which turns the required-field check in
   * validateJsonElement into a no-op for this class.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // Must list exactly the @SerializedName keys declared above; a key missing here makes
    // otherwise valid input fail with a "not defined" error even though a field would bind it.
    openapiFields.add("entry_create");
    openapiFields.add("entry_update");
    openapiFields.add("penalty_create");
    openapiFields.add("penalty_update");
    openapiFields.add("run_result_create");
    openapiFields.add("run_result_update");
    openapiFields.add("vehicle_create");
    openapiFields.add("vehicle_update");
    openapiFields.add("timing_event_create");
    openapiFields.add("timing_event_update");
    openapiFields.add("segment_create");
    openapiFields.add("segment_update");
    openapiFields.add("comp_class_create");
    openapiFields.add("comp_class_update");
    openapiFields.add("qrcode_create");
    openapiFields.add("qrcode_update");
    openapiFields.add("addon_create");
    openapiFields.add("addon_update");
    openapiFields.add("addon_delete_registration_id");
    openapiFields.add("registration_create");
    openapiFields.add("registration_update");
    openapiFields.add("registration_delete_entry_ids");
    openapiFields.add("deferred_payment_create");
    openapiFields.add("deferred_payment_update");
    openapiFields.add("payment_create");
    openapiFields.add("refund_create");
    openapiFields.add("entry_params");
    openapiFields.add("penalty_params");
    openapiFields.add("run_result_params");
    openapiFields.add("timing_event_params");
    openapiFields.add("segment_params");
    openapiFields.add("comp_class_params");
    openapiFields.add("qrcode_params");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to EventUpdateDataSchema
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // The required-field check applies only to a null element, and it throws only when
      // openapiRequiredFields is non-empty, which the static block leaves it not.
      if (jsonElement == null) {
        if (!EventUpdateDataSchema.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format("The required field(s) %s in EventUpdateDataSchema is not found in the empty JSON string", EventUpdateDataSchema.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject needs a JSON object: a top-level array or primitive makes Gson throw
      // IllegalStateException here, before any key is looked at.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // All keys are screened before any nested part is validated: for {"entry_create": {},
        // "extra": 1}, "entry_create" passes, then "extra" throws IllegalArgumentException, and
        // the message carries the whole input JSON. JsonObject keeps the input order, so the first
        // unknown key in the input is the one reported.
        if (!EventUpdateDataSchema.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format("The field `%s` in the JSON string is not defined in the `EventUpdateDataSchema` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
      // From here on, each nested part is checked only when its key is present and its value is
      // not JSON null, so both an absent key and an explicit null are allowed. The checks run in
      // this fixed order, and the first failure ends the method, so later parts go unchecked.
      JsonObject jsonObj = jsonElement.getAsJsonObject();
      // validate the optional field `entry_create`
      if (jsonObj.get("entry_create") != null && !jsonObj.get("entry_create").isJsonNull()) {
        // The nested validator applies its own key and type rules to the sub-object, and its
        // exception propagates out of this method unchanged.
        CreateEventEntrySchema.validateJsonElement(jsonObj.get("entry_create"));
      }
      // validate the optional field `entry_update`
      if (jsonObj.get("entry_update") != null && !jsonObj.get("entry_update").isJsonNull()) {
        UpdateEventEntrySchema.validateJsonElement(jsonObj.get("entry_update"));
      }
      // validate the optional field `penalty_create`
      if (jsonObj.get("penalty_create") != null && !jsonObj.get("penalty_create").isJsonNull()) {
        CreatePenaltySchema.validateJsonElement(jsonObj.get("penalty_create"));
      }
      // validate the optional field `penalty_update`
      if (jsonObj.get("penalty_update") != null && !jsonObj.get("penalty_update").isJsonNull()) {
        UpdatePenaltySchema.validateJsonElement(jsonObj.get("penalty_update"));
      }
      // validate the optional field `run_result_create`
      if (jsonObj.get("run_result_create") != null && !jsonObj.get("run_result_create").isJsonNull()) {
        CreateRunResultSchema.validateJsonElement(jsonObj.get("run_result_create"));
      }
      // validate the optional field `run_result_update`
      if (jsonObj.get("run_result_update") != null && !jsonObj.get("run_result_update").isJsonNull()) {
        UpdateRunResultSchema.validateJsonElement(jsonObj.get("run_result_update"));
      }
      // validate the optional field `vehicle_create`
      if (jsonObj.get("vehicle_create") != null && !jsonObj.get("vehicle_create").isJsonNull()) {
        CreateVehicleSchema.validateJsonElement(jsonObj.get("vehicle_create"));
      }
      // validate the optional field `vehicle_update`
      if (jsonObj.get("vehicle_update") != null && !jsonObj.get("vehicle_update").isJsonNull()) {
        UpdateVehicleSchema.validateJsonElement(jsonObj.get("vehicle_update"));
      }
      // validate the optional field `timing_event_create`
      if (jsonObj.get("timing_event_create") != null && !jsonObj.get("timing_event_create").isJsonNull()) {
        CreateTimingEventSchema.validateJsonElement(jsonObj.get("timing_event_create"));
      }
      // validate the optional field `timing_event_update`
      if (jsonObj.get("timing_event_update") != null && !jsonObj.get("timing_event_update").isJsonNull()) {
        UpdateTimingEventSchema.validateJsonElement(jsonObj.get("timing_event_update"));
      }
      // validate the optional field `segment_create`
      if (jsonObj.get("segment_create") != null && !jsonObj.get("segment_create").isJsonNull()) {
        CreateEventSegmentSchema.validateJsonElement(jsonObj.get("segment_create"));
      }
      // validate the optional field `segment_update`
      if (jsonObj.get("segment_update") != null && !jsonObj.get("segment_update").isJsonNull()) {
        UpdateEventSegmentSchema.validateJsonElement(jsonObj.get("segment_update"));
      }
      // validate the optional field `comp_class_create`
      if (jsonObj.get("comp_class_create") != null && !jsonObj.get("comp_class_create").isJsonNull()) {
        CreateCompClassSchema.validateJsonElement(jsonObj.get("comp_class_create"));
      }
      // validate the optional field `comp_class_update`
      if (jsonObj.get("comp_class_update") != null && !jsonObj.get("comp_class_update").isJsonNull()) {
        UpdateCompClassSchema.validateJsonElement(jsonObj.get("comp_class_update"));
      }
      // validate the optional field `qrcode_create`
      if (jsonObj.get("qrcode_create") != null && !jsonObj.get("qrcode_create").isJsonNull()) {
        CreateQRCodeSchema.validateJsonElement(jsonObj.get("qrcode_create"));
      }
      // validate the optional field `qrcode_update`
      if (jsonObj.get("qrcode_update") != null && !jsonObj.get("qrcode_update").isJsonNull()) {
        UpdateQRCodeSchema.validateJsonElement(jsonObj.get("qrcode_update"));
      }
      // validate the optional field `addon_create`
      if (jsonObj.get("addon_create") != null && !jsonObj.get("addon_create").isJsonNull()) {
        // Same validator as addon_update below, since both keys hold a RegistrationAddOnSchema.
        RegistrationAddOnSchema.validateJsonElement(jsonObj.get("addon_create"));
      }
      // validate the optional field `addon_update`
      if (jsonObj.get("addon_update") != null && !jsonObj.get("addon_update").isJsonNull()) {
        RegistrationAddOnSchema.validateJsonElement(jsonObj.get("addon_update"));
      }
      // validate the optional field `registration_create`
      if (jsonObj.get("registration_create") != null && !jsonObj.get("registration_create").isJsonNull()) {
        CreateRegistrationSchema.validateJsonElement(jsonObj.get("registration_create"));
      }
      // validate the optional field `registration_update`
      if (jsonObj.get("registration_update") != null && !jsonObj.get("registration_update").isJsonNull()) {
        UpdateRegistrationSchema.validateJsonElement(jsonObj.get("registration_update"));
      }
      // ensure the json data is an array
      if (jsonObj.get("registration_delete_entry_ids") != null && !jsonObj.get("registration_delete_entry_ids").isJsonNull() && !jsonObj.get("registration_delete_entry_ids").isJsonArray()) {
        // Only the container is checked: [1, "x"] passes here, and the element types are left to
        // Gson when the tree is bound to List<Integer>, while a bare value such as 7 or "7" fails
        // with this message.
        throw new IllegalArgumentException(String.format("Expected the field `registration_delete_entry_ids` to be an array in the JSON string but got `%s`", jsonObj.get("registration_delete_entry_ids").toString()));
      }
      // validate the optional field `deferred_payment_create`
      if (jsonObj.get("deferred_payment_create") != null && !jsonObj.get("deferred_payment_create").isJsonNull()) {
        // Shares GetDeferredPaymentSchema's validator with deferred_payment_update, so the same
        // rules hold under both keys.
        GetDeferredPaymentSchema.validateJsonElement(jsonObj.get("deferred_payment_create"));
      }
      // validate the optional field `deferred_payment_update`
      if (jsonObj.get("deferred_payment_update") != null && !jsonObj.get("deferred_payment_update").isJsonNull()) {
        GetDeferredPaymentSchema.validateJsonElement(jsonObj.get("deferred_payment_update"));
      }
      // validate the optional field `payment_create`
      if (jsonObj.get("payment_create") != null && !jsonObj.get("payment_create").isJsonNull()) {
        GetPaymentSchema.validateJsonElement(jsonObj.get("payment_create"));
      }
      // validate the optional field `entry_params`
      if (jsonObj.get("entry_params") != null && !jsonObj.get("entry_params").isJsonNull()) {
        UpdateEventEntryParams.validateJsonElement(jsonObj.get("entry_params"));
      }
      // validate the optional field `penalty_params`
      if (jsonObj.get("penalty_params") != null && !jsonObj.get("penalty_params").isJsonNull()) {
        UpdatePenaltyParams.validateJsonElement(jsonObj.get("penalty_params"));
      }
      // validate the optional field `run_result_params`
      if (jsonObj.get("run_result_params") != null && !jsonObj.get("run_result_params").isJsonNull()) {
        UpdateRunResultParams.validateJsonElement(jsonObj.get("run_result_params"));
      }
      // validate the optional field `timing_event_params`
      if (jsonObj.get("timing_event_params") != null && !jsonObj.get("timing_event_params").isJsonNull()) {
        UpdateTimingEventParams.validateJsonElement(jsonObj.get("timing_event_params"));
      }
      // validate the optional field `segment_params`
      if (jsonObj.get("segment_params") != null && !jsonObj.get("segment_params").isJsonNull()) {
        UpdateEventSegmentParams.validateJsonElement(jsonObj.get("segment_params"));
      }
      // validate the optional field `comp_class_params`
      if (jsonObj.get("comp_class_params") != null && !jsonObj.get("comp_class_params").isJsonNull()) {
        CompClassParams.validateJsonElement(jsonObj.get("comp_class_params"));
      }
      // validate the optional field `qrcode_params`
      if (jsonObj.get("qrcode_params") != null && !jsonObj.get("qrcode_params").isJsonNull()) {
        // This is the last check; refund_create and addon_delete_registration_id have no branch in
        // this method, so any JSON value under those two keys reaches the binding step unchecked.
        UpdateQRCodeParams.validateJsonElement(jsonObj.get("qrcode_params"));
      }
  }

  /**
   * Gson asks each registered factory in turn for an adapter; this one claims
   * EventUpdateDataSchema and its subtypes, and wraps the next adapter in line with validation on
   * read.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson that this factory does not handle the type, so Gson moves on to
       // its other factories for everything else.
       if (!EventUpdateDataSchema.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'EventUpdateDataSchema' and its subtypes
       }
       // Adapter for generic JSON trees, used both to read the raw input before validation and to
       // write the finished tree on output.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise pick
       // for this class, normally its reflective one. Reading and writing through it therefore do
       // not come back into this factory and recurse without end.
       final TypeAdapter<EventUpdateDataSchema> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(EventUpdateDataSchema.class));

       // nullSafe makes a Java null write JSON null and a JSON null read as a Java null without
       // calling write or read, so validateJsonElement never receives a null from this path.
       return (TypeAdapter<T>) new TypeAdapter<EventUpdateDataSchema>() {
           @Override
           public void write(JsonWriter out, EventUpdateDataSchema value) throws IOException {
             // Converts the object to a tree with the delegate and then writes the tree; nothing
             // is validated on the way out, so whatever parts are set are written as they are.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public EventUpdateDataSchema read(JsonReader in) throws IOException {
             // Reads the whole value into memory as a tree, since the validator has to see every
             // key and nested part before any binding happens.
             JsonElement jsonElement = elementAdapter.read(in);
             // Throws IllegalArgumentException before any field is bound, so a rejected input
             // never yields a half-filled instance.
             validateJsonElement(jsonElement);
             // Binds the already checked tree to fields by their @SerializedName keys; element
             // conversions left open by the validator, such as ids to Integer, happen here.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of EventUpdateDataSchema given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of EventUpdateDataSchema
  */
  public static EventUpdateDataSchema fromJson(String jsonString) throws IOException {
    // Uses the shared Gson from JSON.getGson(), so validation runs only if that instance has
    // CustomTypeAdapterFactory registered. Malformed JSON surfaces as Gson's JsonSyntaxException,
    // and a failed validation as IllegalArgumentException.
    return JSON.getGson().fromJson(jsonString, EventUpdateDataSchema.class);
  }

 /**
  * Convert an instance of EventUpdateDataSchema to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes through the same shared Gson; whether null parts appear as JSON null or are left
    // out depends on that instance's serializeNulls setting, not on anything in this class.
    return JSON.getGson().toJson(this);
  }
}
