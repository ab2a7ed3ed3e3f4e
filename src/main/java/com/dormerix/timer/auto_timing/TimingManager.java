package com.dormerix.timer.auto_timing;

import com.dormerix.model.SplitTimeSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ConnectingTimerDialog;
import com.dormerix.timing_core.dto.SplitType;
import com.dormerix.timing_core.lib.TimeFormat;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import javafx.application.Platform;

/** 
    Associate a TimingInterface with an EventState.
    Can receive automatic time events in this object from the timing interface.
    Updates member UIRunResults in the EventState  with timing info.
*/
public class TimingManager {
    private static final int DEBOUNCE_MS = 100;
    
    /** Minimum spacing between two counted crossings of the same split line.
     *  Anything tighter is treated as a duplicate crossing. */
    private static final long SPLIT_DEBOUNCE_MS = 1000;
    
    /** Sanity ceiling for a run's elapsed time. */
    private static final long SANITY_MAX_RUN_MS = 6 * 60L * 60L * 1000L;

    private long lastAutoStartTimeWhenMS;
    private long lastAutoFinishTimeWhenMS;
    /** Device-clock value of the last automatic finish applied. */
    private long lastFinishEventWhenMs = -1;
    /** Device-clock times of starts that came in with no car queued (the
     *  "queue the car later and we'll still time it" case). */
    private final Deque<Long> pendingStarts = new ArrayDeque<>();
    /** Counts how many times each Split was crossed by each car. Keyed by
        UIRunResult identity. */
    private final Map<UIRunResult, Map<String, Integer>> splitCrossings =
            new IdentityHashMap<>();
    /** When each Split last counted a crossing, keyed by splitId. Used to
        debounce repeated crossings of the same line. */
    private final Map<String, Long> lastSplitWhenByLine = new HashMap<>();

    private final EventState eventState;

    private final List<TimesTable> timesTables = new ArrayList<>(1);

    /** Most recent UIRunResult to have auto time applied. */
    private UIRunResult lastAutoTimeResult;

    private AutoTimingConfig lastTimingConfig;
    private boolean isTimingConnected;
    private ConnectingTimerDialog connectingDialog;

    /**
     * Each callback is kept in a field so handleConfigChange can unsubscribe the very instance it
     * subscribed. A fresh lambda or method reference would not match on unsubscribe.
     */
    private final Callback<Boolean> setAutoTimingStatusCB = (isConnected) -> setAutoTimingStatus(isConnected);
    private final Callback<TimingEvent> handleNewAutoTimeCB = (timingEvent) -> handleNewAutoTimeEvent(timingEvent);
    private final Callback<Void> ignoreLastTimeCommandCB = v -> handleIgnoreLastTimeCommand(v);
    private final Callback<TimingCommand> handleCommandCB = cmd -> handleCommandCB(cmd);
    private final Callback<TimingStats> statsCB = stats -> handleStatsCB(stats);
    private final Callback<String> timingMessageCB = message -> setMessage(message);
    private final Callback<String> rawMessageCB = message -> handleRawMessage(message);

    private final BaseStationDisplayFeed baseStationDisplayFeed;
    private final Callback<Boolean> baseStationDisplayCB = b -> handleBaseStationDisplay(b);

    private final LinkedList<TimingEvent> startEvents = new LinkedList<>();
    private final LinkedList<TimingEvent> finishEvents = new LinkedList<>();

    public TimingManager(EventState eventState) {
        this.eventState = eventState;
        this.baseStationDisplayFeed = new BaseStationDisplayFeed(eventState);
        AutoTimingConfig cfg = GlobalState.getInstance().autoTimingConfig;
        if (cfg != null) {
            this.connectingDialog = new ConnectingTimerDialog();
            handleConfigChange(cfg);
        }
        else {
            setAutoTimingStatus(false);
        }
        // Subscribed even when no config exists yet, so a config set later still connects.
        GlobalState.getInstance().timingConfigEventBus.subscribe(this::handleConfigChange);
    }

    public void addTable(TimesTable timesTable) {
        this.timesTables.add(timesTable);
        timesTable.setAutoTimingStatus(this.isTimingConnected);
    }

    public void removeTable(TimesTable timesTable) {
        this.timesTables.remove(timesTable);
    }

    private void setAutoTimingStatus(boolean isTimingConnected) {
        this.isTimingConnected = isTimingConnected; 
        if (connectingDialog != null) connectingDialog.onStatus(isTimingConnected);
        for (TimesTable timesTable: timesTables) {
            timesTable.setAutoTimingStatus(isTimingConnected);
        }
    }

    private void setMessage(String str) {
        for (TimesTable timesTable: timesTables) {
            timesTable.setMessage(str);
        }
    }

