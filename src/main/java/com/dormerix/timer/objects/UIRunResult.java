package com.dormerix.timer.objects;

import com.dormerix.model.CreateRunResultSchema;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.model.SplitTimeSchema;
import com.dormerix.model.UpdateRunResultSchema;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.Durations;
import com.dormerix.timing_core.dto.SplitType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UIRunResult
{
	private GetRunResultSchema runResult;
	private CreateRunResultSchema unsavedResult;

	// Local/server ID
	@NotNull
	private ID id;

	// Reference to the entry, which may only have a local ID while unsaved
	@NotNull
	private ID entryId;

	// The competition class of the run. Null if the competition class the
	// same as the entry's class.
	@Nullable
	private ID compClassId;

	// Optimization to avoid date parsing work each time the model is probed
	transient public long whenMS;

	transient public long autoStartMs;

	public boolean isPendingCommit;

	private UIRunResult()
	{
		this.runResult = null;
		this.unsavedResult = null;
		this.id = null;
		this.entryId = null;
		this.compClassId = null;
	}

	/**
	 * Wraps a saved run. Its server IDs come from the model, and the competition class stays null
	 * when the model has none.
	 */
	public UIRunResult(GetRunResultSchema runResult)
	{
		this.runResult = runResult;
		this.unsavedResult = null;

		this.id = new ID(runResult.getId());
		this.entryId = new ID(runResult.getEntryId());
		if (null != runResult.getCompClassId())
			this.compClassId = new ID(runResult.getCompClassId());
	}

	/**
	 * Wraps a run not yet saved. The caller supplies the local IDs until the server assigns real
	 * ones.
	 */
	public UIRunResult(ID entryIdForUnsaved, CreateRunResultSchema unsavedResult, ID idForUnsaved)
	{
		this.runResult = null;
		this.unsavedResult = unsavedResult;
		this.id = idForUnsaved;
		this.entryId = entryIdForUnsaved;
		if (null != unsavedResult.getCompClassId())
			this.compClassId = new ID(unsavedResult.getCompClassId());
	}

	public void updateFrom(UIRunResult updated)
	{
		// Copies the backing models and references but keeps this object's own ID, so identity
		// lookups in the state still find it.
		runResult = updated.runResult;
		unsavedResult = updated.unsavedResult;
		entryId = updated.entryId;
		compClassId = updated.compClassId;
	}

	public void updateFrom(UpdateRunResultSchema updated)
	{
		// Update the values in the model objects as wrappers read from
		// them to get/set values
		if (null != runResult)
		{
			runResult.entryId(updated.getEntryId());
			runResult.compClassId(updated.getCompClassId());
			runResult.when(updated.getWhen());
			runResult.runNumber(updated.getRunNumber());
			runResult.durationMs(updated.getDurationMs());
			runResult.splitTimes(updated.getSplitTimes());
			runResult.note(updated.getNote());
			runResult.state(updated.getState());
			runResult.queueOrder(updated.getQueueOrder());
			runResult.pendingReRuns(updated.getPendingReRuns());
			runResult.distance(updated.getDistance());
			runResult.distanceUnit(updated.getDistanceUnit());
		}

		if (null != unsavedResult)
		{
			unsavedResult.entryId(updated.getEntryId());
			unsavedResult.compClassId(updated.getCompClassId());
			unsavedResult.when(updated.getWhen());
			unsavedResult.runNumber(updated.getRunNumber());
			unsavedResult.durationMs(updated.getDurationMs());
			unsavedResult.splitTimes(updated.getSplitTimes());
			unsavedResult.note(updated.getNote());
			unsavedResult.state(updated.getState());
			unsavedResult.queueOrder(updated.getQueueOrder());
			unsavedResult.pendingReRuns(updated.getPendingReRuns());
			unsavedResult.distance(updated.getDistance());
			unsavedResult.distanceUnit(updated.getDistanceUnit());
		}

		whenMS = 0L; // cache invalidation

		// Update the ID refs if necessary
		if (null != entryId)
			this.entryId.id = updated.getEntryId();
		else
			this.entryId = new ID(updated.getEntryId());

		// A null competition class ID gets wrapped in a new ID rather than staying null;
		// getCompClassId reports such an empty ID as unset.
		if (null != compClassId)
			this.compClassId.id = updated.getCompClassId();
		else
			this.compClassId = new ID(updated.getCompClassId());
	}

	/** Convert a create model to a get model with the new ID */
	public static GetRunResultSchema convertCreateToGet(long newID, CreateRunResultSchema createRunResult)
	{
		return new GetRunResultSchema().id(newID)
						.entryId(createRunResult.getEntryId())
						.compClassId(createRunResult.getCompClassId())
						.when(createRunResult.getWhen())
						.runNumber(createRunResult.getRunNumber())
						.durationMs(createRunResult.getDurationMs())
						.splitTimes(createRunResult.getSplitTimes())
						.note(createRunResult.getNote())
						.state(createRunResult.getState())
						.queueOrder(createRunResult.getQueueOrder())
						.pendingReRuns(createRunResult.getPendingReRuns())
						.distance(createRunResult.getDistance())
						.distanceUnit(createRunResult.getDistanceUnit());
	}

	/** Convert to update model */
	public UpdateRunResultSchema toUpdate()
	{
		// The saved model takes priority; IDs come from the ID wrappers so updates made through
		// setEntryId and setCompClassId are included.
		if (null != runResult)
			return new UpdateRunResultSchema().entryId(getEntryId() != null ? getEntryId().id : null)
							.compClassId(getCompClassId() != null ? getCompClassId().id : null)
							.when(runResult.getWhen())
							.runNumber(runResult.getRunNumber())
							.durationMs(runResult.getDurationMs())
							.splitTimes(runResult.getSplitTimes())
							.note(runResult.getNote())
							.state(runResult.getState())
							.queueOrder(runResult.getQueueOrder())
							.pendingReRuns(runResult.getPendingReRuns())
							.distance(runResult.getDistance())
							.distanceUnit(runResult.getDistanceUnit());

		if (null != unsavedResult)
			return new UpdateRunResultSchema().entryId(getEntryId() != null ? getEntryId().id : null)
							.compClassId(getCompClassId() != null ? getCompClassId().id : null)
							.when(unsavedResult.getWhen())
							.runNumber(unsavedResult.getRunNumber())
							.durationMs(unsavedResult.getDurationMs())
							.splitTimes(unsavedResult.getSplitTimes())
							.note(unsavedResult.getNote())
							.state(unsavedResult.getState())
							.queueOrder(unsavedResult.getQueueOrder())
							.pendingReRuns(unsavedResult.getPendingReRuns())
							.distance(unsavedResult.getDistance())
							.distanceUnit(unsavedResult.getDistanceUnit());

		// Null only when neither backing model is set, which the public constructors do not
		// produce.
		return null;
	}

	/** Convert to create model */
	public CreateRunResultSchema toCreate()
	{
		if (null != runResult)
			return new CreateRunResultSchema().entryId(getEntryId() != null ? getEntryId().id : null)
							.compClassId(getCompClassId() != null ? getCompClassId().id : null)
							.when(runResult.getWhen())
							.runNumber(runResult.getRunNumber())
							.durationMs(runResult.getDurationMs())
							.splitTimes(runResult.getSplitTimes())
							.note(runResult.getNote())
							.state(runResult.getState())
							.queueOrder(runResult.getQueueOrder())
							.pendingReRuns(runResult.getPendingReRuns())
							.distance(runResult.getDistance())
							.distanceUnit(runResult.getDistanceUnit());

		if (null != unsavedResult)
		{
			// Fill in a missing entry ID from the entry reference
			if (null == unsavedResult.getEntryId() && null != getEntryId())
				unsavedResult.setEntryId(getEntryId().id);

			return unsavedResult;
		}

		return null;
	}

	/**
	 * True if the run is queued or started
	 * */
	public boolean isAutoTiming()
	{
		String state = getState();
		if (null != state)
			return state.equals("Q") || state.equals("S");

		return false;
	}

	/** For queued run entries, the ordering in the queue */
	public Integer getQueueOrder()
	{
		if (null != runResult)
			return runResult.getQueueOrder();
		if (null != unsavedResult)
			return unsavedResult.getQueueOrder();
		return null;
	}

	/** For queued run entries, the ordering in the queue */
	public void setQueueOrder(Integer order)
	{
		if (null != runResult)
			runResult.setQueueOrder(order);
		if (null != unsavedResult)
			unsavedResult.setQueueOrder(order);
	}

	/** For run entries where re-runs were requested and not yet scheduled */
	public int getPendingReRuns()
	{
		// The saved model wins when both are present, and a missing value reads as zero.
		Integer actual = null;
		if (null != runResult)
			actual = runResult.getPendingReRuns();
		else if (null != unsavedResult)
			actual = unsavedResult.getPendingReRuns();

		return null != actual ? actual : 0; // Replace null with 0 for convenience
	}

	/** For run entries where re-runs were requested and not yet scheduled */
	public void setPendingReRuns(int pendingReRuns)
	{
		if (null != runResult)
			runResult.setPendingReRuns(pendingReRuns);
		if (null != unsavedResult)
			unsavedResult.setPendingReRuns(pendingReRuns);
	}

	/** Find the entry this run references  */
	public UIEventEntry getEntry(EventState state)
	{
		ID thisEntryId = getEntryId();
		if (null == thisEntryId)
			return null;

		for(UIEventEntry uiEventEntry : state.entries)
			if (thisEntryId.equals(uiEventEntry.getId()))
				return uiEventEntry;

		return null;
	}

	/** Find the penalties this run references  */
	public List<UIPenalty> getPenalties(EventState state)
	{
		List<UIPenalty> penalties = new ArrayList<>(0);

		for(UIPenalty uiPenalty : state.penalties)
			if (getId().equals(uiPenalty.getRunResultId()))
				penalties.add(uiPenalty);

		return penalties;
	}

	/** Find the run result based on it's reference */
	public static UIRunResult getById(EventState state, ID possibleId)
	{
		for(UIRunResult uiRunResult : state.runResults)
			if (uiRunResult.getId().equals(possibleId))
				return uiRunResult;

		return null;
	}

	/** Find the run result based on it's reference */
	public static UIRunResult getByRunNumber(EventState state, UIEventEntry uiEventEntry, int runNumber)
	{
		for(UIRunResult uiRunResult : state.runResults)
			if (uiRunResult.getRunNumber() == runNumber && uiRunResult.getEntryId().equals(uiEventEntry.getId()))
				return uiRunResult;

		return null;
	}

	/**
	 * Get the latest earlier scorable, finished run of the same entry.
	 * Null if there is none.
	 * */
	public static UIRunResult getPreviousFinishedRun(EventState state, UIRunResult uiRunResult)
	{
		ID entryId = uiRunResult.getEntryId();
		Integer runNumber = uiRunResult.getRunNumber();
		if (null == entryId || null == runNumber)
			return null;

		UIRunResult best = null;

		for(UIRunResult test : state.runResults)
		{
			// Skip the run itself so an existing run is never matched as its own predecessor.
			if (test.getId().equals(uiRunResult.getId()))
				continue;

			if (!entryId.equals(test.getEntryId()))
				continue;

			// Filter out things that definitely can't count as a previous finished run
			if (!test.isScorable() || test.isAutoTiming())
				continue;

			Integer testRunNumber = test.getRunNumber();
			if (null == testRunNumber)
				continue;

			// The previous run is defined by the run number
			if (testRunNumber < runNumber && (null == best || testRunNumber > best.getRunNumber()))
				best = test;
		}

		return best;
	}

	/**
	 * Adjust the re-run pending values on new run.
	 *
	 * This assumed uiRunResult is being added to the state
	 * */
	public static void shiftPendingReRunOnNewRun(EventState state, UIRunResult uiRunResult)
	{
		// The same guard as the three-argument overload, checked here so no previous-run search
		// happens for runs that will be ignored.
		if (null == uiRunResult || !uiRunResult.isScorable() || uiRunResult.isAutoTiming()  || uiRunResult.getPendingReRuns() > 0)
			return;

		UIRunResult previous = getPreviousFinishedRun(state, uiRunResult);

		shiftPendingReRunOnNewRun(state, uiRunResult, previous);
	}

	/**
	 * Adjust the re-run pending values on new run: the new run takes over the
	 * previous run's pending re-runs, less the one it completes.
	 *
	 * This assumed uiRunResult is being added to the state
	 * */
	public static void shiftPendingReRunOnNewRun(EventState state, UIRunResult uiRunResult, UIRunResult previous)
	{
		// A run that already carries pending re-runs, is tossed, or is still queued or started
		// never takes over counts from an earlier run.
		if (null == uiRunResult || !uiRunResult.isScorable() || uiRunResult.isAutoTiming()  || uiRunResult.getPendingReRuns() > 0)
			return;

		if (null != previous && previous.getPendingReRuns() > 0)
		{
			Integer previousRunNumber = previous.getRunNumber();
			Integer thisRunNumber = uiRunResult.getRunNumber();

			if (null != previousRunNumber && null != thisRunNumber)
			{
				// Only a higher run number can complete a re-run; a run inserted before the
				// previous one leaves both counts untouched.
				if (previousRunNumber < thisRunNumber)
				{
					// The new run inherits the previous run's outstanding re-runs minus the one it
					// fulfils. For example, previous pending 3 gives this run 2 and the previous
					// run 0.
					uiRunResult.setPendingReRuns(previous.getPendingReRuns() - 1);
					previous.setPendingReRuns(0);

					// Notify the change to the previous run
					AppEvent.editRunResult(state, previous, "Re-run completed");
				}
			}
		}
	}

	public void setRunNumber(Integer runNumber)
	{
		if (null != runResult)
			runResult.setRunNumber(runNumber);
		if (null != unsavedResult)
			unsavedResult.setRunNumber(runNumber);
	}

	public void setDuration(Integer runNumber)
	{
		if (null != runResult)
			runResult.setDurationMs(runNumber);
		if (null != unsavedResult)
			unsavedResult.setDurationMs(runNumber);
	}

	public void setNote(String note)
	{
		if (null != runResult)
			runResult.setNote(note);
		if (null != unsavedResult)
			unsavedResult.setNote(note);
	}

	public String getWhen()
	{
		if (null != runResult)
			return runResult.getWhen();
		if (null != unsavedResult)
			return unsavedResult.getWhen();
		return null;
	}

	public String getState()
	{
		if (null != runResult)
			return runResult.getState();
		if (null != unsavedResult)
			return unsavedResult.getState();
		return null;
	}

	public void setState(String state)
	{
		if (null != runResult)
			runResult.setState(state);
		if (null != unsavedResult)
			unsavedResult.setState(state);
	}

	/** True if the state means it should count for scoring */
	public boolean isScorable()
	{
		String state = getState();
		// Only T means tossed, so the null state, and any other state, counts for scoring.
		return null == state || !state.equals("T");
	}

	public boolean isTossed()
	{
		String state = getState();
		return null != state && state.equals("T");
	}

	public String getStateLabel()
	{
		String stateStr = getState();
		// A null or empty state means an ordinary finished run; codes that are not listed are
		// shown as they are.
		if (null == stateStr || stateStr.isEmpty())
			return "Finished";
		switch(stateStr)
		{
			case "C":
				return "Complete";
			case "Q":
				return "Queued";
			case "S":
				return "Started";
			case "T":
				return "Tossed";
		}
		return stateStr;
	}

	public void setWhen(String value)
	{
		if (null != runResult)
			runResult.setWhen(value);
		if (null != unsavedResult)
			unsavedResult.setWhen(value);
		// Zeroing forces getWhenMS to reparse the new time; any other writer of the time must also
		// reset this cache.
		whenMS = 0L; // cache invalidation
	}

	public void setWhenToNow()
	{
		setWhen(Dates.formatForServer(LocalDateTime.now()));
	}

	// Try to parse when and cache the long value to minimise future time conversions
	public long getWhenMS()
	{
		// Zero means not yet computed; a failed parse leaves it at zero, so every later call
		// retries the parse and prints the error again.
		if (whenMS == 0L)
		{
			try
			{
				LocalDateTime when = Dates.serverToLocal(getWhen());
				// The parsed local time is read as UTC, so the value orders runs consistently but
				// is not a true epoch time unless server times are UTC.
				Instant instant = when.toInstant(ZoneOffset.UTC);
				whenMS = instant.toEpochMilli();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		return whenMS;
	}

	/**
	 * True if there's a did not finish penalty for this entry
	 * */
	public boolean isDNF(EventState state)
	{
		for(UIPenalty uiPenalty : getPenalties(state))
			if (Objects.equals(uiPenalty.getType(), "dnf"))
				return true;
		return false;
	}

	/** Display the run time for UI/export  */
	public String humanReadableDuration(EventState state, boolean appendPenalty, Durations.Format durationFormatMode)
	{
		// Runs without a duration show as "0", and penalties are not appended.
		if (null == getDurationMs())
			return "0";
		// The time format comes from the event type, so the same duration can display differently
		// from event to event.
		String baseRunTime = Durations.humanReadableFormat(getDurationMs(), durationFormatMode, state.event.getType().getRunTimeFormat());
		if (appendPenalty)
			baseRunTime += UIPenalty.humanReadableFormat(getPenalties(state));
		return baseRunTime;
	}

	public ID getId()
	{
		return id;
	}

	public void setId(ID id)
	{
		this.id = id;
	}

	public ID getEntryId()
	{
		return entryId;
	}

	@Nullable
	public ID getCompClassId()
	{
		// An ID holding neither a server nor a local ID is treated as unset, so callers fall back
		// to the entry's class.
		ID result = compClassId;

		// An ID with neither a server nor a local ID counts as unset
		if (null != result && result.id == null && result.localID == null)
			return null;

		return result;
	}

	/** Set the competition class, null to use the entry's class */
	public void setCompClassId(ID value)
	{
		this.compClassId = value;
		if (null != runResult)
			runResult.setCompClassId(null != value ? value.id : null);
		if (null != unsavedResult)
			unsavedResult.setCompClassId(null != value ? value.id : null);
	}

	public void setEntryId(ID entryId)
	{
		this.entryId = entryId;
		if (null != runResult)
			runResult.setEntryId(null != entryId ? entryId.id : null);
		if (null != unsavedResult)
			unsavedResult.setEntryId(null != entryId ? entryId.id : null);
	}

	/** Whether the run has been persisted */
	public boolean isSaved()
	{
		// A server ID exists only once the run is persisted; runs that exist only locally hold
		// just a local ID.
		return id.id != null;
	}

	public Integer getRunNumber()
	{
		if (null != runResult)
			return runResult.getRunNumber();
		if (null != unsavedResult)
			return unsavedResult.getRunNumber();
		return null;
	}

	public String getNote()
	{
		if (null != runResult)
			return runResult.getNote();
		if (null != unsavedResult)
			return unsavedResult.getNote();
		return null;
	}

	public String getFormattedRunNumber(EventState state)
	{
		// Replaces the [number] placeholder with a space and the number. A null run number comes
		// out as the text "null", so toReadable checks for it first.
		return state.event.getType().getRunResultFormat().replace("[number]", " " + getRunNumber());
	}

	public Integer getDurationMs()
	{
		if (null != runResult)
			return runResult.getDurationMs();
		if (null != unsavedResult)
			return unsavedResult.getDurationMs();
		return null;
	}

	public BigDecimal getDistance()
	{
		if (null != runResult)
			return runResult.getDistance();
		if (null != unsavedResult)
			return unsavedResult.getDistance();
		return null;
	}

	public void setDistance(BigDecimal value)
	{
		if (null != runResult)
			runResult.setDistance(value);
		if (null != unsavedResult)
			unsavedResult.setDistance(value);
	}

	public String getDistanceUnit()
	{
		if (null != runResult)
			return runResult.getDistanceUnit();
		if (null != unsavedResult)
			return unsavedResult.getDistanceUnit();
		return null;
	}

	public void setDistanceUnit(String value)
	{
		if (null != runResult)
			runResult.setDistanceUnit(value);
		if (null != unsavedResult)
			unsavedResult.setDistanceUnit(value);
	}

	public List<SplitTimeSchema> getSplitTimes()
	{
		if (null != runResult)
			return runResult.getSplitTimes();
		if (null != unsavedResult)
			return unsavedResult.getSplitTimes();
		return null;
	}

	public void setSplitTimes(List<SplitTimeSchema> value)
	{
		if (null != runResult)
			runResult.setSplitTimes(value);
		if (null != unsavedResult)
			unsavedResult.setSplitTimes(value);
	}

	private SplitTimeSchema getStartMarker()
	{
		List<SplitTimeSchema> splitTimes = getSplitTimes();
		if (null == splitTimes)
			return null;

		for (SplitTimeSchema split : splitTimes)
			if (SplitType.isStart(split.getT()))
				return split;

		return null;
	}

	public List<SplitTimeSchema> realSplits()
	{
		List<SplitTimeSchema> splitTimes = getSplitTimes();
		if (null == splitTimes)
			return null;

		List<SplitTimeSchema> result = new ArrayList<>(splitTimes.size());
		for (SplitTimeSchema split : splitTimes)
			if (!SplitType.isStart(split.getT()))
				result.add(split);

		return result;
	}

	public long getLiveElapsedMS()
	{
		SplitTimeSchema startMarker = getStartMarker();
		// Minus one means there is no start marker or its time could not be parsed, as distinct
		// from zero elapsed time.
		if (null == startMarker)
			return -1L;

		try
		{
			LocalDateTime startTime = Dates.serverToLocal(startMarker.getWhen());
			// Clamped at zero so a start marker slightly in the future, such as from clock skew,
			// never shows negative elapsed time.
			return Math.max(0L, Duration.between(startTime, LocalDateTime.now()).toMillis()); // Clock skew, etc
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return -1L;
		}
	}

	/** For list controls/exports etc */
	public String toReadable(EventState state)
	{
		String result = "";

		UIEventEntry uiEventEntry = getEntry(state);
		ID compClassId = getCompClassId();
		if (null != compClassId)
		{
			// A run-specific class overrides the entry's class, and a missing class shows as a
			// marker instead of being skipped.
			UICompClass compClass = state.getCompClass(compClassId);
			if (null != compClass)
				result += compClass.getNameShort();
			else
				result += "(custom class missing!)";
		}
		else if (null != uiEventEntry)
		{
			UICompClass compClass = uiEventEntry.getCompClass(state);
			if (null != compClass)
				result += " " + compClass.getNameShort();
			else
				result += "(event class missing!)";
		}

		if (null != uiEventEntry)
			result += " " + uiEventEntry.toReadable(state, false);
		else
			result += " Entry Missing";

		if (null != getRunNumber())
			result += " " + getFormattedRunNumber(state);

		return result;
	}

	/**
	 * Renumber the runs from 1 for each day in order of time. Runs whose
	 * time is missing or can't be parsed are numbered from 999.
	 * */
	public static void recalculateRunNumbers(List<UIRunResult> all)
	{
		if (null == all || all.isEmpty())
			return;

		// Bucket the runs by date - reset run # at SOD
		Map<LocalDate, List<UIRunResult>> dailyBuckets = new TreeMap<>();
		List<UIRunResult> unknownBucket = new ArrayList<>();

		for(UIRunResult uiRunResult : all)
		{
			if (null != uiRunResult.getWhen())
			{
				try
				{
					LocalDateTime when = Dates.serverToLocal(uiRunResult.getWhen());
					// TreeMap keeps the days in date order, but each day restarts at 1, so the
					// bucket order only affects which day is renumbered first.
					List<UIRunResult> forDate = dailyBuckets.computeIfAbsent(when.toLocalDate(), (key) -> new ArrayList<>());
					forDate.add(uiRunResult);
				}
				catch(Exception ignore)
				{
					unknownBucket.add(uiRunResult);
				}
			}
			else
				unknownBucket.add(uiRunResult);
		}

		// Resequence the runs of each day
		for(Map.Entry<LocalDate, List<UIRunResult>> entry : dailyBuckets.entrySet())
		{
			List<UIRunResult> list = entry.getValue();
			
			// Make sure natural ordering by time - may get stuff with no time
			list.sort((o1, o2) -> {
				if (null == o1.getWhen() && null == o2.getWhen())
					return 0;
				// Times are compared as strings, so this is chronological only while the server
				// format keeps fixed-width fields ordered from year down to seconds.
				return null == o1.getWhen() ? 1 : null == o2.getWhen() ? -1 : o1.getWhen().compareTo(o2.getWhen());
			});

			int runNumber = 1;
			for(UIRunResult uiRunResult : list)
			{
				uiRunResult.setRunNumber(runNumber++);
			}
		}

		// Any unknown put in range above that for when date is available
		if (!unknownBucket.isEmpty())
		{
			// Runs here either have no time or a time that failed to parse, so timed ones are
			// ordered by raw string and untimed ones go last.
			unknownBucket.sort((o1, o2) -> {
				if (null == o1.getWhen() && null == o2.getWhen())
					return 0;
				return null == o1.getWhen() ? 1 : null == o2.getWhen() ? -1 : o1.getWhen().compareTo(o2.getWhen());
			});

			// Unplaced runs get 999, 1000 and so on so they sort after any normal daily sequence;
			// a day with 999 or more runs would overlap this range.
			int runNumber = 999;
			for(UIRunResult uiRunResult : unknownBucket)
			{
				uiRunResult.setRunNumber(runNumber++);
			}
		}

	}
}
