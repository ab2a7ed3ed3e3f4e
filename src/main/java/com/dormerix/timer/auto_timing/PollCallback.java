/*
 * Handles the result of one poll. Each fetched event from the start device goes to triggerStart
 * and each from the finish device goes to triggerFinish; events from other devices are dropped.
 * The next poll is scheduled whether the request failed or succeeded.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetTimingEventSchema;
import com.dormerix.timer.Logger;
import com.dormerix.timer.ui.Dates;

import java.util.List;
import java.util.Map;
import java.util.Objects;

class PollCallback implements ApiCallback<List<GetTimingEventSchema>> {

  final PollTask task;

  PollCallback(PollTask task) {
    this.task = Objects.requireNonNull(task);
  }

  @Override
  public void onFailure(ApiException ex, int i, Map<String, List<String>> map) {
    task.mobile.scheduleNext();
  }

  @Override
  public void onSuccess(List<GetTimingEventSchema> events,
      int i, Map<String, List<String>> map) {
    try {
      Logger.log("DormeRixMobile",
          String.format("Got %s timing events...", events.size()));
      for (GetTimingEventSchema event : events) {
        // lastId ends as the id of the last event in the list, including events skipped below.
        task.mobile.lastId = event.getId();
        Long deviceId = event.getDeviceId();
        long ms = Dates.serverToMS(event.getWhen());

        if (ms < DormeRixMobile.ignoreBeforeMS) {
          // skip it.
          continue;
        }

        // The start device is checked first, so if one device is set as both start and finish, its
        // events are always treated as starts.
        if (Objects.equals(task.mobile.mobileConfig.startTriggerDeviceId, deviceId)) {
          long lastStart = System.currentTimeMillis();
          // Example: with debounceTimeMS 1000 and the newest pending start 400 ms old by wall
          // clock, this event is dropped and is not marked consumed.
          if (task.mobile.config.debounceTimeMS != null &&
              task.mobile.config.debounceTimeMS >
                  lastStart - task.mobile.getLastStartMS()) {
            // ignore!
            task.mobile.handleMessage("Extra start ignored - less than debounce.");
            continue;
          }
          // A start is marked consumed before it is queued. A finish is marked after
          // triggerFinish, even if that debounced it or found no start.
          task.mobile.trackEventUsed(event);
          task.mobile.triggerStart(event);
        } else if (Objects.equals(task.mobile.mobileConfig.finishTriggerDeviceId, deviceId)) {
          task.mobile.triggerFinish(event, ms, true);
          task.mobile.trackEventUsed(event);
        }
      }
    } catch (Throwable ex) {
      // Any error ends the rest of this batch but still falls through to scheduleNext, so polling
      // continues.
      ex.printStackTrace();
    }
    task.mobile.scheduleNext();
  }

  @Override
  public void onUploadProgress(long l, long l1, boolean b) {

  }

  @Override
  public void onDownloadProgress(long l, long l1, boolean b) {

  }
}
