/*
 * Fetches the vehicles that the given entries reference but the EventState does not hold. It works
 * from a SyncRequestContext plus an explicit entry list and state, not from a fetch request, and
 * it finds the missing IDs with the static helper in GetVehiclesJob. Missing IDs become a chain of
 * GetVehicleJob instances linked through next(), and only the first is started. The callback of
 * the last-created job resolves this job with the vehicles gathered, while progress follows the
 * count of finished jobs.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;
import com.dormerix.timer.state.SyncRequestContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Sync counterpart to {@link GetVehiclesJob}. Determines which entry-referenced vehicles
 * are not yet known (not in any competitor's vehicle list or globalVehicles) and fetches
 * each from the server via {@link GetVehicleJob}.
 */
public class GetVehiclesJobSync extends RequestJob<SyncRequestContext, List<UIVehicle>>
{
    /**
     * Entries and state are kept from construction and read only when execute runs, so state
     * changes made in between decide which IDs count as missing.
     */
    private final List<UIEventEntry> entries;
    private final EventState state;

    private GetVehicleJob root = null;
    private int jobCount = 0;
    private int jobsDone = 0;

    public GetVehiclesJobSync(SyncRequestContext context, List<UIEventEntry> entries, EventState state)
    {
        super("vehicles-sync", context);
        this.entries = entries;
        this.state = state;
    }

    @Override
    public GetVehiclesJobSync execute()
    {
        try
        {
            Set<Long> missingIds = GetVehiclesJob.collectMissingVehicleIds(entries, state);

            GetVehicleJob prev = null;
            jobCount = missingIds.size();
            final List<UIVehicle> vehicles = new ArrayList<>(missingIds.size());
            Iterator<Long> iter = missingIds.iterator();
            while (iter.hasNext())
            {
                long id = iter.next();
                // Taken before the job is built, from the set's iteration order, so exactly one
                // job resolves the whole fetch; resolutions with a null vehicle are left out of
                // the list.
                final boolean isLast = !iter.hasNext();
                GetVehicleJob job = new GetVehicleJob(this.request, id);
                job.setOnDone((resolution) ->
                {
                    jobsDone++;
                    setProgress(((float)jobsDone / jobCount) * 100);
                    if (resolution.result != null)
                    {
                        vehicles.add(resolution.result);
                    }
                    if (isLast)
                    {
                        this.sendMessage(String.format("Done getting vehicles (%s)...", vehicles.size()));
                        resolve(new RequestJobResult<>(true, vehicles));
                    }
                });

                if (prev == null)
                {
                    root = job;
                }
                else
                {
                    prev.next(job);
                }

                prev = job;
            }

            if (root != null)
            {
                root.timeAndExecute();
            }
            else
            {
                // With no missing IDs, progress jumps to 100 and an empty list resolves
                // immediately.
                setProgress(100);
                resolve(new RequestJobResult<>(true, vehicles));
            }
        }
        catch (Throwable error)
        {
            error.printStackTrace();
            reject();
        }
        return this;
    }

    @Override
    public boolean isDone()
    {
        return jobsDone == jobCount;
    }
}
