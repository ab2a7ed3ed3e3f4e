/*
 * Fetches competitor records for a set of driver IDs one after another, adds each success to the
 * event state's competitor map, and reports progress and the outcome through a callback.
 * fetchMissingDriversAsync runs fetchMissingDrivers on a daemon thread. Each job's resolve starts
 * the next job, so only one fetch is in flight at a time. completeRequest ends the chain once,
 * either when the list runs out or after a cancel. Callback calls are posted to the JavaFX thread
 * with Platform.runLater, except the empty-set shortcut in fetchMissingDriversAsync, which calls
 * the callback directly.
 */
package com.dormerix.timer.state;

import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.state.fetch.GetCompetitorJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;

/**
 * SyncRequestContext implementation for fetching missing drivers that aren't in the current EventState.
 * This uses the existing GetCompetitorJob infrastructure but provides progress feedback during the
 * potentially time-consuming process of fetching multiple missing drivers.
 */
public class MissingDriverFetchRequest implements SyncRequestContext {

    public interface MissingDriverFetchCallback {
        void onProgress(String message, int current, int total);
        void onComplete(List<UICompetitor> fetchedCompetitors, int successCount, int failedCount);
        void onFailed(String errorMessage);
    }

    private final EventState eventState;
    private final Set<ID> missingDriverIds;
    private final MissingDriverFetchCallback callback;
    /**
     * Cancellation is checked only between jobs, so a fetch already started still resolves and is
     * stored.
     */
    private boolean cancelled = false;
    private boolean completed = false;
    private int totalDrivers = 0;
    private int fetchedDrivers = 0;
    private final List<UICompetitor> fetchedCompetitors = new ArrayList<>();

    public MissingDriverFetchRequest(EventState eventState, Set<ID> missingDriverIds, MissingDriverFetchCallback callback) {
        this.eventState = eventState;
        // The private copy is never modified afterwards, so its array order stays the same on
        // every toArray call, and index i always maps to the same ID.
        this.missingDriverIds = new HashSet<>(missingDriverIds);
        this.callback = callback;
        this.totalDrivers = missingDriverIds.size();
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Starts fetching all missing drivers one by one
     */
    public void fetchMissingDrivers() {
        if (missingDriverIds.isEmpty()) {
            Platform.runLater(() -> {
                callback.onComplete(Collections.emptyList(), 0, 0);
            });
            return;
        }

        // Notify that we're starting
        Platform.runLater(() -> {
            callback.onProgress("Starting to fetch missing drivers...", 0, totalDrivers);
        });

        // Create individual fetch jobs for each missing driver
        List<GetCompetitorJob> jobs = new ArrayList<>();
        // These jobs are not executed themselves. The list only gives the count that bounds
        // executeJobsSequentially.
        for (ID driverId : missingDriverIds) {
            jobs.add(new GetCompetitorJob(this, driverId) {
                @Override
                public void resolve(RequestJobResult<GetCompetitorSchema> result) {
                    handleDriverFetchResult(driverId, result);
                }
            });
        }

        // Execute jobs sequentially
        executeJobsSequentially(jobs, 0);
    }

    private void executeJobsSequentially(List<GetCompetitorJob> jobs, int currentIndex) {
        // Past the last index, or once cancelled, the chain ends. With 3 drivers, index 3 triggers
        // completion.
        if (cancelled || currentIndex >= jobs.size()) {
            completeRequest();
            return;
        }

        GetCompetitorJob currentJob = jobs.get(currentIndex);
        
        // Override sendMessage to provide progress updates
        GetCompetitorJob wrappedJob = new GetCompetitorJob(this, 
                missingDriverIds.toArray(new ID[0])[currentIndex]) {
            @Override
            public void resolve(RequestJobResult<GetCompetitorSchema> result) {
                handleDriverFetchResult(MissingDriverFetchRequest.this.missingDriverIds.toArray(new ID[0])[currentIndex], result);
                // Move to next job
                executeJobsSequentially(jobs, currentIndex + 1);
            }

            @Override
            public void sendMessage(String message) {
                // Update progress for this specific driver
                int currentProgress = currentIndex + 1;
                Platform.runLater(() -> {
                    MissingDriverFetchRequest.this.callback.onProgress(message, currentProgress,
                            MissingDriverFetchRequest.this.totalDrivers);
                });
            }
        };

        wrappedJob.timeAndExecute();
    }

    private void handleDriverFetchResult(ID driverId, RequestJobResult<GetCompetitorSchema> result) {
        // Counts every attempt, whether it succeeded or failed.
        fetchedDrivers++;
        
        if (result.success && result.result != null) {
            UICompetitor fetchedCompetitor = new UICompetitor(result.result);
            fetchedCompetitors.add(fetchedCompetitor);
            
            // Add the competitor to the current EventState
            if (eventState.competitorsById == null) {
                eventState.competitorsById = new HashMap<>();
            }
            // Keyed by the ID of the returned competitor, not by the requested driverId.
            eventState.competitorsById.put(fetchedCompetitor.getId(), fetchedCompetitor);
            
            Platform.runLater(() -> {
                callback.onProgress("Fetched driver: " + fetchedCompetitor.getName(), fetchedDrivers, totalDrivers);
            });
        } else {
            Platform.runLater(() -> {
                callback.onProgress("Failed to fetch driver " + driverId.id, fetchedDrivers, totalDrivers);
            });
        }
    }

    private void completeRequest() {
        if (completed) return;
        completed = true;

        int successCount = fetchedCompetitors.size();
        // Anything not fetched counts as failed. For example, 5 drivers with 3 successes gives 2
        // failed.
        int failedCount = totalDrivers - successCount;

        Platform.runLater(() -> {
            // cancelled is read when the posted task runs, not when it is posted, so the cancelled
            // branch wins even if cancel comes in just before.
            if (cancelled) {
                callback.onFailed("Driver fetch was cancelled");
            } else {
                callback.onComplete(fetchedCompetitors, successCount, failedCount);
            }
        });
    }

    // SyncRequestContext implementation
    @Override
    public void handleFailed() {
        // Does not set completed, so a later completeRequest can still report completion.
        Platform.runLater(() -> {
            callback.onFailed("Network error while fetching drivers");
        });
    }

    @Override
    public void sendMessage(String message) {
        Platform.runLater(() -> {
            // Uses the count of attempts so far as the progress value, not the index of a specific
            // job.
            callback.onProgress(message, fetchedDrivers, totalDrivers);
        });
    }

    @Override
    public void recalculateBroadcastProgress() {
        // Not needed for this request
    }

    /**
     * Static convenience method to fetch missing drivers asynchronously
     */
    public static void fetchMissingDriversAsync(EventState eventState, Set<ID> missingDriverIds, MissingDriverFetchCallback callback) {
        if (missingDriverIds.isEmpty()) {
            // Called directly on the caller's thread, not through Platform.runLater.
            callback.onComplete(Collections.emptyList(), 0, 0);
            return;
        }

        MissingDriverFetchRequest request = new MissingDriverFetchRequest(eventState, missingDriverIds, callback);
        
        // Execute in a background thread
        Thread fetchThread = new Thread(() -> {
            // Only exceptions that escape fetchMissingDrivers on this thread reach onFailed.
            try {
                request.fetchMissingDrivers();
            } catch (Exception e) {
                Platform.runLater(() -> {
                    callback.onFailed("Error fetching drivers: " + e.getMessage());
                });
            }
        });
        // As a daemon thread, it does not keep the JVM running if the app exits mid-fetch.
        fetchThread.setDaemon(true);
        fetchThread.start();
    }
}
