/*
 * Works in two steps: the constructor only stores references and the disposition, and build() must
 * run before the public fields hold the event's data. Until then, every public field except
 * disposition is null or 0. seq is never set here and stays 0 unless set from outside.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;

import java.time.LocalDateTime;

/**
 * A flat snapshot of a single raw timing event and what happened to it.
 *
 * The reference object fields (eventState, event, appliedTo) are transient so
 * only the flattened fields below are serialized; build() fills them in from
 * the references.
 */
public class RawTimeEventRecord {

  private transient EventState eventState;
  private transient TimingEvent event;
  private transient UIRunResult appliedTo;

  public int seq;
  public String when;
  public TimingEvent.TimingEventType type;
  public String splitId;
  public Integer rawMs;
  public Long remoteId;
  public Long eventId;
  public RawTimeEventDisposition disposition;

  // When applied:
  public Long appliedToRunResultId;
  public Integer runNumber;
  public Long entryId;
  public Integer vehicleNumber;
  public String vehicleNumberDisplay;
  public String driverName;
  public String className;
  public Integer appliedValueMs;

  private RawTimeEventRecord() {}

  public RawTimeEventRecord(EventState eventState, TimingEvent event,
      RawTimeEventDisposition disposition, UIRunResult appliedTo) {
    this.eventState = eventState;
    this.event = event;
    this.disposition = disposition;
    this.appliedTo = appliedTo;
  }

  public void build() {
    // Records when build ran, on the local clock, not when the timing event happened.
    when = Dates.formatForServer(LocalDateTime.now());
    type = event.type;
    splitId = event.splitId;
    rawMs = event.ms;
    remoteId = event.remoteId;
    eventId = event.eventId;

    // With no run result, every applied field stays null.
    if (appliedTo != null) {
      appliedToRunResultId = appliedTo.getId() != null ? appliedTo.getId().id : null;
      entryId = appliedTo.getEntryId() != null ? appliedTo.getEntryId().id : null;
      runNumber = appliedTo.getRunNumber();
      appliedValueMs = appliedTo.getDurationMs();
      // The entry, driver and class are looked up through eventState. A missing entry leaves the
      // vehicle and driver fields null, and className also needs a class to be found.
      UIEventEntry entry = appliedTo.getEntry(eventState);
      if (entry != null) {
        vehicleNumber = entry.getVehicleNumber();
        vehicleNumberDisplay = entry.getVehicleNumberDisplay();
        driverName = entry.getDriverName(eventState);
        UICompClass compClass = entry.getCompClass(eventState);
        if (compClass != null) {
          className = compClass.getNameShort();
        }
      }
    }
  }
}
