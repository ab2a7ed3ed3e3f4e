/*
 * Describes one run result for Gson to map: which entry, event and competition class it belongs
 * to, a run number and queue position, an elapsed time in milliseconds, an optional distance with
 * its unit, split times, a state string, a note and a when string. Each field has a chaining
 * method that assigns it and returns this, and every field except eventId also has a getter and a
 * plain setter. No field is required or checked against another here, so a distance can be set
 * without a unit, or a durationMs without a run number. validateJsonElement checks only that the
 * input is an object or null.
 */
package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

public class CreateRunResultSchema {
  public static final String SERIALIZED_NAME_COMP_CLASS_ID = "comp_class_id";
  @SerializedName(SERIALIZED_NAME_COMP_CLASS_ID)
  private Long compClassId;

  /**
   * BigDecimal keeps decimal values exact, so 12.345 is stored as 12.345 rather than as the
   * nearest binary double.
   */
  public static final String SERIALIZED_NAME_DISTANCE = "distance";
  @SerializedName(SERIALIZED_NAME_DISTANCE)
  private BigDecimal distance;

  /**
   * Free text; no list of allowed units is enforced here.
   */
  public static final String SERIALIZED_NAME_DISTANCE_UNIT = "distance_unit";
  @SerializedName(SERIALIZED_NAME_DISTANCE_UNIT)
  private String distanceUnit;

  /**
   * An Integer holds at most 2147483647 ms, about 596.5 hours. Null means no time was given, which
   * differs from 0.
   */
  public static final String SERIALIZED_NAME_DURATION_MS = "duration_ms";
  @SerializedName(SERIALIZED_NAME_DURATION_MS)
  private Integer durationMs;

  public static final String SERIALIZED_NAME_ENTRY_ID = "entry_id";
  @SerializedName(SERIALIZED_NAME_ENTRY_ID)
  private Long entryId;

  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_NOTE = "note";
  @SerializedName(SERIALIZED_NAME_NOTE)
  private String note;

  /**
   * pendingReRuns, queueOrder and runNumber are boxed Integers, so each can be null (unset), which
   * differs from 0.
   */
  public static final String SERIALIZED_NAME_PENDING_RE_RUNS = "pending_re_runs";
  @SerializedName(SERIALIZED_NAME_PENDING_RE_RUNS)
  private Integer pendingReRuns;

  public static final String SERIALIZED_NAME_QUEUE_ORDER = "queue_order";
  @SerializedName(SERIALIZED_NAME_QUEUE_ORDER)
  private Integer queueOrder;

  public static final String SERIALIZED_NAME_RUN_NUMBER = "run_number";
  @SerializedName(SERIALIZED_NAME_RUN_NUMBER)
  private Integer runNumber;

  /**
   * The list is stored by reference: splitTimes(...) and setSplitTimes keep the caller's list, so
   * later changes to that list show up in this object and in what is serialized.
   */
  public static final String SERIALIZED_NAME_SPLIT_TIMES = "split_times";
  @SerializedName(SERIALIZED_NAME_SPLIT_TIMES)
  private List<SplitTimeSchema> splitTimes;

  /**
   * state is a plain String; no set of allowed values is enforced in this class.
   */
  public static final String SERIALIZED_NAME_STATE = "state";
  @SerializedName(SERIALIZED_NAME_STATE)
  private String state;

  public static final String SERIALIZED_NAME_WHEN = "when";
  @SerializedName(SERIALIZED_NAME_WHEN)
  private String when;

  /**
   * Returns this so calls chain. For example, new
   * CreateRunResultSchema().entryId(7L).runNumber(2).durationMs(61500) records a run of 61.5
   * seconds.
   */
  public CreateRunResultSchema compClassId(Long compClassId) {
    this.compClassId = compClassId;
    return this;
  }

  /**
   * Get compClassId
   * @return compClassId
   */
  @javax.annotation.Nullable
  public Long getCompClassId() {
    return compClassId;
  }

  public void setCompClassId(Long compClassId) {
    this.compClassId = compClassId;
  }


  public CreateRunResultSchema distance(BigDecimal distance) {
    this.distance = distance;
    return this;
  }

  /**
   * Get distance
   * @return distance
   */
  @javax.annotation.Nullable
  public BigDecimal getDistance() {
    return distance;
  }