    private void reRenderResult(UIRunResult result) {
        for (TimesTable timesTable: timesTables) {
            timesTable.reRenderResult(result);
        }
    }

    public void scrollTo(UIRunResult result) {
        for (TimesTable timesTable: timesTables) {
            if (timesTable.enableAutoScroll) timesTable.scrollTo(result);
        }
    }

    public void scrollToBottom() {
        for (TimesTable timesTable: timesTables) {
            timesTable.scrollBottom();
        }
    }

    public void refresh() {
        for (TimesTable timesTable: timesTables) {
            timesTable.refresh();
        }
    }

    /** Cars on course: starts with no car queued plus running cars
        (state S with no duration yet). */
    int carsStartedCount() {
        // Unqueued starts count as cars on course, since each will consume a finish.
        int carsStarted = pendingStarts.size();
        for (UIRunResult r: eventState.runResults) {
            if (Objects.equals(r.getState(), "S") && r.getDurationMs() == null) carsStarted += 1;
        }
        return carsStarted;
    }

    private void updateCarCountOnCourse() {
        final TimingStats stats = new TimingStats(carsStartedCount());
        for (TimesTable timesTable: timesTables) {
            timesTable.updateCarCountOnCourse();
            timesTable.setTimingStats(stats);
        }
        // Mirror the updated count onto the base station display.
        baseStationDisplayFeed.sendSnapshot();
    }

    private void logRawTimeEvent(TimingEvent timingEvent, RawTimeEventDisposition disposition, UIRunResult result) {
        eventState.writeRawTimeEventLog(new RawTimeEventRecord(eventState, timingEvent, disposition, result));
    }

