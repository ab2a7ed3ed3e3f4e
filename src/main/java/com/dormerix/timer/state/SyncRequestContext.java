package com.dormerix.timer.state;

/**
 * The request a chain of {@link RequestJob}s works for: the jobs report their messages, progress
 * and failure to it, and stop when it is cancelled.
 */
public interface SyncRequestContext {
    boolean isCancelled();

    /**
     * Called by each job on every progress change.
     */
    void recalculateBroadcastProgress();

    void sendMessage(String message);

    void handleFailed();
}
