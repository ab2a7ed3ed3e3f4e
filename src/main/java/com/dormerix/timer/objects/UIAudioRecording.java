package com.dormerix.timer.objects;

import com.dormerix.model.AudioSegmentSchema;
import com.dormerix.timer.ui.Dates;

import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI wrapper for AudioSegmentSchema with UI-specific state.
 * Handles optimistic updates with a local ID and local file paths.
 */
public class UIAudioRecording {

    /**
     * Null only after gson's no-arg constructor; every getter and setter below checks for that.
     */
    private AudioSegmentSchema audioSegment;

    // Identifier used by the UI, both before and after the record is saved to the server.
    @NotNull private ID id;

    // this is where the recording exists in the file system;
    private transient String localFilePath;

    // True if this element is queued up to be committed to the server.
    public boolean isPendingCommit;

    /**
     * ONLY used by gson deserialization.
     */
    private UIAudioRecording() {
        id = null;
        audioSegment = null;
    }

    /**
     * Create a new UI-only recording (not yet saved to server).
     */
    public UIAudioRecording(long eventId, String localFilePath, String createdAt) {
        // A new local ID stands in until the server assigns one.
        this.id = new ID();
        this.localFilePath = localFilePath;
        this.audioSegment = new AudioSegmentSchema();
        this.audioSegment.setEventId(eventId);
        this.audioSegment.setCreatedAt(createdAt);
        this.isPendingCommit = false;
    }

    /**
     * Create a UI wrapper for a saved recording.
     */
    public UIAudioRecording(AudioSegmentSchema audioSegment) {
        this.audioSegment = audioSegment;
        this.id = new ID(audioSegment.getId());
        this.isPendingCommit = false;
    }

    /**
     * Update this UIAudioRecording with data from another instance.
     */
    public void updateFrom(UIAudioRecording other) {
        this.audioSegment = other.audioSegment;
        // Takes over the other object's ID as well, unlike UICompClass.updateFrom, which keeps its
        // own.
        this.id = other.id;
        // Don't copy localFilePath or isPendingCommit from other
    }

    /**
     * Update this wrapper with server data.
     */
    public void updateFrom(AudioSegmentSchema serverRecording) {
        this.audioSegment = serverRecording;
        // A server record with no id leaves the current local ID as it is.
        if (serverRecording.getId() != null) {
            this.id = new ID(serverRecording.getId());
        }
    }

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    // ==================== Delegate methods to audioSegment ====================

    public long getEventId() {
        // Gives 0 when there is no segment or no event id.
        return (audioSegment != null && audioSegment.getEventId() != null)
            ? audioSegment.getEventId()
            : 0;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getFilename() {
        return audioSegment != null ? audioSegment.getFilename() : null;
    }

    public void setFilename(String filename) {
        if (audioSegment != null) {
            audioSegment.setFilename(filename);
        }
    }

    public String getStatus() {
        return audioSegment != null ? audioSegment.getStatus() : null;
    }

    public void setStatus(String status) {
        if (audioSegment != null) {
            audioSegment.setStatus(status);
        }
    }

    public String getTranscription() {
        return audioSegment != null ? audioSegment.getTranscription() : null;
    }

    public String getErrorMessage() {
        return audioSegment != null ? audioSegment.getErrorMessage() : null;
    }

    public String getCreatedAt() {
        return audioSegment != null ? audioSegment.getCreatedAt() : null;
    }

    public String getUpdatedAt() {
        return audioSegment != null ? audioSegment.getUpdatedAt() : null;
    }

    @Nullable
    public Long getServerId() {
        return audioSegment != null ? audioSegment.getId() : null;
    }

    public void setServerId(Long serverId) {
        // Does nothing when there is no segment, so neither the ID nor the server id changes.
        if (audioSegment != null) {
            audioSegment.setId(serverId);
            this.id = new ID(serverId);
        }
    }

    // ==================== UI helper methods ====================

    public boolean isSaved() {
        // Saved means the server has assigned an id.
        return getServerId() != null;
    }

    public boolean hasLocalFile() {
        return localFilePath != null;
    }

    /**
     * Format for human-readable display in lists.
     * Shows "Audio recorded at [time] on [date]".
     */
    public String toReadable() {
        String createdAt = getCreatedAt();
        if (createdAt != null) {
            // Any failure to parse or format the date gives the plain fallback text instead of an
            // exception.
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("h:mm a 'on' MMM d");
                return "Audio recorded at " + Dates.serverToLocal(createdAt).format(formatter);
            } catch (Exception e) {
                return "Audio recording";
            }
        }
        return "Audio recording";
    }

    @Override
    public String toString() {
        return toReadable();
    }
}