    private void handleNewAutoTimeEvent(TimingEvent timingEvent) {
        // Discard spurious messages
        if (timingEvent.eventId != null && !timingEvent.eventId.equals(this.eventState.eventId)) {
            Logger.log("TimingManager", String.format("Ignoring event from %s as current event is %s.", timingEvent.eventId, this.eventState.eventId));
            logRawTimeEvent(timingEvent, RawTimeEventDisposition.WRONG_EVENT, null);
            return;
        }
        eventState.addRecentTimingEvent(timingEvent);
        long now = System.currentTimeMillis();

        if (timingEvent.type == TimingEvent.TimingEventType.FINISH) {
            // Allow for duplicate messages
            long msSinceLast = now - lastAutoFinishTimeWhenMS;
            // A finish is dropped as a duplicate only when all three hold: the device time is
            // positive, it equals the last applied finish's device time, and it arrives under
            // DEBOUNCE_MS of wall-clock time after that finish. A finish with whenMs of 0 or less
            // is never treated as a duplicate.
            if (timingEvent.whenMs > 0
                    && lastFinishEventWhenMs == timingEvent.whenMs
                    && msSinceLast < DEBOUNCE_MS) {
                Logger.log("TimingManager", String.format("Duplicate finish at %s in %sms!!!", timingEvent.whenMs, msSinceLast));
                logRawTimeEvent(timingEvent, RawTimeEventDisposition.DEBOUNCED_DUPLICATE, null);
                return;
            }
            lastFinishEventWhenMs = timingEvent.whenMs;
            lastAutoFinishTimeWhenMS = now;

            UIRunResult doneSeenResult = null;

            // Maps entry id to that entry's non-auto-timing result with pending re-runs. Only the
            // highest run number per entry is kept. That result is the one the finished car takes
            // its pending re-run from.
            var pending2Result = new HashMap<Object, UIRunResult>();

            // Track, per entry, the latest result with pending re-runs, and
            // pick the auto-timing car that gets this finish.
            for (UIRunResult result: eventState.runResults) {
                if (!result.isAutoTiming()) {
                    // Re-runs that have come in get
                    // shifted from the existing UIRunResult to a blank.
                    if (result.getPendingReRuns() > 0 && result.isScorable() && result.getEntryId() != null && result.getRunNumber() != null) {
                        UIRunResult otherResult = pending2Result.get(result.getEntryId().id);
                        if (otherResult == null) {
                            pending2Result.put(result.getEntryId().id, result);
                        }
                        else if (result.getRunNumber() > otherResult.getRunNumber()) {
                            pending2Result.put(result.getEntryId().id, result);
                        }
                    } 
                    continue;
                }
                // Already has a time.
                if (result.getDurationMs() != null) continue;

                // A queued car with no auto start is skipped only when the device sent no duration
                // and there is no unqueued start to pair it with. Either source can still time it.
                if (timingEvent.ms == null && 
                        Objects.equals(result.getState(), "Q") && 
                        result.autoStartMs == 0 &&
                        pendingStarts.isEmpty()
                        ) {
                    // Queued but never started, and no pending start to use.
                    continue;
                }

                // The candidate is the running auto-timing car with the lowest queue order. A null
                // queue order on either side replaces the current choice, so the outcome then
                // depends on list order.
                if (doneSeenResult == null) {
                    // No current selection.  prefer any one.
                    doneSeenResult = result;
                }
                else if (doneSeenResult.getQueueOrder() == null) {
                    // Current selection has no queue order.  prefer any one.
                    doneSeenResult = result;
                } 
                else if (result.getQueueOrder() == null) {
                    doneSeenResult = result;
                }
                else if (doneSeenResult.getQueueOrder().intValue() > result.getQueueOrder()) {
                    // Take the one earlier in the queue.
                    doneSeenResult = result;
                }
            }
            if (doneSeenResult != null) {
                // We finished a lap on the current running car
                UIRunResult result = doneSeenResult;

                final int duration;
                // A duration supplied by the device is used as is. The min-time check below
                // applies only to durations derived here.
                if (timingEvent.ms != null) {
                    duration = timingEvent.ms;
                }
                else {
                    if (result.autoStartMs > 0) {
                        duration = computeElapsed(result, timingEvent.whenMs);
                    }
                    else if (!pendingStarts.isEmpty()) {
                        // Started before the car was queued
                        long st = pendingStarts.pollFirst();
                        result.autoStartMs = st;
                        long msecDiff = timingEvent.whenMs - st;
                        // Only trust msecDiff if it's non-negative and below the
                        // sanity ceiling; otherwise record a 0 duration.
                        if (msecDiff >= 0 && msecDiff < SANITY_MAX_RUN_MS) {
                            duration = (int) msecDiff;
                        } else {
                            duration = 0;
                        }
                    }
                    else {
                        long time = result.getLiveElapsedMS();
                        if (time >= 0) duration = (int) time;
                        else duration = 0;
                    }
                    // Only reached for locally derived durations. With minTimeMS 2000, a computed
                    // 1500 ms is dropped and the car keeps running.
                    Integer minTimeMS = lastTimingConfig != null ? lastTimingConfig.minTimeMS : null;
                    if (minTimeMS != null && duration < minTimeMS) {
                        // Ignore quickie times.  Cars haven't really started.
                        setMessage(String.format("Time %s ignored - below configured min time.", TimeFormat.toSeconds(duration)));
                        // Logged under the duplicate disposition, and no state has changed yet, so
                        // the car stays on course.
                        logRawTimeEvent(timingEvent, RawTimeEventDisposition.DEBOUNCED_DUPLICATE, null);
                        return;
                    }
                }
                result.setDuration(duration);
                sendTimeToDisplays(duration, "FINISH");

                result.setState("C");
                result.setQueueOrder(null);

                result.isPendingCommit = false;
                if (result.getWhen() == null) {
                    // For caution, but this should already be set.
                    result.setWhen(Dates.formatForServer(LocalDateTime.now()));
                }

                UIRunResult pendingReRunSourceResult = null;
                // pending2Result is empty when no entry has pending re-runs. The lookup then
                // yields null and there is no source to shift from.
                if (!pending2Result.isEmpty() && result.getEntryId() != null) {
                    pendingReRunSourceResult = pending2Result.get(result.getEntryId().id);
                }

                // Decrement pendingReRuns and possibly shuffle pending re run over to
                // the new UIRunResult.
                UIRunResult.shiftPendingReRunOnNewRun(eventState, result, pendingReRunSourceResult);

                AppEvent.editRunResult(eventState, result, "got finish");
               
                timingEvent.appliedToRunResult = result;
                logRawTimeEvent(timingEvent, RawTimeEventDisposition.APPLIED_AS_FINISH, result);

                finishEvents.add(timingEvent);
                final UIRunResult finalResult = result;
                // Every auto-timing car is renumbered. The finished car is skipped here because it
                // is re-rendered right after.
                recalculateQueuedCounts((r) -> {
                    if (r != finalResult) {
                        reRenderResult(r);
                    }
                });
                reRenderResult(result);
                scrollTo(result);
                lastAutoTimeResult = result;

                setMessage("");
                this.baseStationDisplayFeed.recordFinish(result); // before updateCarCountOnCourse so the snapshot count reflects this finish
                updateCarCountOnCourse();

            }
            else {
                // No car available for this finish; consume a pending start if
                // there is one and report the time as ignored.
                if (!pendingStarts.isEmpty()) {
                    long st = pendingStarts.pollFirst();
                    // The finish still consumes the oldest unqueued start, so the next start pairs
                    // with the next finish. The shown duration is clamped at 0 for out-of-order
                    // device times.
                    int duration = (int) Math.max(0, timingEvent.whenMs - st);
                    setMessage(String.format("No pending car for time %ss. Ignored.", TimeFormat.toSeconds(duration)));
                    updateCarCountOnCourse();
                }
                else {
                    setMessage("No pending car for finish. Ignored.");
                }
                logRawTimeEvent(timingEvent, RawTimeEventDisposition.IGNORED_NO_CAR, null);
           }
        }
        else if (timingEvent.type == TimingEvent.TimingEventType.SPLIT) {
            handleSplitEvent(timingEvent);
        }
        else { // type == START
            // Allow for duplicate messages
            long msSinceLast = now - lastAutoStartTimeWhenMS;
            // Start duplicates are judged by wall-clock arrival only, with no device-time
            // comparison. Two genuine starts under 100 ms apart keep only the first.
            if (msSinceLast < DEBOUNCE_MS) {
                Logger.log("TimingManager", String.format("Debounced start time %s in %sms!!!", timingEvent.ms, msSinceLast));
                logRawTimeEvent(timingEvent, RawTimeEventDisposition.DEBOUNCED_DUPLICATE, null);
                return;
            }
            lastAutoStartTimeWhenMS = now;
            // find a timing pending result to use for our auto timing
            UIRunResult pendingTimingResult = null;
            for (UIRunResult r: eventState.runResults) {
                if (!r.isAutoTiming()) continue;
                if (Objects.equals(r.getState(), "S")) continue;
                if (r.getDurationMs() != null) continue;
                
                if (pendingTimingResult == null) {
                    pendingTimingResult = r;
                    continue;
                }
                if (pendingTimingResult.getQueueOrder() == null) {
                    pendingTimingResult = r;
                    continue;
                }
                if (r.getQueueOrder() == null) {
                    pendingTimingResult = r;
                    continue;
                }
                // Compare real queue assignments; keep the earlier one.
                if (pendingTimingResult.getQueueOrder().intValue() <= r.getQueueOrder()) {
                    continue;
                }
                pendingTimingResult = r;
            }
            if (pendingTimingResult != null) {
                // This is soft state only handled in the GUI.
                pendingTimingResult.setState("S");

                // Remember the device-clock value for elapsed computation.
                pendingTimingResult.autoStartMs = timingEvent.whenMs;

                // We care about the start event itself in a way that we don't for finish.
                List<SplitTimeSchema> splitTimes = pendingTimingResult.getSplitTimes() != null ? new ArrayList<>(pendingTimingResult.getSplitTimes()) : new ArrayList<>(1);
                boolean foundStart = false;
                for (SplitTimeSchema spl: splitTimes) {
                    if (SplitType.isStart(spl.getT())) {
                        foundStart = true;
                        break;
                    }
                }
                if (!foundStart) {
                    // Add an auto start time.  
                    SplitTimeSchema spl = new SplitTimeSchema()
                        .ms(0)
                        .when(Dates.formatForServer(LocalDateTime.now()))
                        .t(SplitType.START.code());
                    // The synthetic start split goes at index 0 with ms 0, so any existing splits
                    // stay after it. It is added only when no start split exists yet.
                    splitTimes.add(0, spl);
                    pendingTimingResult.setSplitTimes(splitTimes);
                }

                AppEvent.editRunResult(eventState, pendingTimingResult, "queued");
               
                timingEvent.appliedToRunResult = pendingTimingResult;
                logRawTimeEvent(timingEvent, RawTimeEventDisposition.APPLIED_AS_START, pendingTimingResult);

                startEvents.add(timingEvent);
                
                reRenderResult(pendingTimingResult);
                scrollTo(pendingTimingResult);

                setMessage("");
                updateCarCountOnCourse();
            }
            else {
                // At least save the time, so a car queued later can still be timed on finish.
                pendingStarts.addLast(timingEvent.whenMs);

                setMessage("No car queued for start. If you queue the car now it will still get timed on finish.");
                logRawTimeEvent(timingEvent, RawTimeEventDisposition.IGNORED_NO_CAR, null);
                updateCarCountOnCourse();
            }
        }
    }

