package com.dormerix.timer.state.fetch;

import com.dormerix.timer.Logger;
import com.dormerix.timer.state.SyncRequestContext;

/**
 * Minimal {@link SyncRequestContext}: logs messages via {@link Logger},
 * ignores progress recalculation, and never cancels.
 */
public class SimpleSyncRequestContext implements SyncRequestContext
{
    /**
     * Volatile so that reads from other threads see the latest value, although nothing in this
     * class ever sets it to true.
     */
    private volatile boolean cancelled = false;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void recalculateBroadcastProgress() {}

    @Override
    public void sendMessage(String message)
    {
        Logger.log("SimpleSyncRequestContext", message);
    }

    @Override
    public void handleFailed()
    {
        Logger.log("SimpleSyncRequestContext", "Fetch failed");
    }
}
