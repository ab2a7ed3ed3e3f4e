/*
 * On each tick of the window's change-log timer, asks the server for the event's updates after
 * eventState.lastTailedId and passes a fresh EventUpdateCallback to apply them. A long gap since
 * the last tick is treated as sleep, and the timer is rebuilt instead.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.GlobalState;

import java.util.Objects;
import java.util.TimerTask;

class EventUpdateTask extends TimerTask {
    private long lastExecution = System.currentTimeMillis();

    final MainWindow window;

    EventUpdateTask(MainWindow window)
    {
        Objects.requireNonNull(window);
        this.window = window;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long timeSinceLastExecution = now - lastExecution;
 
        // 300000 ms is five minutes, against a 3 s period. scheduleAtFixedRate would fire the
        // missed runs back to back after a resume, so this tick polls nothing and instead replaces
        // the timer and task.
        if (timeSinceLastExecution > 300000L) {
            Logger.log("MainWindow", "Detected sleep/resume for changelog timer after " + timeSinceLastExecution + "ms");
            window.changeLogTimer.cancel();
            window.setupChangeLogTimer();
            return;
        }
 
        lastExecution = now;
        try {
            // lastTailedId is read at call time. The reply is handled later by the callback, which
            // is the only place the cursor advances.
            API.instance.dormerixApiEventUpdateApiTailEventUpdatesAsync(
                GlobalState.getInstance().deviceCode,
                GlobalState.getInstance().token,
                window.eventState.eventId, window.eventState.lastTailedId, new EventUpdateCallback(this));
        } catch (ApiException e1) {
            e1.printStackTrace();
        }
    }
}
