/*
 * Drives timing from remote devices that are polled over the API. startListening creates a daemon
 * Timer, subscribes a command handler to commandBus and schedules a PollTask. PollCallback then
 * sends each fetched event to triggerStart or triggerFinish, depending on which configured device
 * sent it. Starts wait in arrival order in starts. A finish takes the oldest start, reports the
 * gap as a FINISH TimingEvent and moves that start to usedStarts, from where IGNORE_PREV_FINISH
 * can restore it. Every access to starts and usedStarts locks on starts, because poll callbacks
 * and command handlers both change them.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.DeviceSchema;
import com.dormerix.model.GetMyDevicesSchema;
import com.dormerix.model.GetTimingEventSchema;
import com.dormerix.model.UpdateTimingEventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

import org.jetbrains.annotations.Nullable;

public class DormeRixMobile extends TimingInterface {

  // null until started.
  private Timer timer;
  /**
   * Holds the start and finish device ids. The constructor loads it from disk and saveState writes
   * it back; the combo boxes from getConfigUI write into it directly.
   */
  final DormeRixMobileConfig mobileConfig;
  /**
   * Pending starts, oldest first. triggerFinish takes from the head, while IGNORE_PREV_START
   * without a remote id drops the tail.
   */
  private final LinkedList<GetTimingEventSchema> starts = new LinkedList<>();
  /**
   * Starts already matched or ignored, kept so that IGNORE_PREV_FINISH can put the most recent one
   * back into starts.
   */
  private final LinkedList<GetTimingEventSchema> usedStarts = new LinkedList<>();
  /**
   * Wall-clock ms of the last finish that consumed a start, used for the finish debounce. It is 0
   * until then, so the first finish is compared against epoch 0.
   */
  private long lastFinishMS = 0;
  /**
   * Id of the last event PollCallback saw, sent with each poll request. It is -1 before any event
   * arrives.
   */
  long lastId = -1;
  /**
   * Set once when the class loads. PollCallback skips every event whose time is earlier than this.
   */
  static final long ignoreBeforeMS = System.currentTimeMillis();
  /**
   * Kept so a later startListening can unsubscribe the previous handler before adding a new one,
   * and commands are not handled twice.
   */
  private Callback<TimingCommand> commandCallback;

  public DormeRixMobile(AutoTimingConfig config) {
    super(config, -1);
    mobileConfig = DormeRixMobileConfig.loadFromDiskOrCreateDefault();
  }

  @Override
  public void getConfigUI(Callback<@Nullable SimpleForm> cb) {
    try {
      API.instance.dormerixApiDeviceApiGetMyDevicesAsync(
          GlobalState.getInstance().deviceCode,
          new ApiCallback<>() {

            @Override
            public void onFailure(ApiException ex, int i,
                Map<String, List<String>> map) {
              ex.printStackTrace();
              cb.call(null);
            }

            @Override
            public void onSuccess(GetMyDevicesSchema devices,
                int i, Map<String, List<String>> map) {
              List fields = new ArrayList<>(3);
              ComboBox<DeviceOption> startTrigger = new ComboBox<>();
              ComboBox<DeviceOption> finishTrigger = new ComboBox<>();
              List<DeviceOption> options = new ArrayList<>(devices.getDevices().size());
              for (DeviceSchema device : devices.getDevices()) {
                options.add(new DeviceOption(device));
              }
              ObservableList<DeviceOption> observableOptions =
                  FXCollections.observableArrayList();
              observableOptions.addAll(options);
              // Both boxes share one observable list, so they always offer the same devices.
              startTrigger.setItems(observableOptions);
              finishTrigger.setItems(observableOptions);
              startTrigger.setOnAction(e -> {
                if (startTrigger.getValue() != null) {
                  mobileConfig.startTriggerDeviceId = startTrigger.getValue().schema.getId();
                } else {
                  mobileConfig.startTriggerDeviceId = null;
                }
              });
              finishTrigger.setOnAction(e -> {
                if (finishTrigger.getValue() != null) {
                  mobileConfig.finishTriggerDeviceId = finishTrigger.getValue().schema.getId();
                } else {
                  mobileConfig.finishTriggerDeviceId = null;
                }
              });
              if (mobileConfig.startTriggerDeviceId != null) {
                startTrigger.setValue(options.stream()
                    .filter(o -> Objects.equals(o.schema.getId(), mobileConfig.startTriggerDeviceId))
                    .findFirst()
                    .orElse(null));
              }
              if (mobileConfig.finishTriggerDeviceId != null) {
                finishTrigger.setValue(options.stream()
                    .filter(o -> Objects.equals(o.schema.getId(), mobileConfig.finishTriggerDeviceId))
                    .findFirst()
                    .orElse(null));
              }

              fields.add(new FormField("Start Trigger", startTrigger, null));
              fields.add(new FormField("Finish Trigger", finishTrigger, null));
              cb.call(new SimpleForm(fields));
            }

            @Override
            public void onDownloadProgress(long l, long l1, boolean b) {

            }

            @Override
            public void onUploadProgress(long l, long l1, boolean b) {

            }
          });
    } catch (ApiException e) {
      e.printStackTrace();
      cb.call(null);
    }
  }

  @Override
  public void saveState() {
    mobileConfig.save();
  }

  @Override
  public void connect() {
    startListening();
    // always "connected"...in a sense.
    Platform.runLater(() -> connectionEventBus.publish(true));
  }

  @Override
  public void close() {
    explicitlyClosed = true;
    amListening = false;
    synchronized (starts) {
      starts.clear();
    }
    if (timer != null) {
      timer.cancel();
      timer = null;
    }

    Platform.runLater(() -> connectionEventBus.publish(false));
  }

  @Override
  public boolean startListening() {
    if (amListening) {
      Logger.log("DormeRixMobile",
          "Warning! Tried to start listening when already listening.");
      return true;
    }
    explicitlyClosed = false;

    if (timer == null) {
      // A daemon Timer, so the poll thread does not keep the JVM alive.
      timer = new Timer(true);
    }

    if (commandCallback != null) {
      commandBus.unsubscribe(commandCallback);
    }

    commandCallback = command -> {
      switch (command.type) {
        case CLEAR_ALL_STARTS:
          synchronized (starts) {
            starts.clear();
            this.updateStats(new TimingStats(0));
          }
          lastFinishMS = 0;
          break;
        case IGNORE_PREV_START:
          synchronized (starts) {
            // With a remote id, every pending start with that id moves to usedStarts; without one,
            // only the newest pending start does.
            if (command.timingEvent.remoteId != null) {
              starts.removeIf(e -> {
                boolean eq = e.getId().equals(command.timingEvent.remoteId);
                if (eq) {
                  usedStarts.add(e);
                }
                return eq;
              });
              updateStats(new TimingStats(starts.size()));
            } else {
              GetTimingEventSchema start = starts.pollLast();
              updateStats(new TimingStats(starts.size()));
              if (start != null) {
                usedStarts.add(start);
              }
            }
          }
          break;
        case IGNORE_PREV_FINISH:
          synchronized (starts) {
            // Undoes the last finish by re-queuing the most recently used start at the tail of
            // starts, not the head.
            GetTimingEventSchema prevStart = usedStarts.pollLast();
            if (prevStart != null) {
              starts.add(prevStart);
            }
            updateStats(new TimingStats(starts.size()));
          }
          break;
        case MANUAL_START:
          // The manual start is stamped with the current UTC time in server format, so
          // getLastStartMS and the finish delta read it exactly like a polled event.
          GetTimingEventSchema e = new GetTimingEventSchema();
          e.setId(command.timingEvent.remoteId);
          e.setEventId(command.timingEvent.eventId);
          e.setWhen(Dates.formatAsServerFormat(
              LocalDateTime.now(ZoneId.of("UTC"))));
          triggerStart(e);
          break;
        case MANUAL_FINISH:
          e = new GetTimingEventSchema();
          e.setId(command.timingEvent.remoteId);
          e.setEventId(command.timingEvent.eventId);
          // A manual finish uses the current UTC time converted through the server format, and
          // passes false so the debounce never drops it.
          triggerFinish(e,
              Dates.serverToMS(Dates.formatAsServerFormat(
                  LocalDateTime.now(ZoneId.of("UTC")))),
              false);
          break;
      }
    };
    commandBus.subscribe(commandCallback);

    scheduleNext();

    amListening = true;
    return true;
  }

  /**
   * Queues one PollTask 2000 ms from now. Polling repeats only because PollCallback and a failing
   * PollTask call this again after each attempt.
   */
  final void scheduleNext() {
    timer.schedule(new PollTask(this), 2000);
  }

  /**
   * Returns the epoch ms of the newest pending start, or 0 when none is queued. With 0, the start
   * debounce in PollCallback compares against epoch 0 and lets the start through.
   */
  final long getLastStartMS() {
    synchronized (starts) {
      GetTimingEventSchema latest = starts.peekLast();
      if (latest != null) {
        return Dates.serverToMS(latest.getWhen());
      }
    }
    return 0;
  }

  final void triggerStart(GetTimingEventSchema event) {
    int nStarts;
    // The count is read inside the lock, so the stats reflect the queue right after this add.
    synchronized (starts) {
      starts.add(event);
      nStarts = starts.size();
    }
    handleMessage("Start triggered.");
    handleNewTimingEvent(
        new TimingEvent(event.getId(), null, event.getEventId(),
            TimingEvent.TimingEventType.START));
    this.updateStats(new TimingStats(nStarts));
    Platform.runLater(() -> playSound(1.0));
  }

  /**
   * ms is the finish time in epoch ms. Example: a start whose when converts to 1,000,000 and ms
   * 1,062,345 give a delta of 62,345 in the FINISH event.
   */
  final void triggerFinish(GetTimingEventSchema fEvent, long ms,
      boolean debounce) {
    // The debounce uses wall-clock arrival time, not the event time ms.
    long cutoff = System.currentTimeMillis();
    // Example: with debounceTimeMS 500, a finish 300 ms after the previous one is dropped before
    // it takes a start from the queue.
    if (debounce && config.debounceTimeMS != null &&
        config.debounceTimeMS > cutoff - lastFinishMS) {
      // ignore!
      handleMessage("Extra finish ignored - less than debounce.");
      return;
    }
    GetTimingEventSchema start;
    int nStarts;
    synchronized (starts) {
      start = starts.poll();
      nStarts = starts.size();
    }
    if (start != null) {
      // Only a finish that consumed a start moves the debounce window; an unmatched finish leaves
      // lastFinishMS unchanged.
      lastFinishMS = cutoff;
      int delta = (int) (ms - Dates.serverToMS(start.getWhen()));
      handleNewTimingEvent(
          new TimingEvent(fEvent.getId(), delta, fEvent.getEventId(),
              TimingEvent.TimingEventType.FINISH));
      this.updateStats(new TimingStats(nStarts));
      synchronized (starts) {
        usedStarts.add(start);
      }

      Platform.runLater(() -> playSound(.6));
    } else {
      handleMessage("Finish ignored - no start.");
    }
  }

  /**
   * Sends an update marking the event consumed, under the stored device code and token. The
   * outcome of the call is ignored either way.
   */
  final void trackEventUsed(GetTimingEventSchema eventSchema) {
    String deviceCode = GlobalState.getInstance().deviceCode;
    String token = GlobalState.getInstance().token;
    UpdateTimingEventSchema update = new UpdateTimingEventSchema();
    update.setId(eventSchema.getId());
    update.setIsConsumed(true);
    try {
      API.instance.dormerixApiTimingEventApiUpdateTimingEventAsync(
          deviceCode, token, eventSchema.getId(), update,
          new ApiCallback<>() {
            @Override
            public void onFailure(ApiException ex, int i,
                Map<String, List<String>> map) {
              // We tried.
            }

            @Override
            public void onSuccess(GetTimingEventSchema responseBody, int i,
                Map<String, List<String>> map) {

            }

            @Override
            public void onDownloadProgress(long l, long l1, boolean b) {

            }

            @Override
            public void onUploadProgress(long l, long l1, boolean b) {

            }
          });
    } catch (ApiException e) {
      e.printStackTrace();
      // We tried.
    }
  }

}
