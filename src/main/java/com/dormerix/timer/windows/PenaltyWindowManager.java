package com.dormerix.timer.windows;

import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;

import java.util.List;

/**
 * Opens a PenaltiesWindow for a run or an entry. Apply sends the changes and calls back with the
 * penalties as they now stand; Cancel or close calls back with null and sends nothing.
 */
public class PenaltyWindowManager {

    /**
     * Edits the penalties of one run, for the run's entry.
     */
    public void open(EventState eventState, UIRunResult runResult, Callback<List<UIPenalty>> cb) {
        // Per-run mode, for the run's entry; added penalties attach to this run.
        open(new PenaltyManager(eventState, false, runResult.getEntryId(), runResult, runResult.getPenalties(eventState)), cb);
    }

    /**
     * Edits all penalties of an entry, its runs' penalties included; added penalties belong to
     * the entry, not to a run.
     */
    public void open(EventState eventState, UIEventEntry entry, Callback<List<UIPenalty>> cb) {
        // Entry mode: the list includes penalties of the entry's runs.
        open(new PenaltyManager(eventState, true, entry.getId(), null, entry.getPenalties(eventState, true)), cb);
    }

    private void open(PenaltyManager penaltyManager, Callback<List<UIPenalty>> cb) {
        new PenaltiesWindow(penaltyManager, applyClicked -> {
            if (applyClicked) {
                // Applied first, so the callback receives the penalties as they stand after
                // sending.
                penaltyManager.apply();
                cb.call(penaltyManager.getFinalPenalties());
            } else {
                // Null, not an empty list, tells Cancel apart from an apply that left no
                // penalties.
                cb.call(null);
            }
        });
    }
}
