package com.dormerix.timer.auto_timing;

import com.dormerix.model.DeviceSchema;

/**
 * One of the account's phone devices, as shown in the start and finish trigger combo boxes.
 */
public class DeviceOption {
    public final DeviceSchema schema;

    public DeviceOption(DeviceSchema schema) {
        this.schema = schema;
    }

    @Override
    public String toString() {
        // The combo boxes show this text, so devices are told apart only by their id.
        return "Device " + schema.getId();
    }
}
