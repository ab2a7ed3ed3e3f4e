package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * Model for updating a penalty. Each fluent setter stores its argument as given, including null,
 * and returns this for chaining.
 */
public class UpdatePenaltySchema {
  /**
   * durationMs is an Integer, so its largest value is 2,147,483,647 ms, about 24.8 days. Nothing
   * here rejects negative values.
   */
  public static final String SERIALIZED_NAME_DURATION_MS = "duration_ms";
  @SerializedName(SERIALIZED_NAME_DURATION_MS)
  private Integer durationMs;

  /**
   * entryId, eventId and runResultId are three separate Longs. This class does not check that they
   * agree with one another.
   */
  public static final String SERIALIZED_NAME_ENTRY_ID = "entry_id";
  @SerializedName(SERIALIZED_NAME_ENTRY_ID)
  private Long entryId;

  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_NOTE = "note";
  @SerializedName(SERIALIZED_NAME_NOTE)
  private String note;

  public static final String SERIALIZED_NAME_RUN_RESULT_ID = "run_result_id";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_ID)
  private Long runResultId;

  public static final String SERIALIZED_NAME_TYPE = "type";
  @SerializedName(SERIALIZED_NAME_TYPE)
  private String type;

  public UpdatePenaltySchema durationMs(Integer durationMs) {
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


  public UpdatePenaltySchema entryId(Long entryId) {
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


  public UpdatePenaltySchema eventId(Long eventId) {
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


  public UpdatePenaltySchema note(String note) {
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


  public UpdatePenaltySchema runResultId(Long runResultId) {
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


  public UpdatePenaltySchema type(String type) {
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
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Java null and JSON null pass, and an array or a primitive throws. Field types inside the
    // object are not checked.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `UpdatePenaltySchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
