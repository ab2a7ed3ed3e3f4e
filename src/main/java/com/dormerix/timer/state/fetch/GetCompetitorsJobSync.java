/*
 * Runs the same competitor backfill as GetCompetitorsJob under a SyncRequestContext. The entries
 * and EventState come through the constructor instead of from the request. It reuses the static ID
 * collector and chains one GetCompetitorJob per missing ID from a root. It resolves with the
 * gathered schemas when the job built last completes. When nothing is missing it resolves at once
 * with an empty list.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;
import com.dormerix.timer.state.SyncRequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GetCompetitorsJobSync extends RequestJob<SyncRequestContext, List<GetCompetitorSchema>> {
    private GetCompetitorJob root = null;
    private int jobCount = 0;
    private int jobsDone = 0;

    /**
     * Only read, to find which competitor IDs are absent from state; a null list means nothing is
     * fetched.
     */
    private final List<UIEventEntry> entries;
    private final EventState state;

    public GetCompetitorsJobSync(
            SyncRequestContext syncRequestContext,
            List<UIEventEntry> entries,
            EventState state
    ) {
        super("competitors-sync", syncRequestContext);
        this.entries = entries;
        this.state = state;
    }

    @Override
    public GetCompetitorsJobSync execute() {
        try {
            Set<ID> missingIds = GetCompetitorsJob.collectMissingCompetitorIds(entries, state);
            GetCompetitorJob lastJob = null;
            jobCount = missingIds.size();
            List<GetCompetitorSchema> outputCompetitors = new ArrayList<>(missingIds.size());

            int index = 0;
            for (ID id : missingIds) {
                // Only the job built last in this loop, which is also the tail of the chain,
                // resolves this job.
                boolean isLast = index == missingIds.size() - 1;
                index++;

                GetCompetitorJob job = new GetCompetitorJob(super.request, id);
                job.setOnDone(result -> {
                    jobsDone++;
                    // e.g. 1 of 4 lookups done gives 25.
                    setProgress((float) jobsDone / (float)jobCount * 100.0f);
                    // A null result marks a failed lookup and is left out of the output.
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
                // Empty set: no chain exists, so resolve here with full progress.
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
        // True once the count of finished per-ID callbacks matches the number of missing IDs.
        return jobsDone == jobCount;
    }
}
