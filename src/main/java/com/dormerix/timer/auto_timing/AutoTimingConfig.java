package com.dormerix.timer.auto_timing;

import java.util.Objects;

/**
 * The timing device settings kept in GlobalState and saved with it as JSON. The interface built
 * for the device is cached here and is transient, so it is never saved.
 */
public class AutoTimingConfig {
    public TimingDeviceType type;
    public String portPath;
    public Integer minTimeMS;
    public Integer debounceTimeMS;
    public Integer signDelaySeconds;
    public DisplayConfig displayConfig;

    /**
     * Being transient, Gson neither saves nor loads it.
     */
    private transient TimingInterface timingInterface;

    /**
     * One interface per config for its current device type. A new one is made when the type has
     * changed since the cached one was made; null while no type is chosen.
     */
    public TimingInterface getTimingInterface() {
        if (type == null) return null;
        // The exact class is compared, so a change of type builds a new interface instead of
        // reusing the old one.
        if (timingInterface != null && timingInterface.getClass() == interfaceClass(type)) {
            return timingInterface;
        }
        // The switch has no default, so a new device type must be added here and in interfaceClass
        // before this compiles.
        timingInterface = switch (type) {
            case FARMTEK_POLARIS -> new FarmTekPolaris(this);
            case MICROGATE_RT_PRO -> new MicroGateRTPro(this);
            case JA_CIRCUITS -> new JACircuits(this);
            case RACE_AMERICA -> new RaceAmericaTimer(this);
            case RACE_AMERICA_T_LINK -> new RaceAmericaTLinkTimer(this);
            case SIDEWAYS_DATA_MOBILE -> new DormeRixMobile(this);
            case SIDEWAYS_DATA_USB_TIMERS -> new DormeRixUSBTimer(this);
        };
        // The interface is registered so DeviceHolder can close it later. An interface replaced
        // here is not closed here.
        DeviceHolder.getInstance().add(timingInterface);
        return timingInterface;
    }

    /**
     * This must map each type to the class built in getTimingInterface. A mismatch would defeat
     * the cache and build a new interface on every call.
     */
    private static Class<? extends TimingInterface> interfaceClass(TimingDeviceType type) {
        return switch (type) {
            case FARMTEK_POLARIS -> FarmTekPolaris.class;
            case MICROGATE_RT_PRO -> MicroGateRTPro.class;
            case JA_CIRCUITS -> JACircuits.class;
            case RACE_AMERICA -> RaceAmericaTimer.class;
            case RACE_AMERICA_T_LINK -> RaceAmericaTLinkTimer.class;
            case SIDEWAYS_DATA_MOBILE -> DormeRixMobile.class;
            case SIDEWAYS_DATA_USB_TIMERS -> DormeRixUSBTimer.class;
        };
    }

    /** Only the USB base station drives displays. */
    public boolean supportsDisplays() {
        return type == TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
    }

    /** Every device but the phone app is reached through a serial port on this computer. */
    public boolean usesLocalPorts() {
        return type != TimingDeviceType.SIDEWAYS_DATA_MOBILE;
    }

    /** The phone app asks which of the account's devices trigger start and finish. */
    public boolean hasCustomUI() {
        return type == TimingDeviceType.SIDEWAYS_DATA_MOBILE;
    }

    /**
     * Devices that report starts and finishes apart and keep a queue of started cars. The others
     * send only finished run times.
     */
    public boolean supportsStartFinishEvents() {
        return type == TimingDeviceType.MICROGATE_RT_PRO
                || type == TimingDeviceType.RACE_AMERICA_T_LINK
                || type == TimingDeviceType.SIDEWAYS_DATA_MOBILE
                || type == TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
    }

    /** The start/finish devices all take MANUAL_START and MANUAL_FINISH commands. */
    public boolean supportsManualStartStop() {
        return supportsStartFinishEvents();
    }

    /** Only the USB timers report split crossings. */
    public boolean supportsSplits() {
        return type == TimingDeviceType.SIDEWAYS_DATA_USB_TIMERS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutoTimingConfig that = (AutoTimingConfig) o;
        // displayConfig and the cached interface are left out, so configs differing only in
        // displays compare equal.
        return type == that.type
                && Objects.equals(portPath, that.portPath)
                && Objects.equals(minTimeMS, that.minTimeMS)
                && Objects.equals(debounceTimeMS, that.debounceTimeMS)
                && Objects.equals(signDelaySeconds, that.signDelaySeconds);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal configs hash alike.
        return Objects.hash(type, portPath, minTimeMS, debounceTimeMS, signDelaySeconds);
    }
}
