/*
 * Uploads the event's unsaved changes by turning each unsaved app event into a request job and
 * running the jobs as one chain. Each job's done callback runs on the JavaFX thread and either
 * marks its event saved on success or records the failure in status. The job built from the last
 * unsaved event then reports overall success or failure. Status, progress and messages are kept
 * here and broadcast to every callback in the shared static observers list. If no event produces a
 * job, success is reported at once.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Logger;
import com.dormerix.timer.state.upload.AddAudioRecordingJob;
import com.dormerix.timer.state.upload.AddClassJob;
import com.dormerix.timer.state.upload.AddEventEntryJob;
import com.dormerix.timer.state.upload.AddPaymentLinkJob;
import com.dormerix.timer.state.upload.AddPenaltyJob;
import com.dormerix.timer.state.upload.AddRegistrationAddOnJob;
import com.dormerix.timer.state.upload.AddRegistrationJob;
import com.dormerix.timer.state.upload.AddRunResultJob;
import com.dormerix.timer.state.upload.AddVehicleJob;
import com.dormerix.timer.state.upload.DeleteClassJob;
import com.dormerix.timer.state.upload.DeleteEventEntryJob;
import com.dormerix.timer.state.upload.DeletePenaltyJob;
import com.dormerix.timer.state.upload.DeleteRegistrationAddOnJob;
import com.dormerix.timer.state.upload.DeleteRegistrationJob;
import com.dormerix.timer.state.upload.DeleteRunResultJob;
import com.dormerix.timer.state.upload.EditClassJob;
import com.dormerix.timer.state.upload.EditEventEntryJob;
import com.dormerix.timer.state.upload.EditPenaltyJob;
import com.dormerix.timer.state.upload.EditRegistrationAddOnJob;
import com.dormerix.timer.state.upload.EditRegistrationJob;
import com.dormerix.timer.state.upload.EditRunResultJob;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

/**
 * When the screen is ready to save the event, the user's actions
 * are bundled up into a chain of request jobs and are set in
 * motion.
 */
public class AppStateUploadRequest implements SyncRequestContext {
  public enum Status {
    PENDING,
    STARTED,
    FAILED,
    SUCCESS,
    CANCELLED,
  }

  /**
   * Moves from PENDING to STARTED in upload(), and then to SUCCESS or FAILED, or to CANCELLED
   * through cancel().
   */
  private Status status;
  private float progress;
  /**
   * History of the messages sent. Messages are appended on the JavaFX thread and returned by
   * getProgressMessages().
   */
  private final List<String> messages = new ArrayList<>(0);
  public final EventState state;
  /**
   * Static, so every upload request notifies the same callbacks.
   */
  public final static List<AppRequestCallback> observers = new ArrayList<>(0);
  /**
   * The first job built, used as the head of the chain. It stays null when no unsaved event maps
   * to a job.
   */
  private RequestJob<AppStateUploadRequest, ?> rootJob = null;

  public AppStateUploadRequest(EventState state) {
    this.state = state;
    status = Status.PENDING;
  }

  public void upload() {
    status = Status.STARTED;

    RequestJob<AppStateUploadRequest, ?> current = null;
    var unsavedEvents = state.getUnsavedDataEvents();
    for (int i = 0; i < unsavedEvents.size(); i++) {
      // last is judged by position in the unsaved list, so the job built from the final event is
      // the one that reports the outcome.
      boolean last = i == unsavedEvents.size() - 1;
      var e = unsavedEvents.get(i);
      var nextJob = createUploadJobFromEvent(e);

      if (nextJob != null) {
        nextJob.setOnDone(runResult -> Platform.runLater(() -> {
          if (runResult.success) {
            state.setEventSaved(e);
            // Completion and failure are reported when the last job ends: failure if any job
            // failed (status is then FAILED), else success.
            if (last && status == Status.FAILED) {
              handleFailed();
            } else if (last) {
              complete();
            }
          } else {
            // A failure reports nothing itself unless its job is the last one. It only marks
            // status. For example, with three jobs where the second fails, the third succeeds,
            // finds FAILED and calls handleFailed().
            status = Status.FAILED;
            if (last) {
              handleFailed();
            }
          }
          // Progress is broadcast after every job ends, whether it succeeded or not.
          recalculateBroadcastProgress();
        }));

        if (rootJob == null) {
          rootJob = nextJob;
        }

        if (current != null) {
          current.next(nextJob);
        }

        current = nextJob;
      }
    }

    if (rootJob != null) {
      rootJob.timeAndExecute();
    } else {
      // There is nothing to upload, so success is reported without sending any request.
      complete();
    }
  }

