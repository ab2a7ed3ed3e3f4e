/*
 * Finds the remote vehicle IDs that a fetch request's entries point to but that its competitor
 * vehicle lists and global vehicles do not hold, then fetches each one with its own GetVehicleJob.
 * The per-vehicle jobs are linked one after another through next(), and only the first is started.
 * Their callbacks share the jobsDone counter and one result list. The job resolves with that list
 * when the callback of the job created last runs, or at once with an empty list when nothing is
 * missing. The static helper runs the same search against an EventState.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GetVehiclesJob extends RequestJob<AppStateFetchRequest, List<UIVehicle>>
{
    /**
     * First job of the chain; it stays null when no vehicle is missing, which selects the
     * immediate-resolve branch in execute.
     */
    GetVehicleJob root = null;
    /**
     * Number of per-vehicle jobs created; it is the progress denominator and, with jobsDone, the
     * test in isDone.
     */
    int jobCount = 0;
    int jobsDone = 0;

    public GetVehiclesJob(AppStateFetchRequest request)
    {
        super("vehicles", request);
    }

    /**
     * Returns the set of remote vehicle IDs referenced by the given entries that are not
     * known yet (not in any competitor's vehicle list or globalVehicles).
     */
    public static Set<Long> collectMissingVehicleIds(List<UIEventEntry> entries, EventState state)
    {
        // Known IDs are gathered first so that the scan over entries becomes a set lookup.
        Set<Long> existing = new HashSet<>();
        for (List<UIVehicle> l : state.vehiclesByCompetitor.values())
        {
            for (UIVehicle v : l)
            {
                existing.add(v.getId().id);
            }
        }
        for (UIVehicle v : state.globalVehicles)
        {
            existing.add(v.getId().id);
        }
        Set<Long> missing = new HashSet<>();
        if (entries != null)
        {
            for (UIEventEntry e : entries)
            {
                ID vehicleId = e.getVehicleId();
                // Local IDs and IDs with no numeric value are skipped; because the result is a
                // set, three entries sharing remote vehicle 42 yield a single 42.
                if (vehicleId != null && !vehicleId.isLocal() && vehicleId.id != null && !existing.contains(vehicleId.id))
                {
                    missing.add(vehicleId.id);
                }
            }
        }
        return missing;
    }

    @Override
    public GetVehiclesJob execute()
    {
        try
        {
            //  Collect IDs of vehicles that are already known.
            Set<Long> existing = new HashSet<>();
            for (List<UIVehicle> l : request.vehiclesByCompetitor.values())
            {
                for (UIVehicle v : l)
                {
                    existing.add(v.getId().id);
                }
            }
            // A null global list only logs a warning and the search goes on, so any vehicle absent
            // from the competitor lists counts as missing.
            if (request.globalVehicles != null)
            {
                for (UIVehicle v : request.globalVehicles)
                {
                    existing.add(v.getId().id);
                }
            }
            else
            {
                Logger.log("GetVehiclesJob", "WARN Should have gotten global vehicles by now but did not.");
            }

            //  Find vehicle IDs in the new entries that are not already present
            //  either as competitor-bound vehicles or as global vehicles.
            Set<Long> missingIds = new HashSet<>();
            if (request.entries != null)
            {
                for (UIEventEntry e : request.entries)
                {
                    ID vehicleId = e.getVehicleId();
                    if (vehicleId != null && !vehicleId.isLocal() && vehicleId.id != null)
                    {
                        if (!existing.contains(vehicleId.id))
                        {
                            missingIds.add(vehicleId.id);
                        }
                    }
                }
            }

            GetVehicleJob prev = null;
            jobCount = missingIds.size();
            // Shared by every callback; a resolution with a null result adds nothing, so the final
            // list can be shorter than jobCount.
            final List<UIVehicle> vehicles = new ArrayList<>(missingIds.size());
            Iterator<Long> iter = missingIds.iterator();
            while (iter.hasNext())
            {
                long id = iter.next();
                GetVehicleJob job = new GetVehicleJob(this.request, id);
                // Fixed at creation from the set's iteration order, so exactly one job, the last
                // one linked, resolves this job.
                final boolean isLast = !iter.hasNext();
                job.setOnDone((resolution) ->
                {
                    jobsDone++;
                    // Share of finished jobs, e.g. 1 of 4 gives 25 and 4 of 4 gives 100.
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
                    // Only the root is started below; every later job is reached only through
                    // these next() links.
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
                // With no missing IDs an empty list is returned at once, and isDone is already
                // true because jobsDone and jobCount are both 0.
                setProgress(100);
                resolve(new RequestJobResult<>(true, vehicles));
            }
        }
        catch (Throwable error)
        {
            // Any exception while building or starting the chain rejects the job instead of
            // resolving it.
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
