package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.Persist;

/**
 * Which of the account's phone devices trigger starts and which trigger finishes. Saved on its
 * own, apart from the main timing config.
 */
public class DormeRixMobileConfig {
    private static final Persist<DormeRixMobileConfig> persist = new Persist<>("dormerix-mobile-timing", DormeRixMobileConfig.class);
    private static final String PERSIST_NAME = "default";

    /**
     * Both ids are null until a device is chosen for that trigger.
     */
    public Long startTriggerDeviceId;
    public Long finishTriggerDeviceId;

    public static DormeRixMobileConfig loadFromDiskOrCreateDefault() {
        DormeRixMobileConfig config = null;
        try {
            config = persist.load(PERSIST_NAME);
        } catch (Throwable e) {
            Logger.log("DormeRixMobileConfig", "Could not load data - loading defaults.", e);
        }
        // Null here means nothing was saved yet, or loading failed.
        return config != null ? config : new DormeRixMobileConfig();
    }

    public void save() {
        // Always queues a write, even when unchanged, and does not wait for it.
        persist.save(this, PERSIST_NAME, false);
    }
}
