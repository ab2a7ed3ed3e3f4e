/*
 * Collects penalty changes for one run result or entry as local pending lists and later sends them
 * through AppEvent. The add and remove methods queue new penalties or mark starting ones as
 * removed, and reset isApplied. editPenalty queues an edit without resetting it. apply() sends
 * every queued change and clears the queues. getFinalPenalties computes the pending view before
 * apply and reads back from eventState after it. The static addUndoableChanges stands apart: it
 * registers an undo action that compares two penalty lists by id.
 */
package com.dormerix.timer.state;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.timer.Callback2P;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timer.windows.TextPromptDialog;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PenaltyManager {
    public final EventState eventState;
    public final boolean isInEntryContext;
    public final ID entryId;
    public final UIRunResult runResult;
    public final List<UIPenalty> startingPenalties;
    /**
     * The three pending lists are filled by the add, edit and remove methods and emptied only by
     * apply().
     */
    public final List<UIPenalty> newPenalties = new ArrayList<>(1);
    public final List<UIPenalty> removedPenalties = new ArrayList<>(1);
    public final List<UIPenalty> updatedPenalties = new ArrayList<>(0);
    /**
     * apply() sets this to true; addPenalty and both removePenalty overloads set it back to false,
     * but editPenalty does not.
     */
    public boolean isApplied = false;

    // RunTime Context: eventState, runResult is present and associated with entry, entry: runResult.getEntry, penalties: runResult.getPenalties
    // Standalone Context: eventState, no runResult, entry: manually set, entryPenalties: manually set

    public PenaltyManager(EventState eventState, boolean isInEntryContext, ID entryId, @Nullable UIRunResult runResult, List<UIPenalty> startingPenalties) {
        this.eventState = eventState;
        this.isInEntryContext = isInEntryContext;
        this.entryId = entryId;
        this.runResult = runResult;
        this.startingPenalties = startingPenalties;
    }

    // Commits any local changes
    public void apply() {
        // Changes go out in a fixed order: creations, then edits, then deletions.
        for (var r: newPenalties) {
            AppEvent.newPenalty(eventState, r, null);
        }
        for (var u: updatedPenalties) {
            AppEvent.editPenalty(eventState, u, null);
        }
        for (var d: removedPenalties) {
            AppEvent.deletePenalty(eventState, d, null);
        }

        // Clearing after sending keeps a second apply() from sending the same changes again.
        newPenalties.clear();
        updatedPenalties.clear();
        removedPenalties.clear();
        isApplied = true;
    }

    public List<UIPenalty> getFinalPenalties() {
        // After apply the local lists are empty, so the result is rebuilt from eventState: the run
        // result's penalties first, then the entry's penalties when in entry context.
        if (isApplied) {
            List<UIPenalty> penalties = new ArrayList<>();
            if (runResult != null) {
                penalties.addAll(runResult.getPenalties(eventState));
            }
            if (isInEntryContext) {
                UIEventEntry entry = eventState.getEntry(entryId);
                if (entry != null) {
                    penalties.addAll(entry.getPenalties(eventState, true));
                }
            }
            return penalties;
        } else {
            // Before apply the result is startingPenalties minus removed ones, plus new ones;
            // queued edits are not reflected here.
            List<UIPenalty> r = new ArrayList<>();
            for (var penalty : startingPenalties) {
                if (!removedPenalties.contains(penalty)) {
                    r.add(penalty);
                }
            }
            r.addAll(newPenalties);
            return r;
        }
    }

    public void addCone() {
        // A null setting falls back to 2 seconds, so by default a cone adds 2 * 1000 = 2000 ms.
        Integer scoringConesPenaltySeconds = eventState.event.getType().getScoringConesPenaltySeconds();
        if (scoringConesPenaltySeconds == null) {
            scoringConesPenaltySeconds = 2;
        }

        String note = null;
        if (Boolean.TRUE.equals(eventState.event.getType().getScoringConesPromptNote())) {
            TextPromptDialog dialog = new TextPromptDialog("Cone #", "Enter Cone #", "Which cone did they hit?");
            var showResult = dialog.showAndWait();
            // A cancelled prompt adds no cone.
            if (showResult.isEmpty()) {
                return;
            }
            note = showResult.get();
        }
        addPenalty("cone", scoringConesPenaltySeconds * 1000, note);
    }

    public void removeCone() {
        // With cone notes enabled, the newest cone by timestamp is removed, so the most recently
        // entered cone number goes first; otherwise the first cone matched by type is removed.
        if (Boolean.TRUE.equals(eventState.event.getType().getScoringConesPromptNote())) {
            var last = findLastAddedCone();
            if (last != null) {
                removePenalty(last);
            }
        } else {
            removePenalty("cone");
        }
    }

    // Finds the most recently added cone penalty, or null if there is none
    private UIPenalty findLastAddedCone() {
        // Example: cones A (no when), B (10:00), C (09:00) in that order. A is taken first with
        // lastWhen null. B has a time and lastWhen is null, so B wins. C is not after 10:00, so
        // the result is B.
        UIPenalty last = null;
        LocalDateTime lastWhen = null;
        List<UIPenalty> allPenalties = getFinalPenalties();
        List<UIPenalty> cones = UIPenalty.filterType(allPenalties, "cone");
        for (UIPenalty cone : cones) {
            LocalDateTime when = parseWhen(cone.getWhen()); // may be null if "when" missing/unparsable
            if (last == null) {
                last = cone;
                lastWhen = when;
                continue;
            }

            // Order by "when" (most recent wins). If a penalty has no "when", treat it as the oldest.
            if (when == null) {
                if (lastWhen == null) {
                    // no timestamps at all: the later one in the list wins
                    last = cone;
                }
                continue;
            }

            if (lastWhen == null || when.isAfter(lastWhen)) {
                last = cone;
                lastWhen = when;
            }
        }

        return last;
    }

    private static LocalDateTime parseWhen(String serverWhen) {
        // A missing or unparsable timestamp yields null, which findLastAddedCone treats as the
        // oldest.
        if (serverWhen == null) return null;
        try {
            return Dates.serverToLocal(serverWhen);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void addGate() {
        // A null setting falls back to 10 seconds, giving 10000 ms.
        Integer scoringConesGateSeconds = eventState.event.getType().getScoringConesGateSeconds();
        if (scoringConesGateSeconds == null) {
            scoringConesGateSeconds = 10;
        }
        addPenalty("gate", scoringConesGateSeconds * 1000, null);
    }

    public void removeGate() {
        removePenalty("gate");
    }

    public void addDNF(String note) {
        // A null setting falls back to 30 seconds, giving 30000 ms.
        Integer scoringDnfPenaltySeconds = eventState.event.getType().getScoringDnfPenaltySeconds();
        if (scoringDnfPenaltySeconds == null) {
            scoringDnfPenaltySeconds = 30;
        }
        addPenalty("dnf", scoringDnfPenaltySeconds * 1000, note);
    }

    public void removeDNF() {
        removePenalty("dnf");
    }

    public void addPenalty(String type, Integer durationMs, String note) {
        // Starting point cases:
        // - RunTime Context: runResult is present and associated with entry
        // - Standalone Context: runResult is not present and entryId is present
        if (!isInEntryContext) {
            // Outside entry context the penalty must hang off a run result whose entry resolves.
            // Otherwise an error dialog is shown and nothing is queued.
            UIEventEntry entry = runResult == null ? null : runResult.getEntry(eventState);
            if (entry == null) {
                ErrorDialog.showAndWait("No Entry", "Cannot Add Penalty", "A penalty cannot be added because there is no entry associated with this time.");
                return;
            }
        }

        // This server-format timestamp is what findLastAddedCone later parses to order cones.
        String when = Dates.formatForServer(LocalDateTime.now());

        // The penalty gets a locally created id. Its run result id is null when there is no
        // runResult.
        UIPenalty penalty = new UIPenalty(
                ID.createLocal(),
                new CreatePenaltySchema()
                        .durationMs(durationMs)
                        .eventId(eventState.event.getId())
                        .entryId(entryId.id)
                        .when(when)
                        .note(note)
                        .type(type)
        , runResult == null ? null : runResult.getId()
        , entryId);
        newPenalties.add(penalty);
        isApplied = false;
    }

    public void editPenalty(UIPenalty penalty) {
        updatedPenalties.add(penalty);
    }

    public void removePenalty(String type) {
        // Find a matching type in newPenalties; if found remove
        for (var penalty : newPenalties) {
            // Removing inside the for-each is followed at once by return, so the iterator is never
            // advanced after the list changes.
            if (penalty.getType().equals(type)) {
                newPenalties.remove(penalty);
                isApplied = false;
                return;
            }
        }

        // Otherwise, find a matching type in startingPenalties
        for (var penalty : startingPenalties) {
            // The already-removed check lets repeated calls remove successive starting penalties
            // of the same type. If none match, the call does nothing.
            if (penalty.getType().equals(type) && !removedPenalties.contains(penalty)) {
                removedPenalties.add(penalty);
                isApplied = false;
                return;
            }
        }
    }

    public void removePenalty(UIPenalty penalty) {

        // Try to find a newPenalty
        if (newPenalties.remove(penalty)) {
            isApplied = false;
            return;
        }

        // Otherwise, find the same penalty in startingPenalties
        for (var r: startingPenalties) {
            if (r == penalty && !removedPenalties.contains(r)) {
                removedPenalties.add(r);
                isApplied = false;
                return;
            }
        }
    }

    /**
     * Registers an undoable timing action that restores the {@code before} penalties,
     * matched by id against {@code after}: re-creates penalties missing from {@code after},
     * reverts edited ones and deletes ones that were added since.
     *
     * The action then invokes {@code callback} with {@code before} and whether anything changed.
     */
    public static void addUndoableChanges(EventState eventState, List<UIPenalty> before, List<UIPenalty> after, Callback2P<List<UIPenalty>, Boolean> callback) {
        // Example: before {P1, P2}, after {P1 with a changed duration, P3}. P1 is edited back, P2
        // is re-created and P3 is deleted, and updated becomes true.
        eventState.addUndoableTimingAction(() -> {
            boolean updated = false;
            for (var b : before) {
                UIPenalty a = UIPenalty.findMatchById(after, b.getId());
                if (a == null) {
                    AppEvent.newPenalty(eventState, b, "from undo");
                    updated = true;
                } else if (!a.equalsByValue(b)) {
                    AppEvent.editPenalty(eventState, b, "from undo");
                    updated = true;
                }
            }
            for (var a : after) {
                UIPenalty b = UIPenalty.findMatchById(before, a.getId());
                if (b == null) {
                    AppEvent.deletePenalty(eventState, a, "from undo");
                    updated = true;
                }
            }
            // The callback runs even when nothing was sent, with updated false.
            callback.call(before, updated);
        });
    }
}
