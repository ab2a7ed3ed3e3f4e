package com.dormerix.timer.fs;

import com.google.gson.Gson;
import com.dormerix.invoker.JSON;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

/**
 * Reads AppEvent entries from a .jsonl log file and passes them to a consumer.
 */
public class LogReader {
    private final String filename;
    private final Gson gson;

    /**
     * Creates a reader for the given log file.
     * @param filename The base filename (without .jsonl extension) to read from
     */
    public LogReader(String filename) {
        // The JSON instance is never read; the Gson comes from the static JSON.getGson(), so every
        // reader shares its configuration.
        JSON json = new JSON();
        this.gson = JSON.getGson();
        this.filename = filename;
    }

    /**
     * Creates a LogReader for an event's log file.
     * @param eventState The event state containing the event ID
     * @return A LogReader instance for the event's log file
     */
    public static LogReader forEvent(EventState eventState) {
        return new LogReader("log-" + eventState.eventId);
    }

    /**
     * Processes all events in the log file, calling the consumer for each event.
     * If the log file doesn't exist, logs a message and does nothing.
     *
     * @param consumer Consumer to call with each AppEvent
     */
    public void processEvents(Consumer<AppEvent> consumer) {
        // The file is resolved by FileSystem.getFile on each call, so a file created after
        // construction is still picked up.
        File logFile = FileSystem.getFile(filename + ".jsonl");
        String logFilePath = logFile.getAbsolutePath();

        // A missing file is not an error: the consumer is simply never called.
        if (!Files.exists(Paths.get(logFilePath))) {
            Logger.log("LogReader", String.format("Log file does not exist: %s", logFilePath));
            return;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(logFilePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines, including a trailing newline at end of file, are skipped so they do
                // not reach Gson.
                if (line.trim().isEmpty()) {
                    continue;
                }

                // A bad line is logged and skipped and reading carries on, so one corrupt entry
                // does not hide the rest of the log. Exceptions thrown by the consumer are caught
                // here too.
                try {
                    AppEvent event = gson.fromJson(line, AppEvent.class);
                    // Gson can return null for some input, such as a literal null line; such lines
                    // are dropped quietly.
                    if (event != null) {
                        consumer.accept(event);
                    }
                } catch (Exception e) {
                    Logger.log("LogReader", String.format("Failed to parse log line: %s", line));
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            Logger.log("LogReader", String.format("Error reading log file: %s", logFilePath));
            e.printStackTrace();
        }
    }
}
