/*
 * Holds one record that Gson reads from JSON. Its four fields are filled from the keys device_id,
 * event_id, id and when, and are read back through nullable getters that return null when a key
 * was absent. eventId, id and when have setters, and deviceId has none.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class GetTimingEventSchema {
  public static final String SERIALIZED_NAME_DEVICE_ID = "device_id";
  @SerializedName(SERIALIZED_NAME_DEVICE_ID)
  private Long deviceId;

  public static final String SERIALIZED_NAME_EVENT_ID = "event_id";
  @SerializedName(SERIALIZED_NAME_EVENT_ID)
  private Long eventId;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  /**
   * when is kept as a raw String. Nothing here parses or checks its format, so getWhen returns
   * whatever text the JSON held.
   */
  public static final String SERIALIZED_NAME_WHEN = "when";
  @SerializedName(SERIALIZED_NAME_WHEN)
  private String when;

  /**
   * Get deviceId
   * @return deviceId
   */
  @javax.annotation.Nullable
  public Long getDeviceId() {
    return deviceId;
  }


  /**
   * Get eventId
   * @return eventId
   */
  @javax.annotation.Nullable
  public Long getEventId() {
    return eventId;
  }

  public void setEventId(Long eventId) {
    this.eventId = eventId;
  }


  /**
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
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
