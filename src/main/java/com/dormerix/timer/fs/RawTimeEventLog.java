/*
 * Persists raw time event records to a per-event jsonl file on a daemon worker thread, and
 * forwards each written record to listeners on the JavaFX application thread. Callers hand records
 * to enqueue, which only places them on a queue; the worker takes them in order, finishes and
 * numbers each one, appends it as one JSON line, flushes, then dispatches it. Sequence numbers
 * continue from the count of records already in the file. close stops the worker and drops the
 * shutdown hook that would otherwise interrupt it at exit.
 */
package com.dormerix.timer.fs;

import com.google.gson.Gson;
import com.dormerix.invoker.JSON;
import com.dormerix.timer.Logger;
import com.dormerix.timer.auto_timing.RawTimeEventRecord;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedTransferQueue;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Log for raw time events. Events are persisted to a jsonl
 * file and optionally dispatched to listeners on the JavaFX application thread.
 */
public class RawTimeEventLog {
    /**
     * Unbounded, so offer in enqueue never blocks the caller.
     */
    private final BlockingQueue<RawTimeEventRecord> queue = new LinkedTransferQueue<>();
    /**
     * Copy-on-write lets listeners be added or removed from any thread while dispatch iterates
     * over a stable snapshot.
     */
    private final CopyOnWriteArrayList<Consumer<RawTimeEventRecord>> listeners = new CopyOnWriteArrayList<>();
    private final Gson gson;
    private final long eventId;
    private final Thread worker;
    /**
     * Kept so close can unregister the same hook instance.
     */
    private final Thread shutdownHook;

    public RawTimeEventLog(long eventId) {
        JSON json = new JSON();
        this.gson = JSON.getGson();
        this.eventId = eventId;

        worker = new Thread(this::processQueue, "raw-time-event-log-" + eventId);
        worker.setDaemon(true);
        worker.start();

        shutdownHook = new Thread(worker::interrupt);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Stops processing additional log entries and removes the shutdown hook.
     */
    public void close() {
        // Ends the worker loop once its current record is done; records still queued after that
        // are not written.
        worker.interrupt();
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException ignored) {
            // Shutdown in progress, hook already being executed
        }
    }

    /**
     * Enqueues a record for persistence.
     */
    public void enqueue(RawTimeEventRecord record) {
        queue.offer(record);
    }

    /**
     * Adds a listener that will receive newly enqueued records on the JavaFX
     * application thread.
     */
    public void addListener(Consumer<RawTimeEventRecord> listener) {
        listeners.add(listener);
    }

    /**
     * Removes a previously registered listener.
     */
    public void removeListener(Consumer<RawTimeEventRecord> listener) {
        listeners.remove(listener);
    }

    private void processQueue() {
        // Determine the starting sequence number based on existing records
        int[] recordCount = { 0 };
        RawTimeEventLogReader reader = new RawTimeEventLogReader("raw-time-events-" + eventId);
        // Seeds numbering from what is already on disk: a file with 3 parseable records makes the
        // next seq 3. Blank or unparseable lines are not counted.
        reader.processEvents(record -> recordCount[0]++);
        int nextSequence = recordCount[0];

        String logFilePath = FileSystem.getFile("raw-time-events-" + eventId + ".jsonl").getAbsolutePath();

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFilePath, true))) {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    RawTimeEventRecord record = queue.take();
                    record.build();
                    // nextSequence is touched only by this worker thread, so seq values follow
                    // write order.
                    record.seq = nextSequence++;
                    writer.write(gson.toJson(record));
                    writer.newLine();
                    writer.flush();
                    // Runs after the flush, so listeners only see records already on disk.
                    dispatch(record);
                } catch (InterruptedException e) {
                    // Restoring the flag makes the while condition end the loop.
                    Thread.currentThread().interrupt();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            Logger.log("RawTimeEventLog", String.format("Warning! Could not open raw time events log for %s!", eventId));
            e.printStackTrace();
        }
    }

    private void dispatch(RawTimeEventRecord record) {
        if (listeners.isEmpty()) {
            return;
        }

        // Listeners run on the JavaFX thread; one that throws is logged and the rest still run.
        Platform.runLater(() -> {
            for (Consumer<RawTimeEventRecord> listener : listeners) {
                try {
                    listener.accept(record);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