    /** Apply a SPLIT event to the most-likely car: a car currently on course
        (auto timing, S state and no duration) that has not yet crossed this split,
        preferring the one earliest in the queue. If no such car exists, the event
        is ignored. */
    private void handleSplitEvent(TimingEvent timingEvent) {
        final String splitId = timingEvent.splitId;
        // Time-based debounce: a 2nd crossing from the SAME loop within SPLIT_DEBOUNCE_MS is a duplicate.
        final Long lastCrossingWhen = lastSplitWhenByLine.get(splitId);
        // Only forward deltas under SPLIT_DEBOUNCE_MS are duplicates. For example, with a last
        // crossing at 5000, an event at 5800 is dropped and one at 6000 counts. An older,
        // out-of-order event (negative delta) or a non-positive whenMs is never debounced.
        if (lastCrossingWhen != null
                && timingEvent.whenMs > 0
                && timingEvent.whenMs - lastCrossingWhen >= 0
                && timingEvent.whenMs - lastCrossingWhen < SPLIT_DEBOUNCE_MS) {
            Logger.log("TimingManager", "Split " + splitId + " debounced (" + (timingEvent.whenMs - lastCrossingWhen) + "ms after last crossing)");
            logRawTimeEvent(timingEvent, RawTimeEventDisposition.DEBOUNCED_DUPLICATE, null);
            return;
        }
        UIRunResult best = null;
        for (UIRunResult r: eventState.runResults) {
            if (!r.isAutoTiming()) continue;
            if (!Objects.equals(r.getState(), "S")) continue;
            if (r.getDurationMs() != null) continue;
            // Cars that already crossed this split are not candidates.
            if (crossingCount(r, splitId) > 0) continue;
            if (best == null || earlierInQueue(r, best)) {
                best = r;
            }
        }
        if (best == null) {
            // No car actually due this split.
            logRawTimeEvent(timingEvent, RawTimeEventDisposition.IGNORED_NO_CAR, null);
            Logger.log("TimingManager", "Split " + splitId + " ignored - no car due (none on course or all already crossed it)");
            return;
        }
        // Split ms is elapsed from the car's start, not time since the previous split.
        int duration = computeElapsed(best, timingEvent.whenMs);
        List<SplitTimeSchema> splitTimes = best.getSplitTimes() != null ? new ArrayList<>(best.getSplitTimes()) : new ArrayList<>(1);
        SplitTimeSchema spl = new SplitTimeSchema()
                .ms(duration)
                .when(Dates.formatForServer(LocalDateTime.now()))
                .t(SplitType.SPLIT.code());
        splitTimes.add(spl);
        best.setSplitTimes(splitTimes);
        recordCrossing(best, splitId);
        // Only positive device times arm the debounce, matching the check above.
        if (timingEvent.whenMs > 0) lastSplitWhenByLine.put(splitId, timingEvent.whenMs);
        sendTimeToDisplays(duration, splitId);
        Logger.log("TimingManager", "Split " + splitId + " -> car queueOrder=" + best.getQueueOrder() + ", now " + (best.realSplits() != null ? best.realSplits().size() : 0) + " real splits");
        AppEvent.editRunResult(eventState, best, "got split");
        timingEvent.appliedToRunResult = best;
        logRawTimeEvent(timingEvent, RawTimeEventDisposition.APPLIED_AS_SPLIT, best);
        reRenderResult(best);
        this.baseStationDisplayFeed.sendSnapshot();
    }

