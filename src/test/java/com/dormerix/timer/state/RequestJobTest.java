/*
 * Runs a three-job RequestJob chain against a recording context to pin down the order of the
 * callbacks. Each job logs when it runs and its onDone handler logs its result, so the context's
 * list shows the exact sequence: run, then onDone, then the next job. The three tests cover a
 * chain that fully resolves, a reject in the middle job, and a cancel set from the first job's
 * onDone.
 */
package com.dormerix.timer.state;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RequestJobTest {
    /**
     * Records messages, onDone lines and failures in one list in call order; the cancelled flag is
     * reported through isCancelled.
     */
    static class Context implements SyncRequestContext {
        final List<String> log = new ArrayList<>();
        boolean cancelled;

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void recalculateBroadcastProgress() {}
        @Override public void sendMessage(String message) { log.add(message); }
        @Override public void handleFailed() { log.add("failed"); }
    }

    /** Resolves with its name, or rejects, as soon as it runs. */
    static class Job extends RequestJob<Context, String> {
        final boolean fails;

        Job(Context context, String name, boolean fails) {
            super(name, context);
            this.fails = fails;
            // The handler reaches the context through request, the object passed to super. It logs
            // the resolved result, which for these jobs is the job's toString.
            setOnDone(r -> request.log.add("done " + r.result));
        }

        @Override
        public Job execute() {
            request.log.add("run " + this);
            if (fails) {
                reject();
            } else {
                resolve(new RequestJobResult<>(true, toString()));
            }
            return this;
        }
    }

    private static Job chain(Context context, boolean secondFails) {
        // The anonymous subclasses override toString, so the log lines and results read as a, b
        // and c.
        Job a = new Job(context, "a", false) { public String toString() { return "a"; } };
        Job b = new Job(context, "b", secondFails) { public String toString() { return "b"; } };
        Job c = new Job(context, "c", false) { public String toString() { return "c"; } };
        a.next(b);
        b.next(c);
        return a;
    }

    @Test
    void resolveRunsOnDoneThenNextJob() {
        Context context = new Context();
        Job root = chain(context, false);
        // Progress over the whole chain is 0 before anything runs and 100 once all three jobs have
        // resolved.
        assertEquals(0f, root.getAllProgress());
        root.timeAndExecute();
        assertEquals(List.of("run a", "done a", "run b", "done b", "run c", "done c"), context.log);
        assertEquals(100f, root.getAllProgress());
    }

    @Test
    void rejectReportsFailureAndEndsChain() {
        Context context = new Context();
        chain(context, true).timeAndExecute();
        // The failing job's onDone never runs and c never starts; handleFailed adds "failed" as
        // the last line.
        assertEquals(List.of("run a", "done a", "run b", "failed"), context.log);
    }

    @Test
    void cancelledRequestStopsChain() {
        Context context = new Context();
        Job root = chain(context, false);
        // Replacing the root's onDone means "done a" is never logged, and the cancel it sets stops
        // b from running.
        root.setOnDone(r -> context.cancelled = true);
        root.timeAndExecute();
        assertEquals(List.of("run a"), context.log);
    }
}
