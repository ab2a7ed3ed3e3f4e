/*
 * Creates one event entry on the server from its unsaved form. It then carries the server-assigned
 * ID into everything that refers to the entry: penalties, run results, the entry list, and pending
 * penalty, run result, entry and payment link events. A server failure is judged against the
 * current entry list. If the entry is still there the job resolves as unsuccessful; if it was
 * deleted locally in the meantime the failure counts as success. Success resolves with a null
 * value, so callers see only the flag, and an exception while starting the call rejects.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AddEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry>
{
    /**
     * The entry as it was when the job was built; its ID is the key used to find the entry and its
     * references after the call returns.
     */
    UIEventEntry eventEntry;

    public AddEventEntryJob(AppStateUploadRequest request, UIEventEntry item)
    {
        super("run result", request);
        this.eventEntry = item;
    }

    @Override
    public AddEventEntryJob execute()
    {
        try
        {
            API.instance.dormerixApiEntryApiCreateEventEntryAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventEntry.getUnsavedEntry(), new ApiCallback<GetEventEntrySchema>()
            {
                @Override
                public void onFailure(ApiException e, int responseStatusCode, Map<String, List<String>> responseHeaders)
                {
                    e.printStackTrace();
                    
                    //  GUARD: Check if entry was deleted locally after we sent this request
                    boolean entryStillExists = false;
                    // IDs are compared with Objects.equals, so a null ID matches only another null
                    // ID.
                    for (UIEventEntry e2 : request.state.entries)
                    {
                        if (Objects.equals(e2.getId(), eventEntry.getId()))
                        {
                            entryStillExists = true;
                            break;
                        }
                    }
                    
                    if (entryStillExists)
                    {
                        //  Entry still exists: report the failure without rejecting.
                        sendMessage(String.format("Warning: Failed to add entry %s (%s)!", eventEntry.toReadable(request.state), responseStatusCode));
                        resolve(new RequestJobResult<>(false, null));
                    }
                    else
                    {
                        //  Entry was deleted locally in the meantime, so the failure is
                        //  ignored and the job resolves successfully.
                        sendMessage(String.format("Ignoring failed to add entry %s because it was deleted locally (%s)!", eventEntry.toReadable(request.state), responseStatusCode));
                        resolve(new RequestJobResult<>(true, null));
                    }
                }

                @Override
                public void onSuccess(GetEventEntrySchema result, int responseStatusCode, Map<String, List<String>> responseHeaders)
                {
                    //  Update from server response.
                    UIEventEntry actual = new UIEventEntry(result);
                    
                    //  Carry over the local ID, which the server response does not contain.
                    actual.getId().updateLocal(eventEntry.getId());

                    sendMessage("Uploaded entry " + actual.toReadable(request.state));

                    //  Point references to this entry at the uploaded entry's ID.

                    //  Penalties that reference this entry.
                    for (UIPenalty item : request.state.penalties)
                    {
                        // Every penalty with an equal entry ID is updated, with no early exit,
                        // because several penalties can name the same entry.
                        updatePenaltyEntryId(actual, item);
                    }

                    //  Run results that reference this entry.
                    for (UIRunResult item : request.state.runResults)
                    {
                        updateRunResultEntryId(actual, item);
                    }

                    //  Entries.
                    for (UIEventEntry item : request.state.entries)
                    {
                        // The loop ends at the first equal ID, so at most one entry in the list
                        // changes.
                        if (updateEntryId(actual, item))
                        {
                            break;
                        }
                    }

                    //  Update entry references in unsaved events (a copy: the FX thread removes saved ones meanwhile).
                    for (AppEvent e : new ArrayList<>(request.state.getUnsavedDataEvents()))
                    {
                        // AddEntry events and any other types fall through to the default branch
                        // and are left unchanged.
                        switch (e.type)
                        {
                            case AddPenalty:
                            case EditPenalty:
                            case DeletePenalty:
                                updatePenaltyEntryId(actual, e.uiPenalty);
                                break;
                            case AddRunResult:
                            case DeleteRunResult:
                            case EditRunResult:
                                updateRunResultEntryId(actual, e.uiRunResult);
                                break;
                            case DeleteEntry:
                            case EditEntry:
                                updateEntryId(actual, e.uiEventEntry);
                                break;
                            case AddPaymentLink:
                                // Only a pending link that is present and whose entry ID equals
                                // the merged ID is touched; updateFromRemote is called on that
                                // link's existing entry ID object, which AddPaymentLinkJob later
                                // reads when it builds its request.
                                if (e.uiPaymentLink != null && actual.getId().equals(e.uiPaymentLink.getEntryId()))
                                {
                                    e.uiPaymentLink.getEntryId().updateFromRemote(actual.getId());
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // The job resolves with no value even on success, so the uploaded entry is not
                    // handed to the caller.
                    resolve(new RequestJobResult<>(true, null));
                }

                private void updatePenaltyEntryId(UIEventEntry actual, UIPenalty item)
                {
                    // Penalties and run results receive the merged ID through their setters,
                    // unlike entries, whose existing ID object is passed to updateFromRemote.
                    if (actual.getId().equals(item.getEntryId()))
                    {
                        item.setEntryId(actual.getId());
                    }
                }

                private void updateRunResultEntryId(UIEventEntry actual, UIRunResult item)
                {
                    if (actual.getId().equals(item.getEntryId()))
                    {
                        item.setEntryId(actual.getId());
                    }
                }

                private boolean updateEntryId(UIEventEntry actual, UIEventEntry item)
                {
                    if (actual.getId().equals(item.getId()))
                    {
                        // Calls updateFromRemote on the item's own ID object instead of replacing
                        // it, and returns true so the entry loop can stop.
                        item.getId().updateFromRemote(actual.getId());
                        return true;
                    }
                    return false;
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done)
                {
                    // Percentage of the request body written, e.g. 1024 of 4096 bytes gives 25.
                    setProgress(((float)bytesWritten / contentLength) * 100);
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done)
                {
                }
            });
        }
        catch (Throwable error)
        {
            error.printStackTrace();
            reject();
        }
        return this;
    }
}