    private int crossingCount(UIRunResult r, String splitId) {
        Map<String, Integer> m = splitCrossings.get(r);
        if (m == null) return 0;
        Integer c = m.get(splitId);
        return c == null ? 0 : c.intValue();
    }

    /** True if {@code a} is in the queue and runs before {@code b} — a non-null queueOrder
        beats null (the queued car is "earlier"), and between two queued cars the lower
        queueOrder wins. */
    private static boolean earlierInQueue(UIRunResult a, UIRunResult b) {
        Integer qa = a.getQueueOrder();
        Integer qb = b.getQueueOrder();
        if (qa == null) return false;
        if (qb == null) return true;
        return qa.intValue() < qb.intValue();
    }

    private void recordCrossing(UIRunResult r, String splitId) {
        // Keyed by object identity, so two results that compare equal are still counted
        // separately. The counts are cleared when a start is ignored or all starts are cleared.
        splitCrossings.computeIfAbsent(r, k -> new HashMap<>(2))
                .merge(splitId, 1, Integer::sum);
    }

    /** Pick the elapsed ms for a car at device time {@code whenMs}.
        Uses the device-clock delta from the car's auto start when it is
        non-negative and agrees with live elapsed to within 10 s (or, when
        there is no live elapsed, is below {@link #SANITY_MAX_RUN_MS}).
        Otherwise falls back to live elapsed, or 0 if that is unavailable. */
    private int computeElapsed(UIRunResult result, long whenMs) {
        long live = result.getLiveElapsedMS();
        if (result.autoStartMs > 0 && whenMs > 0) {
            long devDelta = whenMs - result.autoStartMs;
            // The device delta wins when it agrees with the locally measured time. For example,
            // autoStart 10000 and when 70000 give a delta of 60000. With live 62000 the gap of
            // 2000 is under 10 s, so 60000 is used. With live 75000 it falls back to 75000.
            boolean ok = devDelta >= 0
                    && (live >= 0 ? Math.abs(devDelta - live) < 10_000L : devDelta < SANITY_MAX_RUN_MS);
            if (ok) return (int) devDelta;
            Logger.log("TimingManager",
                "Device delta " + devDelta + "ms vs live " + live + "ms rejected (mixed clocks / desync) - using live elapsed");
        }
        // A negative live value means none is available, giving 0.
        return (live >= 0) ? (int) live : 0;
    }

