/*
 * Captures 16 kHz, 16-bit mono audio from a capture line on a daemon reader thread and cuts it
 * into one-minute WAV segments. startRecording opens the line and starts the reader, and
 * readSegments collects bytes until a segment fills, then hands it to writeSegment. stopRecording
 * stops the line and waits while the reader drains the rest and writes it as a final, shorter
 * segment. The volatile recording flag is the only state the synchronized start and stop calls
 * share with the reader. Each saved segment reaches the callback on the JavaFX thread, tagged with
 * the event id current when it was written.
 */
package com.dormerix.timer.audio;

import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.fs.FileSystem;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;

import javafx.application.Platform;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Records the default microphone in segments. Each segment is written as a WAV file in the data
 * folder and handed to the callback on the JavaFX thread.
 */
public class AudioRecorder {
    /**
     * Signed, little-endian, 16-bit mono at 16,000 frames a second, so a frame is 2 bytes and one
     * second of audio is 32,000 bytes.
     */
    private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);
    private static final int SEGMENT_SECONDS = 60;

    private final EventState eventState;
    private final Callback<UIAudioRecording> callback;
    /**
     * The reader thread reads this without a lock, so it must stay volatile for the stop to be
     * seen.
     */
    private volatile boolean recording = false;
    private TargetDataLine line;
    private Thread thread;

    public AudioRecorder(EventState eventState, Callback<UIAudioRecording> callback) {
        this.eventState = eventState;
        this.callback = callback;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Opens the default capture line and starts a daemon thread that reads it. If no line is
     * available the failure is logged and the recorder stays stopped.
     */
    public synchronized void startRecording() {
        // A second start while already running keeps the existing line and thread.
        if (recording) {
            return;
        }
        try {
            line = AudioSystem.getTargetDataLine(FORMAT);
            line.open(FORMAT);
            line.start();
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            Logger.log("AudioRecorder", "No microphone available: " + e.getMessage());
            // The flag stays false, so a later stopRecording returns at once instead of touching a
            // missing line.
            line = null;
            return;
        }
        recording = true;
        final TargetDataLine readLine = line;
        thread = new Thread(() -> readSegments(readLine), "AudioRecorderThread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the line and blocks until the last segment has been written.
     */
    public synchronized void stopRecording() {
        if (!recording) {
            return;
        }
        // Cleared before the line is stopped, so the reader leaves its loop at the first empty
        // read after the line drains.
        recording = false;
        line.stop();
        try {
            // Joining lets the reader write its last partial segment before the line is closed
            // under it.
            thread.join();
        } catch (InterruptedException e) {
            // An interrupted join restores the interrupt flag and still closes the line.
            Thread.currentThread().interrupt();
        }
        line.close();
        line = null;
        thread = null;
    }

    public void shutdown() {
        stopRecording();
    }

    private void readSegments(TargetDataLine readLine) {
        int frameSize = FORMAT.getFrameSize();
        // 16,000 frames × 2 bytes × 60 seconds gives 1,920,000 bytes per segment.
        int segmentBytes = (int) (FORMAT.getFrameRate() * frameSize * SEGMENT_SECONDS);
        // A tenth of a second per read: 1,600 frames × 2 bytes = 3,200 bytes, a whole number of
        // frames.
        byte[] buffer = new byte[(int) (FORMAT.getFrameRate() / 10) * frameSize];
        ByteArrayOutputStream segment = new ByteArrayOutputStream();
        String createdAt = Dates.formatForServer(LocalDateTime.now());
        while (true) {
            int n = readLine.read(buffer, 0, buffer.length);
            if (n > 0) {
                segment.write(buffer, 0, n);
            }
            // A segment ends at the first read that brings it to segmentBytes or more.
            if (segment.size() >= segmentBytes) {
                writeSegment(segment.toByteArray(), createdAt);
                segment.reset();
                // The next segment's start is taken after the write, so it includes the time spent
                // writing.
                createdAt = Dates.formatForServer(LocalDateTime.now());
            }
            // After stop, the line returns what it still holds; an empty read means it is drained.
            if (!recording && n <= 0) {
                break;
            }
        }
        // The tail left after the stop is saved only if it holds any bytes.
        if (segment.size() > 0) {
            writeSegment(segment.toByteArray(), createdAt);
        }
    }

    private void writeSegment(byte[] data, String createdAt) {
        // Read at write time, so a segment is filed under whatever event is current when it fills.
        long eventId = eventState.eventId;
        File file = FileSystem.getFile("audio-" + eventId + "-" + System.currentTimeMillis() + ".wav");
        // The frame count is the byte count divided by 2, the frame size in FORMAT.
        AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(data), FORMAT, data.length / FORMAT.getFrameSize());
        try {
            AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file);
        } catch (IOException e) {
            Logger.log("AudioRecorder", "Failed to write audio segment " + file + ": " + e.getMessage());
            // A failed write drops the segment and the callback is not called.
            return;
        }
        UIAudioRecording recording = new UIAudioRecording(eventId, file.getAbsolutePath(), createdAt);
        Platform.runLater(() -> callback.call(recording));
    }
}