  private RequestJob<AppStateUploadRequest, ?> createUploadJobFromEvent(AppEvent event) {
    // When adding new app events, make sure to add the mapping here
    return switch (event.type) {
      case AddPenalty -> new AddPenaltyJob(this, event.uiPenalty);
      case EditPenalty -> new EditPenaltyJob(this, event.uiPenalty);
      case DeletePenalty -> new DeletePenaltyJob(this, event.uiPenalty);
      case AddRunResult -> new AddRunResultJob(this, event.uiRunResult);
      case DeleteRunResult -> new DeleteRunResultJob(this, event.uiRunResult);
      case EditRunResult -> new EditRunResultJob(this, event.uiRunResult);
      case AddEntry -> new AddEventEntryJob(this, event.uiEventEntry);
      case DeleteEntry -> new DeleteEventEntryJob(this, event.uiEventEntry);
      case EditEntry -> new EditEventEntryJob(this, event.uiEventEntry);
      case AddVehicle -> new AddVehicleJob(this, event.uiVehicle);
      case AddClass -> new AddClassJob(this, event.uiCompClass);
      case EditClass -> new EditClassJob(this, event.uiCompClass);
      case DeleteClass -> new DeleteClassJob(this, event.uiCompClass);
      case AddAudioRecording -> new AddAudioRecordingJob(this, event.uiAudioRecording);
      case AddRegistration -> new AddRegistrationJob(this, event.uiRegistration);
      case EditRegistration -> new EditRegistrationJob(this, event.uiRegistration);
      case DeleteRegistration -> new DeleteRegistrationJob(this, event.uiRegistration);
      case AddRegistrationAddOn -> new AddRegistrationAddOnJob(this, event.uiRegistrationAddOn);
      case EditRegistrationAddOn -> new EditRegistrationAddOnJob(this, event.uiRegistrationAddOn);
      case DeleteRegistrationAddOn ->
          new DeleteRegistrationAddOnJob(this, event.uiRegistrationAddOn);
      case AddPaymentLink -> new AddPaymentLinkJob(this, event.uiPaymentLink);
      // Event types without a mapping are logged and give null, and upload() leaves them out of
      // the chain.
      default -> {
        Logger.log(getClass().getName(), "ERROR: Not sure how to upload " + event.type);
        yield null;
      }
    };
  }

  public Status getStatus() {
    return status;
  }

  public float getProgress() {
    return progress;
  }

  public List<String> getProgressMessages() {
    return messages;
  }

  private void complete() {
    // Status changes at once, but observers are told later, on the JavaFX thread.
    status = Status.SUCCESS;
    Platform.runLater(() -> {
      for (var observer : observers) {
        observer.success();
      }
    });
  }

  @Override
  public void recalculateBroadcastProgress() {
    // After cancel(), progress and messages are no longer broadcast.
    if (status.equals(Status.CANCELLED)) return;

    progress = rootJob.getAllProgress();
    System.out.println("Progress " + progress);

    Platform.runLater(() -> {
      for (var observer : observers) {
        observer.setProgress(progress);
      }
    });
  }

  @Override
  public void sendMessage(String message) {
    if (status.equals(Status.CANCELLED)) return;

    Platform.runLater(() -> {
      messages.add(message);
      for (var observer : observers) {
        observer.sendMessage(message);
      }
    });
  }

  @Override
  public void handleFailed() {
    status = Status.FAILED;
    Platform.runLater(() -> {
      for (var observer : observers) {
        observer.handleFailed();
      }
    });
  }

  public void cancel() {
    // This only sets the status. That stops progress and message broadcasts, and isCancelled()
    // then returns true for the jobs to read.
    status = Status.CANCELLED;
  }

  public boolean isInProgress() {
    // Only STARTED counts, so pending, finished and cancelled requests are not in progress.
    return status.equals(Status.STARTED);
  }

  @Override
  public boolean isCancelled() {
    return status == Status.CANCELLED;
  }
}