  public void setDistance(BigDecimal distance) {
    this.distance = distance;
  }


  public CreateRunResultSchema distanceUnit(String distanceUnit) {
    this.distanceUnit = distanceUnit;
    return this;
  }

  /**
   * Get distanceUnit
   * @return distanceUnit
   */
  @javax.annotation.Nullable
  public String getDistanceUnit() {
    return distanceUnit;
  }

  public void setDistanceUnit(String distanceUnit) {
    this.distanceUnit = distanceUnit;
  }


  public CreateRunResultSchema durationMs(Integer durationMs) {
    this.durationMs = durationMs;
    return this;
  }

  /**
   * Get durationMs
   * @return durationMs
   */
  @javax.annotation.Nullable
  public Integer getDurationMs() {
    return durationMs;
  }

  public void setDurationMs(Integer durationMs) {
    this.durationMs = durationMs;
  }


  public CreateRunResultSchema entryId(Long entryId) {
    this.entryId = entryId;
    return this;
  }

  /**
   * Get entryId
   * @return entryId
   */
  @javax.annotation.Nullable
  public Long getEntryId() {
    return entryId;
  }

  public void setEntryId(Long entryId) {
    this.entryId = entryId;
  }


  /**
   * eventId has neither a getter nor a plain setter, so this chaining call is its only write in
   * this class, and nothing here reads it back.
   */
  public CreateRunResultSchema eventId(Long eventId) {
    this.eventId = eventId;
    return this;
  }


  public CreateRunResultSchema note(String note) {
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


  public CreateRunResultSchema pendingReRuns(Integer pendingReRuns) {
    this.pendingReRuns = pendingReRuns;
    return this;
  }

  /**
   * Get pendingReRuns
   * @return pendingReRuns
   */
  @javax.annotation.Nullable
  public Integer getPendingReRuns() {
    return pendingReRuns;
  }

  public void setPendingReRuns(Integer pendingReRuns) {
    this.pendingReRuns = pendingReRuns;
  }


  public CreateRunResultSchema queueOrder(Integer queueOrder) {
    this.queueOrder = queueOrder;
    return this;
  }

  /**
   * Get queueOrder
   * @return queueOrder
   */
  @javax.annotation.Nullable
  public Integer getQueueOrder() {
    return queueOrder;
  }

  public void setQueueOrder(Integer queueOrder) {
    this.queueOrder = queueOrder;
  }


  public CreateRunResultSchema runNumber(Integer runNumber) {
    this.runNumber = runNumber;
    return this;
  }

  /**
   * Get runNumber
   * @return runNumber
   */
  @javax.annotation.Nullable
  public Integer getRunNumber() {
    return runNumber;
  }

  public void setRunNumber(Integer runNumber) {
    this.runNumber = runNumber;
  }


  /**
   * Null is accepted and clears the list, while an empty list stays empty and distinct from null.
   * With Gson's default settings, an empty list is written as [] and null leaves split_times out.
   */
  public CreateRunResultSchema splitTimes(List<SplitTimeSchema> splitTimes) {
    this.splitTimes = splitTimes;
    return this;
  }

  /**
   * Get splitTimes
   * @return splitTimes
   */
  @javax.annotation.Nullable
  public List<SplitTimeSchema> getSplitTimes() {
    return splitTimes;
  }

  /**
   * Same reference rule as splitTimes(...); no copy is made.
   */
  public void setSplitTimes(List<SplitTimeSchema> splitTimes) {
    this.splitTimes = splitTimes;
  }


  public CreateRunResultSchema state(String state) {
    this.state = state;
    return this;
  }

  /**
   * Get state
   * @return state
   */
  @javax.annotation.Nullable
  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }


  /**
   * when is stored as given with no parsing, so its format is up to the caller.
   */
  public CreateRunResultSchema when(String when) {
    this.when = when;
    return this;
  }

  /**
   * Get when
   * @return when
   */
  @javax.annotation.Nullable
  public String getWhen() {
    return when;
  }

  public void setWhen(String when) {
    this.when = when;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Accepts a Java null or a JSON null; any array or primitive throws IllegalArgumentException
    // naming this class and showing the element's text.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `CreateRunResultSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
