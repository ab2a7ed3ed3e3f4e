package com.dormerix.timer.fs;

import com.google.gson.Gson;
import com.dormerix.invoker.JSON;
import com.dormerix.timer.Logger;
import com.dormerix.timer.auto_timing.RawTimeEventRecord;
import com.dormerix.timer.state.EventState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

/**
 * Reads RawTimeEventRecord entries from a .jsonl log file and passes them to a consumer.
 */
public class RawTimeEventLogReader {
    private final String filename;
    private final Gson gson;

    /**
     * Creates a reader for the given log file.
     * @param filename The base filename (without .jsonl extension) to read from
     */
    public RawTimeEventLogReader(String filename) {
        // Only the static Gson from JSON.getGson() is used; the JSON instance is not read.
        JSON json = new JSON();
        this.gson = JSON.getGson();
        this.filename = filename;
    }

    /**
     * Creates a RawTimeEventLogReader for an event's raw time events log file.
     * @param eventState The event state containing the event ID
     * @return A RawTimeEventLogReader instance for the event's log file
     */
    public static RawTimeEventLogReader forEvent(EventState eventState) {
        // This name must match the file RawTimeEventLog writes, raw-time-events-<eventId>.jsonl.
        return new RawTimeEventLogReader("raw-time-events-" + eventState.eventId);
    }

    /**
     * Processes all records in the log file, calling the consumer for each record.
     * If the log file doesn't exist, does nothing.
     *
     * @param consumer Consumer to call with each RawTimeEventRecord
     */
    public void processEvents(Consumer<RawTimeEventRecord> consumer) {
        File logFile = FileSystem.getFile(filename + ".jsonl");
        String logFilePath = logFile.getAbsolutePath();

        // Missing file means zero records, which RawTimeEventLog relies on to start sequence
        // numbers at 0.
        if (!Files.exists(Paths.get(logFilePath))) {
            return;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(logFilePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped and not passed to Gson or counted.
                if (line.trim().isEmpty()) {
                    continue;
                }

                // A bad line is logged and skipped, so it is left out of any count the consumer
                // keeps.
                try {
                    RawTimeEventRecord record = gson.fromJson(line, RawTimeEventRecord.class);
                    // A null parse result is dropped without logging.
                    if (record != null) {
                        consumer.accept(record);
                    }
                } catch (Exception e) {
                    Logger.log("RawTimeEventLogReader", String.format("Failed to parse log line: %s", line));
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            Logger.log("RawTimeEventLogReader", String.format("Error reading log file: %s", logFilePath));
            e.printStackTrace();
        }
    }
}
