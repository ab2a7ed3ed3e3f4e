package com.dormerix.timer.fs;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The single background thread that writes saved state to disk, one task at a time in the order
 * given. At exit it finishes the writes already queued.
 */
public class PersistTaskRunner {
    private static PersistTaskRunner instance;

    /**
     * One thread runs tasks in submission order. waitForPending relies on that.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "persist-writer");
        // A daemon, so it never blocks exit. The shutdown hook finishes queued writes instead.
        thread.setDaemon(true);
        return thread;
    });

    private PersistTaskRunner() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            executor.shutdown();
            try {
                // Queued writes get at most 10 seconds at exit; anything still pending after that
                // is lost.
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }));
    }

    public static synchronized PersistTaskRunner getInstance() {
        if (instance == null) {
            instance = new PersistTaskRunner();
        }
        return instance;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    /** Returns once every task submitted before this call has run. */
    public void waitForPending() {
        // An empty task completes only after every task queued ahead of it.
        waitFor(submit(() -> {}));
    }

    static void waitFor(Future<?> future) {
        try {
            future.get();
        } catch (InterruptedException e) {
            // When interrupted, this returns without waiting and keeps the interrupt flag set.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A failing task's cause is rethrown unchecked.
            throw new RuntimeException(e.getCause());
        }
    }
}
