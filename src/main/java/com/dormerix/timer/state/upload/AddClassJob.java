/*
 * Creates a competition class on the server for the request's event from the class's unsaved form.
 * It then rewrites the class's ID, both in the event state and in pending class events, to point
 * at the server record. A failed call resolves as unsuccessful with no value; only an exception
 * thrown while starting the call rejects the job.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddClassJob extends RequestJob<AppStateUploadRequest, GetCompClassSchema>
{
    private final UICompClass uiCompClass;

    public AddClassJob(AppStateUploadRequest request, UICompClass uiCompClass)
    {
        super("class", request);
        this.uiCompClass = uiCompClass;
    }

    @Override
    public AddClassJob execute()
    {
        try
        {
            API.instance.dormerixApiCompClassApiCreateCompClassAsync(
                GlobalState.getInstance().deviceCode,
                GlobalState.getInstance().token,
                this.request.state.eventId,
                uiCompClass.getUnsavedClass(),
                new ApiCallback<GetCompClassSchema>()
            {
                @Override
                public void onFailure(ApiException e, int responseStatusCode,
                        Map<String, List<String>> responseHeaders)
                {
                    e.printStackTrace();
                    sendMessage(String.format("Warning: Failed to add class %s (%s)!",
                            uiCompClass.getNameShort(), responseStatusCode));
                    resolve(new RequestJobResult<>(false, null));
                }

                @Override
                public void onSuccess(GetCompClassSchema result, int responseStatusCode,
                        Map<String, List<String>> responseHeaders)
                {
                    //  Update local reference's ID.
                    UICompClass actual = new UICompClass(result);
                    // The server-built class takes over the local part of the original ID, and
                    // every equals() test below compares against this merged ID.
                    actual.getId().updateLocal(uiCompClass.getId());

                    //  References in event.
                    for (UICompClass item : request.state.compClasses)
                    {
                        // Stops at the first class with an equal ID, so at most one class in the
                        // state list changes.
                        if (updateClassId(actual, item))
                        {
                            break;
                        }
                    }

                    //  References in unsaved events.
                    for (AppEvent e : new ArrayList<>(request.state.getUnsavedDataEvents()))
                    {
                        // The unsaved events are iterated over a copy, so changes to the live list
                        // do not disturb this loop; only AddClass, EditClass and DeleteClass
                        // events carry a class whose ID is rewritten.
                        switch (e.type)
                        {
                            case AddClass:
                            case EditClass:
                            case DeleteClass:
                                updateClassId(actual, e.uiCompClass);
                                break;
                            default:
                                break;
                        }
                    }

                    sendMessage("Uploaded class " + actual.getNameShort());
                    resolve(new RequestJobResult<>(true, result));
                }

                // Gives the item the merged ID when the IDs are equal and reports whether it did,
                // which lets the state loop stop early.
                private boolean updateClassId(UICompClass actual, UICompClass item)
                {
                    if (actual.getId().equals(item.getId()))
                    {
                        item.setId(actual.getId());
                        return true;
                    }
                    return false;
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done)
                {
                    // Percentage of the request body sent, e.g. 300 of 1200 bytes gives 25.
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
            // Reached only by exceptions thrown while starting the async call; server-side
            // failures arrive in onFailure instead.
            reject();
        }
        return this;
    }
}
