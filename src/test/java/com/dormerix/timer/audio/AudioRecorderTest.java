/*
 * Checks that AudioRecorder, after recording for about half a second, hands its segment to the
 * callback on the JavaFX thread. The segment must carry the event id and a creation time, and
 * point at a readable audio file of plausible length that holds some non-zero samples.
 */
package com.dormerix.timer.audio;

import com.dormerix.timer.UiFixture;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.state.EventState;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs against the stand-in microphone under stubs/ when the machine has none. */
class AudioRecorderTest {

    @BeforeAll
    static void startToolkit() {
        // The recorder hands segments over on the FX thread, so the toolkit must run first;
        // startFx also copes with a toolkit another test already started.
        UiFixture.startFx();
    }

    @Test
    void stopWritesTheRecordedSegmentAndHandsItOverOnTheFxThread() throws Exception {
        CompletableFuture<UIAudioRecording> segment = new CompletableFuture<>();
        // Called off the FX thread, the callback fails the future instead of completing it, so the
        // get below throws rather than passing.
        AudioRecorder recorder = new AudioRecorder(new EventState(42), r -> {
            if (Platform.isFxApplicationThread()) {
                segment.complete(r);
            } else {
                segment.completeExceptionally(new AssertionError("called back off the FX thread"));
            }
        });
        recorder.startRecording();
        assertTrue(recorder.isRecording());
        // The length check below allows 0.3 to 2 seconds, leaving slack around this 0.5 s.
        Thread.sleep(500);
        recorder.stopRecording();
        assertFalse(recorder.isRecording());

        UIAudioRecording recording = segment.get(5, TimeUnit.SECONDS);
        assertEquals(42, recording.getEventId());
        assertTrue(recording.getCreatedAt() != null);
        File file = new File(recording.getLocalFilePath());
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            // Frames divided by frames per second; for example, 22050 frames at 44100 per second
            // gives 0.5 s.
            float seconds = in.getFrameLength() / in.getFormat().getFrameRate();
            assertTrue(seconds > 0.3 && seconds < 2, "recorded " + seconds + " s");
            byte[] data = in.readAllBytes();
            boolean sound = false;
            // Any non-zero byte counts as sound, so only a file of all zero bytes fails.
            for (byte b : data) {
                sound |= b != 0;
            }
            assertTrue(sound, "segment holds only silence");
        } finally {
            // The recording is deleted even when an assertion fails.
            file.delete();
        }
    }
}
