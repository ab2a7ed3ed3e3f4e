/*
 * Model of a penalty that Gson parses from JSON and that code can also build or edit. Seven fields
 * have a chaining method that returns this, so one can be assembled in a single expression.
 * durationMs, note, runResultId and when also have a void setter. Each field stays null until it
 * is set or read from JSON.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class GetPenaltySchema {
  public static final String SERIALIZED_NAME_DURATION_MS = "duration_ms";
  /**
   * The field is an Integer, so a JSON number outside the int range, or one that is not whole,
   * makes Gson fail the whole parse rather than truncate it.
   */
  @SerializedName(SERIALIZED_NAME_DURATION_MS)
  private Integer durationMs;

  public static final String SERIALIZED_NAME_ENTRY_ID = "entry_id";
  @SerializedName(SERIALIZED_NAME_ENTRY_ID)
  private Long entryId;

  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_NOTE = "note";
  @SerializedName(SERIALIZED_NAME_NOTE)
  private String note;

  public static final String SERIALIZED_NAME_RUN_RESULT_ID = "run_result_id";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_ID)
  private Long runResultId;

  public static final String SERIALIZED_NAME_TYPE = "type";
  @SerializedName(SERIALIZED_NAME_TYPE)
  private String type;

  public static final String SERIALIZED_NAME_WHEN = "when";
  /**
   * Kept as the raw JSON text; no shown code parses it into a time.
   */
  @SerializedName(SERIALIZED_NAME_WHEN)
  private String when;

  /**
   * Returns this, so a penalty can be built as new
   * GetPenaltySchema().entryId(5L).durationMs(2000).note("x"). The other chaining methods work the
   * same way.
   */
  public GetPenaltySchema durationMs(Integer durationMs) {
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


  public GetPenaltySchema entryId(Long entryId) {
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


  public GetPenaltySchema eventId(Long eventId) {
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


  public GetPenaltySchema id(Long id) {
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


  public GetPenaltySchema note(String note) {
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

  /**
   * Accepts null, which clears the note; nothing here checks its length or content.
   */
  public void setNote(String note) {
    this.note = note;
  }


  public GetPenaltySchema runResultId(Long runResultId) {
    this.runResultId = runResultId;
    return this;
  }

  /**
   * Get runResultId
   * @return runResultId
   */
  @javax.annotation.Nullable
  public Long getRunResultId() {
    return runResultId;
  }

  public void setRunResultId(Long runResultId) {
    this.runResultId = runResultId;
  }


  public GetPenaltySchema type(String type) {
    this.type = type;
    return this;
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
}
