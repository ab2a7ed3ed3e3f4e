/*
 * Lists the supported timing devices, each with the display name that toString returns, and tells
 * which of them accept a debounce setting.
 */
package com.dormerix.timer.auto_timing;

/**
 * Enum representing all supported timing devices
 */
public enum TimingDeviceType {
    FARMTEK_POLARIS("Farmtek Polaris"),
    MICROGATE_RT_PRO("Microgate RT Pro"),
    JA_CIRCUITS("JA Circuits"),
    RACE_AMERICA("Race America"),
    RACE_AMERICA_T_LINK("Race America T-Link"),
    SIDEWAYS_DATA_MOBILE("Sideways Data Mobile App"),
    SIDEWAYS_DATA_USB_TIMERS("DormeRix USB Timers");

    private final String deviceName;

    TimingDeviceType(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return getDeviceName();
    }

    /**
     * Check if this device type supports debounce configuration
     */
    public boolean supportsDebounce() {
        // The switch expression has no default, so adding a constant will not compile until the
        // new constant is placed under one of the two results.
        return switch (this) {
            case MICROGATE_RT_PRO, RACE_AMERICA_T_LINK, SIDEWAYS_DATA_MOBILE,
                 SIDEWAYS_DATA_USB_TIMERS -> true;
            case FARMTEK_POLARIS, JA_CIRCUITS, RACE_AMERICA -> false;
        };
    }
}
