/*
 * Runs one poll: unless the interface was explicitly closed, it asks for unconsumed events after
 * mobile.lastId and hands the reply to a new PollCallback. If the request cannot be sent, it
 * schedules the next attempt itself. Returning early without rescheduling is what ends the polling
 * chain.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.API;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.GlobalState;

import java.util.Objects;
import java.util.TimerTask;

class PollTask extends TimerTask {

  final DormeRixMobile mobile;

  PollTask(DormeRixMobile t) {
    this.mobile = Objects.requireNonNull(t);
  }

  @Override
  public void run() {
    if (mobile.isExplicitlyClosed()) {
      Logger.log("TimingInterface", "Port explicitly closed, stopping retry.");
      return;
    }
    try {
      String deviceCode = GlobalState.getInstance().deviceCode;
      String token = GlobalState.getInstance().token;
      API.instance.dormerixApiTimingEventApiGetMyUnconsumedTimingEventsAsync(
          deviceCode, token, mobile.lastId, new PollCallback(this));
    } catch (Throwable t) {
      t.printStackTrace();
      mobile.scheduleNext();
    }
  }
}
