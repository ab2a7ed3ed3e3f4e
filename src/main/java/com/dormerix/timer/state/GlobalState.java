/*
 * Keeps the app-wide state, made up of authentication fields, the cached event list and the
 * auto-timing config, as one lazily created singleton that is persisted under a fixed name.
 * getInstance loads it on first use and falls back to a fresh default object if loading fails.
 * Both the load path and the fallback path apply system-property auth overrides.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Logger;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.fs.Persist;
import com.dormerix.timer.objects.UIEvent;

import java.util.List;

public class GlobalState {
    private static GlobalState instance;
    private static final Persist<GlobalState> persist = new Persist<>("dormerix-authstate", GlobalState.class);
    private static final String PERSIST_NAME = "default";

    /**
     * Both buses are transient, so they are created fresh with each object rather than restored
     * from a saved copy.
     */
    public transient final EventBus<AppEvent> eventBus;
    public transient final EventBus<AutoTimingConfig> timingConfigEventBus = new EventBus<>();

    public boolean isAuthenticated;
    public String deviceCode;
    public String token;

    public List<UIEvent> events;
    public AutoTimingConfig autoTimingConfig;

    public GlobalState () {
        eventBus = new EventBus<>();
        isAuthenticated = false;
    }

    public static GlobalState loadFromDisk() {
        // Replaces any existing instance on every call; a null result from the store means nothing
        // was saved yet, so defaults are used.
        instance = persist.load(PERSIST_NAME);
        if (instance == null) instance = new GlobalState();

        // Apply test overrides if system properties are set
        applyTestOverrides();

        return instance;
    }
    
    public static GlobalState getInstance() {
        if (instance == null) {
            // Any Throwable thrown while loading, not only exceptions, leads to the default state.
            try {
                GlobalState.loadFromDisk();
            } catch (Throwable e) {
                Logger.log("AuthState", "Could not load data - loading defaults.", e);
                instance = new GlobalState();
                // Apply test overrides even in error case
                applyTestOverrides();
            }
        }

        return instance;
    }

    private static void applyTestOverrides() {
        String testDeviceCode = System.getProperty("dormerix.test.deviceCode");
        String testToken = System.getProperty("dormerix.test.token");
        // Overrides apply only when both properties are present; setting just one of them changes
        // nothing.
        if (testDeviceCode != null && testToken != null) {
            instance.deviceCode = testDeviceCode;
            instance.token = testToken;
            instance.isAuthenticated = true;
            Logger.log("GlobalState", "Applied test auth overrides (deviceCode and token from system properties)");
        }
    }
    
    public void save() {
        persist.save(this, PERSIST_NAME, false);
    }

    public void saveAndWait() {
        // Differs from save only in the extra true flag passed to Persist.
        persist.save(this, PERSIST_NAME, false, true);
    }
}
