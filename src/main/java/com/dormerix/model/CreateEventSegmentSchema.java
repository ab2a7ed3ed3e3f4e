package com.dormerix.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * Request body for creating an event segment. Every field is a reference type, so null means
 * unset. With Gson's default settings, null fields are left out of the JSON.
 */
public class CreateEventSegmentSchema {
  public static final String SERIALIZED_NAME_DESCRIPTION = "description";
  @SerializedName(SERIALIZED_NAME_DESCRIPTION)
  private String description;

  /**
   * Declared as Object, so Gson picks the Java type from the JSON: a string becomes a String, a
   * number a Double, an object a map. Check the type before use.
   */
  public static final String SERIALIZED_NAME_END_TIME = "end_time";
  @SerializedName(SERIALIZED_NAME_END_TIME)
  private Object endTime;

  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_IS_FULL_DAY = "is_full_day";
  @SerializedName(SERIALIZED_NAME_IS_FULL_DAY)
  private Boolean isFullDay;

  public static final String SERIALIZED_NAME_NAME = "name";
  @SerializedName(SERIALIZED_NAME_NAME)
  private String name;

  public static final String SERIALIZED_NAME_ORDER = "order";
  @SerializedName(SERIALIZED_NAME_ORDER)
  private Integer order;

  /**
   * Typed as Object like end_time. There is no setter, so only deserialization fills it.
   */
  public static final String SERIALIZED_NAME_START_TIME = "start_time";
  @SerializedName(SERIALIZED_NAME_START_TIME)
  private Object startTime;

  /**
   * Returns this so calls can be chained. The value is stored as given, with no trimming or
   * checks.
   */
  public CreateEventSegmentSchema description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Get description
   * @return description
   */
  @javax.annotation.Nullable
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }


  /**
   * Get endTime
   * @return endTime
   */
  @javax.annotation.Nullable
  public Object getEndTime() {
    return endTime;
  }


  /**
   * Get eventId
   * @return eventId
   */
  @javax.annotation.Nullable
  public Long getEventId() {
    return eventId;
  }


  /**
   * Get isFullDay
   * @return isFullDay
   */
  @javax.annotation.Nullable
  public Boolean getIsFullDay() {
    return isFullDay;
  }


  public CreateEventSegmentSchema name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
   */
  @javax.annotation.Nullable
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


  public CreateEventSegmentSchema order(Integer order) {
    this.order = order;
    return this;
  }

  /**
   * Get order
   * @return order
   */
  @javax.annotation.Nullable
  public Integer getOrder() {
    return order;
  }

  public void setOrder(Integer order) {
    this.order = order;
  }


  /**
   * Get startTime
   * @return startTime
   */
  @javax.annotation.Nullable
  public Object getStartTime() {
    return startTime;
  }


  /**
   * Validates the JSON Element. Keys this class does not list are accepted, as the backend may add
   * fields.
   *
   * @param jsonElement JSON Element
   * @throws IllegalArgumentException if the JSON Element is present but not an object
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Only a present, non-null element that is not an object is rejected. A missing element or
    // JSON null passes, and keys and field types are not checked.
    if (jsonElement != null && !jsonElement.isJsonNull() && !jsonElement.isJsonObject()) {
      throw new IllegalArgumentException(String.format("Expected the JSON element for `CreateEventSegmentSchema` to be an object but got `%s`", jsonElement.toString()));
    }
  }
}
