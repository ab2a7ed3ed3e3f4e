/*
 * Model of one segment of an event, filled from JSON by Gson. Description, name and order can also
 * be changed after parsing, either through a chaining method that returns this or through a void
 * setter. The start and end times are typed as Object, so their Java type depends on what the JSON
 * held.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class EventSegmentSchema {
  public static final String SERIALIZED_NAME_DESCRIPTION = "description";
  @SerializedName(SERIALIZED_NAME_DESCRIPTION)
  private String description;

  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_END_TIME = "end_time";
  /**
   * Because the field is declared as Object, Gson picks the Java type from the JSON value: a
   * string becomes a String, a number a Double, an object a Map and an array a List. Readers must
   * check the type before they use it.
   */
  @SerializedName(SERIALIZED_NAME_END_TIME)
  private Object endTime;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_IS_FULL_DAY = "is_full_day";
  @SerializedName(SERIALIZED_NAME_IS_FULL_DAY)
  private Boolean isFullDay;

  public static final String SERIALIZED_NAME_NAME = "name";
  @SerializedName(SERIALIZED_NAME_NAME)
  private String name;

  public static final String SERIALIZED_NAME_ORDER = "order";
  @SerializedName(SERIALIZED_NAME_ORDER)
  private Integer order;

  public static final String SERIALIZED_NAME_START_TIME = "start_time";
  @SerializedName(SERIALIZED_NAME_START_TIME)
  private Object startTime;

  /**
   * Returns this so calls can be chained, for example new EventSegmentSchema().name("A").order(1).
   */
  public EventSegmentSchema description(String description) {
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


  public EventSegmentSchema eventId(Long eventId) {
    this.eventId = eventId;
    return this;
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
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }


  /**
   * Get isFullDay
   * @return isFullDay
   */
  @javax.annotation.Nullable
  public Boolean getIsFullDay() {
    return isFullDay;
  }


  public EventSegmentSchema name(String name) {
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


  /**
   * Accepts null, which clears the order; nothing here checks the range or uniqueness of the
   * number.
   */
  public EventSegmentSchema order(Integer order) {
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
}
