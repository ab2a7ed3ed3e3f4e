/*
 * Uploads one audio recording's local file for its event, using the device code and token from
 * GlobalState. On success it merges the server's segment data into the recording and removes the
 * local file. A missing path, a missing file, a failed call and a thrown exception all send a
 * warning and resolve as unsuccessful with no value rather than rejecting.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.AudioSegmentSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.io.File;
import java.util.List;
import java.util.Map;

public class AddAudioRecordingJob extends RequestJob<AppStateUploadRequest, UIAudioRecording>
{
    private final UIAudioRecording audioRecording;

    public AddAudioRecordingJob(AppStateUploadRequest request, UIAudioRecording audioRecording)
    {
        super("audio recording", request);
        this.audioRecording = audioRecording;
    }

    @Override
    public AddAudioRecordingJob execute()
    {
        try
        {
            String localFilePath = this.audioRecording.getLocalFilePath();
            // A null or empty path means there is no file to upload yet, so the job resolves
            // unsuccessfully without any API call.
            if (localFilePath == null || localFilePath.isEmpty())
            {
                this.sendMessage("Warning: Audio recording not yet compressed: " + this.audioRecording.toReadable());
                resolve(new RequestJobResult<>(false, null));
                return this;
            }

            File audioFile = new File(localFilePath);
            if (!audioFile.exists())
            {
                this.sendMessage("Warning: Audio recording file not found: " + localFilePath);
                resolve(new RequestJobResult<>(false, null));
                return this;
            }

            Logger.log("AddAudioRecordingJob", "Uploading audio recording: " + this.audioRecording.toReadable() + 
                       " (file: " + audioFile.getName() + ", size: " + audioFile.length() + " bytes)");

            // The call is asynchronous: execute returns right after starting it, and the job is
            // resolved later from onFailure or onSuccess.
            API.instance.dormerixApiAudioSegmentApiUploadAudioSegmentAsync(
                GlobalState.getInstance().deviceCode,
                GlobalState.getInstance().token,
                (int)this.audioRecording.getEventId(),
                this.audioRecording.getCreatedAt(),
                audioFile,
                new ApiCallback<AudioSegmentSchema>()
                {
                    @Override
                    public void onFailure(ApiException e, int responseStatusCode,
                            Map<String, List<String>> responseHeaders)
                    {
                        e.printStackTrace();
                        sendMessage("Warning: Failed to upload audio recording " + 
                                    audioRecording.toReadable() + "!");
                        resolve(new RequestJobResult<>(false, null));
                    }

                    @Override
                    public void onSuccess(AudioSegmentSchema schema, int responseStatusCode,
                            Map<String, List<String>> responseHeaders)
                    {
                        // The path is read again after updateFrom, so the file removed is
                        // whichever path the recording holds once the server data has been merged.
                        audioRecording.updateFrom(schema);
                        sendMessage("Uploaded audio recording " + audioRecording.toReadable());

                        //  Delete the local file after successful upload.
                        String localPath = audioRecording.getLocalFilePath();
                        if (localPath != null)
                        {
                            File fileToDelete = new File(localPath);
                            if (fileToDelete.exists())
                            {
                                // A failed delete goes unreported; the job still resolves as a
                                // successful upload carrying the updated recording.
                                if (fileToDelete.delete())
                                {
                                    Logger.log("AddAudioRecordingJob", "Deleted local file after upload: " + localPath);
                                }
                            }
                        }

                        resolve(new RequestJobResult<>(true, audioRecording));
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done)
                    {
                        // Percentage of the request body sent, e.g. 512 of 2048 bytes written
                        // gives 25.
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
            Logger.log("AddAudioRecordingJob", "Failed to upload audio recording: " + error.getMessage());
            this.sendMessage("Warning: Failed to upload audio recording " + 
                           this.audioRecording.toReadable() + "!");
            // A thrown error ends in the same unsuccessful result as a failed upload; reject() is
            // not called.
            resolve(new RequestJobResult<>(false, null));
        }
        return this;
    }
}
