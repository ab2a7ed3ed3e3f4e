package com.dormerix.timer.fs;

import com.google.gson.Gson;
import com.dormerix.invoker.JSON;
import com.dormerix.timer.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes data fragments to a log file using an async queue-based approach.
 * Data is written as newline-delimited JSON.
 */
public class LogWriter {
    /**
     * The queue is unbounded, so write never blocks for capacity; a stalled writer thread lets it
     * grow without limit.
     */
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final Gson gson;
    private final String filename;

    /**
     * Creates a new LogWriter that writes to the specified file.
     * 
     * @param filename The base filename (without .jsonl extension) for the log file
     */
    public LogWriter(String filename) {
        // Only the static Gson from JSON.getGson() is used; the JSON instance is not read.
        JSON json = new JSON();
        this.gson = JSON.getGson();
        this.filename = filename;

        // Start the writer thread
        Thread writerThread = new Thread(this::processQueue, String.format("log-writer-%s", filename));
        // Daemon so a live writer never keeps the JVM running; fragments still queued at exit can
        // be lost.
        writerThread.setDaemon(true);
        writerThread.start();

        // Add shutdown hook to clean up the thread
        Runtime.getRuntime().addShutdownHook(new Thread(writerThread::interrupt));
    }

    /**
     * Writes a fragment to the log file.
     * The fragment is queued and will be written asynchronously.
     * 
     * @param fragment Any data fragment to write to the log
     */
    public void write(Object fragment) {
        try {
            // On interrupt the fragment is dropped and the interrupt flag is restored for the
            // caller.
            queue.put(fragment);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void processQueue() {
        File logFile = FileSystem.getFile(filename + ".jsonl");
        String logFilePath = logFile.getAbsolutePath();
        
        // Open file in append mode
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFilePath, true))) {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Object fragment = queue.take();
                    String json = gson.toJson(fragment);
                    writer.write(json);
                    writer.newLine();
                    // Flushing after each line means a crash loses at most the fragment being
                    // written.
                    writer.flush(); // Ensure fragments are immediately written
                } catch (InterruptedException e) {
                    // Restoring the flag ends the loop on its next check, which is how the
                    // shutdown hook stops the thread.
                    Thread.currentThread().interrupt();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            Logger.log("LogWriter", String.format("Warning! Could not open log for %s!", filename));
            e.printStackTrace();
        }
    }
}
