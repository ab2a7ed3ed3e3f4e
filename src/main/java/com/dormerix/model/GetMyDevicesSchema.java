/*
 * Gson-bound wrapper for a JSON object whose "devices" key holds a list of DeviceSchema entries,
 * which the one getter returns as is.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetMyDevicesSchema {
  public static final String SERIALIZED_NAME_DEVICES = "devices";
  @SerializedName(SERIALIZED_NAME_DEVICES)
  private List<DeviceSchema> devices;

  /**
   * Get devices
   * @return devices
   */
  @javax.annotation.Nullable
  public List<DeviceSchema> getDevices() {
    return devices;
  }
}