    private void sendTimeToDisplays(int durationMs, String label) {
        if (lastTimingConfig == null) return;
        TimingInterface i = lastTimingConfig.getTimingInterface();
        if (i == null) return;
        i.sendTimeToDisplays(durationMs, label);
    }

    public void requestIgnorePrevStart() {
        if (lastTimingConfig == null) return;
        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();

        TimingEvent toIgnore;
        try {
            toIgnore = startEvents.getLast();
            timingInterface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_START, toIgnore));
        }
        catch (NoSuchElementException e) {
            // With no start recorded, a placeholder START event with null ids is still published,
            // so the device side receives the command.
            timingInterface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_START, new TimingEvent(null, null, this.eventState.eventId, TimingEvent.TimingEventType.START)));
        }
    }

    public void requestIgnorePrevFinish() {
        if (lastTimingConfig == null) return;
        TimingEvent toIgnore;
        try {
            // With no finish recorded nothing is published.
            toIgnore = finishEvents.getLast();
            TimingInterface timingInterface = lastTimingConfig.getTimingInterface();
            timingInterface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_FINISH, toIgnore));
        }
        catch (NoSuchElementException e) {
        }
    }

    public void requestClearAllStarts() {
        if (lastTimingConfig == null) return;
        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();
        // Local history, unqueued starts and split bookkeeping are all reset along with the device
        // command. Otherwise later splits would be debounced or skipped against cleared runs.
        timingInterface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.CLEAR_ALL_STARTS));
        startEvents.clear();
        finishEvents.clear();
        pendingStarts.clear();
        splitCrossings.clear();
        lastSplitWhenByLine.clear();
        // Ignore any current on-course cars
        for (UIRunResult r: eventState.runResults) {
            // Every auto-timing car goes back to Q, including cars that were never started.
            if (r.isAutoTiming()) {
                r.setState("Q");
                r.autoStartMs = 0;
                r.isPendingCommit = true;
                AppEvent.editRunResult(eventState, r, "ignore start");

                reRenderResult(r);
            }
        }
        updateCarCountOnCourse();
    }

    public void requestManualStart() {
        if (lastTimingConfig == null) {
            setMessage("No timing device configured.");
            return;
        }
        
        long now = System.currentTimeMillis();
        // Debounce manual start requests
        if (now - lastManualStartTime < DEBOUNCE_MS / 2) {
            return;
        }
        lastManualStartTime = now;
        
        // Check if there are cars in the queue
        boolean hasQueuedCars = false;
        for (UIRunResult result : eventState.runResults) {
            // Any result not in S and without a duration counts here, whether or not it is auto
            // timing.
            if (!Objects.equals(result.getState(), "S") && result.getDurationMs() == null) {
                hasQueuedCars = true;
                break;
            }
        }
        
        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();
        if (timingInterface == null) {
            setMessage("Timing interface not available.");
            return;
        }
        if (timingInterface.commandBus == null) {
            setMessage("Timing command bus not initialized.");
            return;
        }
        
        try {
            // Always send the manual start command, even when no cars are queued
            timingInterface.commandBus.publish(new TimingCommand(
                TimingCommand.CommandType.MANUAL_START, 
                new TimingEvent(TimingEvent.createLocalId(), null, this.eventState.eventId, TimingEvent.TimingEventType.START)
            ));
            
            // Show message if no cars are queued (after command is sent)
            if (!hasQueuedCars) {
                setMessage("No car queued.");
            }
        } catch (Exception e) {
            Logger.log("TimingManager", "Failed to trigger manual start: " + e.getMessage());
            e.printStackTrace();
            setMessage("Failed to trigger manual start: " + e.getMessage());
        }
    }
    
    /**
     * Each manual trigger debounces against its own timestamp, so a start and a finish pressed
     * together are both sent.
     */
    private long lastManualStartTime = 0;
    private long lastManualFinishTime = 0;
    private long lastManualSplitTime = 0;

    public void requestManualFinish() {
        if (lastTimingConfig == null) {
            setMessage("No timing device configured.");
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastManualFinishTime < DEBOUNCE_MS / 2) {
            return;
        }
        lastManualFinishTime = now;

        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();
        if (timingInterface == null) {
            setMessage("Timing interface not available.");
            return;
        }
        if (timingInterface.commandBus == null) {
            setMessage("Timing command bus not initialized.");
            return;
        }

        try {
            timingInterface.commandBus.publish(new TimingCommand(
                TimingCommand.CommandType.MANUAL_FINISH,
                new TimingEvent(TimingEvent.createLocalId(), null, this.eventState.eventId, TimingEvent.TimingEventType.FINISH)
            ));
        } catch (Exception e) {
            Logger.log("TimingManager", "Failed to trigger manual finish: " + e.getMessage());
            e.printStackTrace();
            setMessage("Failed to trigger manual finish: " + e.getMessage());
        }
    }

    /** Manual trigger for a split. Maps splitNumber N to the split ID "SPLIT_N"
        and publishes it as a manual split command. */
    public void requestManualSplit(int splitNumber) {
        if (lastTimingConfig == null) {
            setMessage("No timing device configured.");
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastManualSplitTime < DEBOUNCE_MS / 2) {
            return;
        }
        lastManualSplitTime = now;

        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();
        if (timingInterface == null) {
            setMessage("Timing interface not available.");
            return;
        }
        if (timingInterface.commandBus == null) {
            setMessage("Timing command bus not initialized.");
            return;
        }

        try {
            timingInterface.commandBus.publish(new TimingCommand(
                TimingCommand.CommandType.MANUAL_SPLIT,
                TimingEvent.createSplit(0, "SPLIT_" + splitNumber)
            ));
        } catch (Exception e) {
            Logger.log("TimingManager", "Failed to trigger manual split: " + e.getMessage());
            e.printStackTrace();
            setMessage("Failed to trigger manual split: " + e.getMessage());
        }
    }

    private void ignorePrevStart() {
        if (!pendingStarts.isEmpty()) {
            // The newest unqueued start is removed first. Applied starts are only undone once no
            // unqueued starts remain.
            pendingStarts.pollLast();
            setMessage("Ignored unqueued start");
            updateCarCountOnCourse();
            return;
        }
        try {
            TimingEvent timingEvent = startEvents.removeLast();
            if (timingEvent != null) {
                UIRunResult result = timingEvent.appliedToRunResult;
                // A car that already finished no longer reports auto timing, so its start is left
                // alone. The start event has still been popped.
                if (result.isAutoTiming()) {
                    result.setState("Q");
                    result.autoStartMs = 0;
                    splitCrossings.remove(result);
    
                    result.isPendingCommit = true;
                    AppEvent.editRunResult(eventState, result, "ignore start");

                    reRenderResult(result);
                    scrollTo(result);
                    setMessage("Ignored start");
                    updateCarCountOnCourse();
                }
                else {
                    setMessage("NO-OP - last start has finish");
                }
            }
            else {
                setMessage("No more starts to ignore.");
            }
        }
        catch (NoSuchElementException e) {
        }
    }

    private void ignorePrevFinish() {
        try {
            TimingEvent timingEvent = finishEvents.removeLast();
            if (timingEvent != null) {
                UIRunResult result = timingEvent.appliedToRunResult;
                // The car goes back on course with its auto start kept. A following finish then
                // recomputes elapsed from the same start.
                result.setState("S");
                result.setDuration(null);
                result.isPendingCommit = true;
                AppEvent.editRunResult(eventState, result, "ignore prev finish");
                reRenderResult(result);
                scrollTo(result);
                setMessage("Ignored finish");
                updateCarCountOnCourse();
                recalculateQueuedCounts(this::reRenderResult);
            }
            else {
                setMessage("No more finishes to ignore.");
            }
        }
        catch (NoSuchElementException e) {
        }
    }

    private void handleIgnoreLastTimeCommand(Void v) {
        // Acts on the last result finished by this manager, even if that finish was already
        // ignored through ignorePrevFinish.
        if (lastAutoTimeResult != null) {
            lastAutoTimeResult.setDuration(null);
            lastAutoTimeResult.setState("S");
            lastAutoTimeResult.isPendingCommit = true;

            AppEvent.editRunResult(eventState, lastAutoTimeResult, "ignore finish");
            reRenderResult(lastAutoTimeResult);
            updateCarCountOnCourse();

            // It was a "done" car.  It might occupy a queue slot.
            recalculateQueuedCounts(this::reRenderResult);
        }
    }

    private void handleCommandCB(TimingCommand command) {
        switch(command.type) {
            case IGNORE_PREV_START:
                ignorePrevStart();
                break;
            case IGNORE_PREV_FINISH:
                ignorePrevFinish();
                break;
        }
    }

    /** Just broadcasts to gui thread.  */
    private void handleStatsCB(TimingStats stats) {
        for (TimesTable timesTable: timesTables) {
            // One runLater per table. The stats object is shared by all of them.
            Platform.runLater( ()-> {
                timesTable.setTimingStats(stats);
            });
        }
    }

    private void handleRawMessage(String message) {
        eventState.addRecentTimingMessage(message);
    }

    private void handleBaseStationDisplay(boolean showOnBaseStation) {
        // Push the current state to the base station display
        this.baseStationDisplayFeed.sendSnapshot();
    }

    /**
        Recalculate numeric queue assignments.
        Calls the callback for every result that gets a queue order.
    */
    public void recalculateQueuedCounts(Callback<UIRunResult> onQueueOrderChanged) {
        // null queueOrder will sort to the front (see comparator)
        List<UIRunResult> layoutOrder = new ArrayList<>(4);
        for (UIRunResult result: eventState.runResults) {
            if (!result.isAutoTiming()) {
                result.setQueueOrder(null); // always no queue order
                continue;
            }
            layoutOrder.add(result);
        }

        // A null queue order sorts as -1, ahead of all numbered cars. The sort is stable, so ties
        // keep list order. Numbers are then reassigned as 1..n with no gaps. For example, [3,
        // null, 5] becomes null→1, 3→2, 5→3.
        layoutOrder.sort(Comparator.comparingInt(r -> { 
            Integer val = r.getQueueOrder(); 
            return (val != null) ? val : -1;
        }));

        int targetVal = 1;
        for (UIRunResult result: layoutOrder) {
            // We assign queued cars numbers
            result.setQueueOrder(targetVal);
            targetVal += 1;
            onQueueOrderChanged.call(result);
        }
    }


    public boolean handleConfigChange(AutoTimingConfig config) {

        TimingInterface newInterface = config.getTimingInterface();

        // Every subscription is removed before the new ones are added, so re-applying the same
        // interface does not deliver events twice.
        if (lastTimingConfig != null) {
            // Unsubscribe from the old interface; disconnect it if it is being replaced
            TimingInterface prev = lastTimingConfig.getTimingInterface();
            if (prev != null) {
                prev.connectionEventBus.unsubscribe(this.setAutoTimingStatusCB);
                prev.messagesEventBus.unsubscribe(this.timingMessageCB);
                prev.timesEventBus.unsubscribe(this.handleNewAutoTimeCB);
                prev.ignoreLastTimeEventBus.unsubscribe(this.ignoreLastTimeCommandCB);
                prev.commandBus.unsubscribe(this.handleCommandCB);
                prev.timingStatsEventBus.unsubscribe(this.statsCB);
                prev.rawMessagesEventBus.unsubscribe(this.rawMessageCB);
                prev.baseStationDisplayEventBus.unsubscribe(this.baseStationDisplayCB);
                // The same interface is kept connected across a config change; only a replaced one
                // is closed.
                if (prev != newInterface) {
                    prev.disconnect();
                }
            }
        }
        

        // The config is stored even without an interface. Later requests then pass the
        // lastTimingConfig check and stop at the interface check instead.
        this.lastTimingConfig = config;
        if (newInterface == null) {
            this.baseStationDisplayFeed.setTimingInterface(null);
            setAutoTimingStatus(false);
            return false;
        }
        newInterface.connectionEventBus.subscribe(this.setAutoTimingStatusCB);
        newInterface.messagesEventBus.subscribe(this.timingMessageCB);
        newInterface.timesEventBus.subscribe(this.handleNewAutoTimeCB);
        newInterface.ignoreLastTimeEventBus.subscribe(this.ignoreLastTimeCommandCB);
        newInterface.commandBus.subscribe(this.handleCommandCB);
        newInterface.timingStatsEventBus.subscribe(this.statsCB);
        newInterface.rawMessagesEventBus.subscribe(this.rawMessageCB);
        newInterface.baseStationDisplayEventBus.subscribe(this.baseStationDisplayCB);
        // Set the display feed's interface before connecting.
        this.baseStationDisplayFeed.setTimingInterface(newInterface);
        // Send the configured sign delay to the base station (0 when not set).
        newInterface.sendBaseStationCommand("SET_SIGN_DELAY:" + (config.signDelaySeconds != null ? config.signDelaySeconds : 0));
        // Connection happens last, so every bus already has its handler and the display feed its
        // interface when the first status or time arrives.
        newInterface.connect();
        return true;
    }

    public AutoTimingConfig getTimingConfig() {
        return this.lastTimingConfig;
    }

}
