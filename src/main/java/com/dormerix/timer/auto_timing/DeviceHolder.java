package com.dormerix.timer.auto_timing;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every timing interface made from a config, so that switching device type can close the
 * old ones and free their ports.
 */
public class DeviceHolder {
    private static DeviceHolder instance;

    /**
     * Grows by one for every interface a config builds, until clearAndCloseAll empties it.
     */
    private final List<TimingInterface> interfaces = new ArrayList<>(1);

    private DeviceHolder() {
    }

    /**
     * Created lazily. Synchronized so two threads never create two holders.
     */
    public static synchronized DeviceHolder getInstance() {
        if (instance == null)
            instance = new DeviceHolder();
        return instance;
    }

    /**
     * Package-private, so only the configs in this package register interfaces.
     */
    synchronized void add(TimingInterface timingInterface) {
        interfaces.add(timingInterface);
    }

    /** Closes every interface made so far and forgets them. */
    public synchronized void clearAndCloseAll() {
        for (TimingInterface timingInterface : interfaces) {
            timingInterface.close();
        }
        interfaces.clear();
    }
}
