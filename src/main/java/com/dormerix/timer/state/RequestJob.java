package com.dormerix.timer.state;

import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

/**
 * One step of a request: execute() starts the work and ends in resolve() or reject(). Jobs are
 * linked with next(); resolving a job runs its onDone and then starts the next one, rejecting one
 * reports the failure to the request and ends the chain, and a cancelled request starts no job.
 */
public abstract class RequestJob<C extends SyncRequestContext, R> {
    private final String label;
    protected final C request;
    private Callback<RequestJobResult<R>> onDone;
    private RequestJob<?, ?> next;
    /** Percent, 0 to 100. */
    private volatile float progress = 0;
    private volatile boolean done = false;
    private long startedAt;

    public RequestJob(String label, C request) {
        this.label = label;
        this.request = request;
    }

    /**
     * Implementations start the work, which may finish on another thread, and end it with one call
     * to resolve() or reject().
     */
    public abstract RequestJob<C, R> execute();

    /** Runs execute() unless the request was cancelled, noting the start so resolve can log how long it took. */
    public void timeAndExecute() {
        if (request.isCancelled()) {
            Logger.log("RequestJob", "Skipping " + label + ", request cancelled");
            return;
        }
        // Set before execute() because resolve() may run from inside execute(), and its logged
        // duration uses this.
        startedAt = System.currentTimeMillis();
        execute();
    }

    public void resolve(RequestJobResult<R> result) {
        Logger.log("RequestJob", String.format("%s done in %d ms", label, System.currentTimeMillis() - startedAt));
        // Marked done before onDone runs, so getAllProgress already counts this job as 100 inside
        // the callback.
        done = true;
        setProgress(100);
        if (onDone != null) {
            onDone.call(result);
        }
        // Cancellation is checked again here, so cancelling during this job or its onDone starts
        // no next job.
        if (next != null && !request.isCancelled()) {
            next.timeAndExecute();
        }
    }

    public void reject() {
        Logger.log("RequestJob", label + " failed");
        // After a rejection no next job is started.
        done = true;
        request.handleFailed();
    }

    public void sendMessage(String message) {
        request.sendMessage(message);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Each progress change makes the request recompute its combined progress.
        request.recalculateBroadcastProgress();
    }

    public void setOnDone(Callback<RequestJobResult<R>> onDone) {
        this.onDone = onDone;
    }

    public void next(RequestJob<?, ?> job) {
        this.next = job;
    }

    public boolean isDone() {
        return done;
    }

    /** Average progress of this job and every job after it, a finished job counting as 100. */
    public float getAllProgress() {
        float total = 0;
        int count = 0;
        for (RequestJob<?, ?> job = this; job != null; job = job.next) {
            total += job.isDone() ? 100 : job.progress;
            count++;
        }
        // The loop always counts this job, so count is at least 1. E.g. jobs at done, 50 and 0
        // give (100 + 50 + 0) / 3 = 50.
        return total / count;
    }
}
