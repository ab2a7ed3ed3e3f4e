package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;

import java.util.Objects;

/**
 * Keeps the display on the USB base station current: the number of cars on course and the last
 * finish time, sent through the interface's base-station command as
 * "SNAPSHOT:<cars on course>:<last finish as MMSSCC, empty before the first>".
 */
public class BaseStationDisplayFeed {
    private final EventState eventState;
    private TimingInterface timingInterface;
    private UIRunResult lastFinish;

    public BaseStationDisplayFeed(EventState eventState) {
        this.eventState = eventState;
    }

    public void setTimingInterface(TimingInterface timingInterface) {
        this.timingInterface = timingInterface;
    }

    public void recordFinish(UIRunResult result) {
        this.lastFinish = result;
    }

    /** Sends nothing unless the base station has reported a display attached. */
    public void sendSnapshot() {
        // The field is read once, so the check and the send use the same interface.
        TimingInterface i = timingInterface;
        if (i == null || !i.baseStationHasDisplay) return;
        int onCourse = 0;
        for (UIRunResult r : eventState.runResults) {
            // A car counts as on course while its state is "S" and it has no duration yet.
            if (Objects.equals(r.getState(), "S") && r.getDurationMs() == null) onCourse += 1;
        }
        // The last-finish part stays empty before any finish, or when the last finish has no
        // duration.
        Integer lastMs = lastFinish != null ? lastFinish.getDurationMs() : null;
        String last = lastMs != null ? DormeRixUSBTimer.formatTimeForDisplay(lastMs) : "";
        i.sendBaseStationCommand("SNAPSHOT:" + onCourse + ":" + last);
    }
}
