/*
 * Fetches every competitor that event entries refer to but the event state lacks, and resolves
 * with the schemas that came back. collectMissingCompetitorIds picks the IDs. execute builds one
 * GetCompetitorJob per ID, links them with next() into a single chain and starts only its head.
 * Each per-ID callback bumps jobsDone against jobCount for progress and adds non-null results to a
 * shared list. The job built last resolves this job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetCompetitorsJob extends RequestJob<AppStateFetchRequest, List<GetCompetitorSchema>> {
    /**
     * Head of the chain of per-ID jobs; it stays null when no ID is missing, which selects the
     * immediate-resolve branch in execute.
     */
    GetCompetitorJob root = null;
    int jobCount = 0;
    int jobsDone = 0;

    public GetCompetitorsJob(
            AppStateFetchRequest appStateFetchRequest
    ) {
        super("competitors", appStateFetchRequest);
    }

    /**
     * Collects driver, co-driver and registrant IDs that are set, not local and not found in
     * state. A null entries list gives an empty set. The set merges repeats as far as ID equality
     * allows, so a competitor who drives one entry and registers another is fetched once.
     */
    public static Set<ID> collectMissingCompetitorIds(List<UIEventEntry> entries, EventState state) {
        Set<ID> missingIds = new HashSet<>();
        if (entries != null) {
            for (UIEventEntry entry : entries) {
                ID driverId = entry.getDriverId();
                if (driverId != null && entry.getDriver(state) == null && !driverId.isLocal()) {
                    missingIds.add(driverId);
                }

                ID coDriverId = entry.getCoDriverId();
                if (coDriverId != null && entry.getCoDriver(state) == null && !coDriverId.isLocal()) {
                    missingIds.add(coDriverId);
                }

                ID registrantId = entry.getRegistrantId();
                if (registrantId != null && UICompetitor.getById(state, registrantId) == null && !registrantId.isLocal()) {
                    missingIds.add(registrantId);
                }
            }
        }

        return missingIds;
    }

    @Override
    public GetCompetitorsJob execute() {
        try {
            Set<ID> missingIds = collectMissingCompetitorIds(request.entries, request.state);
            GetCompetitorJob lastJob = null;
            jobCount = missingIds.size();
            List<GetCompetitorSchema> outputCompetitors = new ArrayList<>(missingIds.size());

            int index = 0;
            for (ID id : missingIds) {
                // Fixed per job from the same iteration order used to build the chain. With 3 IDs
                // the indices are 0, 1 and 2, and only the job at index 2 resolves this job.
                boolean isLast = index == missingIds.size() - 1;
                index++;

                // request is handed over as the SyncRequestContext that GetCompetitorJob takes.
                GetCompetitorJob job = new GetCompetitorJob(request, id);
                job.setOnDone(result -> {
                    jobsDone++;
                    // Overall progress by finished lookups, e.g. 2 of 4 done gives 50.
                    setProgress((float) jobsDone / (float)jobCount * 100.0f);
                    // Failed lookups resolve with a null result and are dropped here, so the
                    // output can hold fewer schemas than jobCount.
                    if (result.result != null) {
                        outputCompetitors.add(result.result);
                    }
                    if (isLast) {
                        sendMessage(String.format("Done getting event competitors (%s)...", outputCompetitors.size()));
                        resolve(new RequestJobResult<>(true, outputCompetitors));
                    }
                });

                if (lastJob == null) {
                    root = job;
                } else {
                    lastJob.next(job);
                }
                lastJob = job;
            }

            if (root != null) {
                root.timeAndExecute();
            } else {
                // No missing IDs: resolve at once with the empty list and full progress.
                setProgress(100.0f);
                resolve(new RequestJobResult<>(true, outputCompetitors));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            reject();
        }

        return this;
    }

    @Override
    public boolean isDone() {
        // Compares finished per-ID callbacks with the number of IDs found in execute.
        return jobsDone == jobCount;
    }
}
