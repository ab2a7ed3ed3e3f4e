/*
 * Wraps one penalty in either a saved GetPenaltySchema or an unsaved CreatePenaltySchema. It holds
 * its own ID plus separate ID holders for the run result and the entry the penalty belongs to.
 * Getters prefer the saved form, and most setters write to every form that is present. toCreate
 * and toUpdate take the run result and entry ids from the ID holders instead of the schemas.
 * Static helpers filter, look up and total lists of penalties, and the display methods format
 * durations through Durations, with toReadable adding the entrant's names and vehicle number from
 * an EventState.
 */
package com.dormerix.timer.objects;

import com.dormerix.model.CreatePenaltySchema;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.model.UpdatePenaltySchema;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.Durations;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class UIPenalty {
    private GetPenaltySchema penalty;
    private CreatePenaltySchema unsavedPenalty;
    private @NotNull ID id;
    /**
     * These are mutable ID objects; updateFrom(UpdatePenaltySchema) writes into their id field in
     * place, so any other holder of the same ID instance sees the new value.
     */
    private ID runResultId;
    private ID entryId;


    private UIPenalty(){
        penalty = null;
        id = null;
        runResultId = null;
        unsavedPenalty = null;
        entryId = null;
    }

    public UIPenalty(GetPenaltySchema penalty) {
        this.penalty = penalty;
        this.unsavedPenalty = null;
        id = new ID(penalty.getId());
        runResultId = new ID(penalty.getRunResultId());
        // An ID wrapper is made even when the schema's value is null, so after this constructor
        // both holders are always non-null.
        entryId = new ID(penalty.getEntryId());
    }

    public UIPenalty(ID id, CreatePenaltySchema unsavedPenalty, ID runResultId, ID entryId) {
        penalty = null;
        this.unsavedPenalty = unsavedPenalty;
        this.id = id;
        this.runResultId = runResultId;
        // note that penalty is nullable when unsaved
        this.entryId = entryId;
    }

    /** Updates this model's values from another source */
    public void updateFrom(UIPenalty from) {
        // Copies references and keeps this.id, so both wrappers then share the same schema and ID
        // holder objects.
        this.penalty = from.penalty;
        this.unsavedPenalty = from.unsavedPenalty;
        this.runResultId = from.runResultId;
        this.entryId = from.entryId;
    }

    public void updateFrom(UpdatePenaltySchema from) {
        if (penalty != null) {
            // All six fields, including event id, go into each form that is present, unlike the
            // segment wrapper, which copies only three.
            penalty.durationMs(from.getDurationMs())
                .note(from.getNote())
                .type(from.getType())
                .eventId(from.getEventId())
                .entryId(from.getEntryId())
                .runResultId(from.getRunResultId());
        }
        if (unsavedPenalty != null) {
            unsavedPenalty.durationMs(from.getDurationMs())
                .note(from.getNote())
                .type(from.getType())
                .eventId(from.getEventId())
                .entryId(from.getEntryId())
                .runResultId(from.getRunResultId());
        }
        if (runResultId != null) {
            // Writing in place keeps the ID instance callers already hold; a new holder is made
            // only when none exists.
            runResultId.id = from.getRunResultId();
        } else {
            runResultId = new ID(from.getRunResultId());
        }
        if (entryId != null) {
            entryId.id = from.getEntryId();
        } else {
            entryId = new ID(from.getEntryId());
        }
    }

    /** Converts Create model to Get model with the given id */
    public static GetPenaltySchema convertCreateToGet(long id, CreatePenaltySchema cre) {
        // The when field is not copied, so the returned Get model has the given id and the other
        // six fields only.
        return new GetPenaltySchema().id(id).durationMs(cre.getDurationMs()).note(cre.getNote()).type(cre.getType())
                .eventId(cre.getEventId()).entryId(cre.getEntryId()).runResultId(cre.getRunResultId());
    }

    /** Creates an Update model for sending to the server */
    public UpdatePenaltySchema toUpdate(){
        if (penalty != null){
            // Entry and run result ids come from the ID holders, not the saved schema, so
            // setEntryId changes here even though it leaves the saved schema alone.
            return new UpdatePenaltySchema().durationMs(penalty.getDurationMs()).note(penalty.getNote()).type(penalty.getType())
                    .eventId(penalty.getEventId()).entryId(entryId != null ? entryId.id : null).runResultId(runResultId != null ? runResultId.id : null);
        } else if (unsavedPenalty != null){
            return new UpdatePenaltySchema().durationMs(unsavedPenalty.getDurationMs()).note(unsavedPenalty.getNote()).type(unsavedPenalty.getType())
                    .eventId(unsavedPenalty.getEventId()).entryId(entryId != null ? entryId.id : null).runResultId(runResultId != null ? runResultId.id : null);
        }
        return null;
    }

    /** Creates a Create model for sending to the server */
    public CreatePenaltySchema toCreate(){
        if (penalty != null){
            return new CreatePenaltySchema().durationMs(penalty.getDurationMs()).note(penalty.getNote()).type(penalty.getType())
                    .eventId(penalty.getEventId()).entryId(entryId != null ? entryId.id : null).runResultId(runResultId != null ? runResultId.id : null);
        } else if (unsavedPenalty != null){
            // For unsaved penalties, populate runResultId and entryId from ID objects if available
            if (runResultId != null && runResultId.id != null) {
                unsavedPenalty.setRunResultId(runResultId.id);
            }
            if (entryId != null && entryId.id != null) {
                unsavedPenalty.setEntryId(entryId.id);
            }
            return unsavedPenalty;
        }
        return null;
    }

    public ID getId(){
        return this.id;
    }

    public void setId(ID id){
        this.id = id;
    }

    public ID getRunResultId(){
        return this.runResultId;
    }

    public void setRunResultId(ID runResultId){
        // Whenever a schema is present, the argument must be non-null, because its id field is
        // read to update both schemas.
        this.runResultId = runResultId;
        if (penalty != null){
            penalty.setRunResultId(this.runResultId.id);
        }
        if (unsavedPenalty != null){
            unsavedPenalty.setRunResultId(this.runResultId.id);
        }
    }

    public ID getEntryId(){
        return this.entryId;
    }

    public void setEntryId(ID entryId){
        this.entryId = entryId;
        // Unlike setRunResultId, only the unsaved schema is updated; the saved penalty keeps its
        // own entry id.
        if (unsavedPenalty != null){
            unsavedPenalty.setEntryId(entryId != null ? entryId.id : null);
        }
    }

    public Integer getDurationMS(){
        if (penalty != null){
            return penalty.getDurationMs();
        } else if (unsavedPenalty != null){
            return unsavedPenalty.getDurationMs();
        }
        return null;
    }

    public void setDurationMS(Integer durationMS){
        if (penalty != null){
            penalty.setDurationMs(durationMS);
        }
        if (unsavedPenalty != null){
            unsavedPenalty.setDurationMs(durationMS);
        }
    }

    public String getType(){
        if (penalty != null){
            return penalty.getType();
        } else if (unsavedPenalty != null){
            return unsavedPenalty.getType();
        }
        return null;
    }

    public String getNote(){
        if (penalty != null){
            return penalty.getNote();
        } else if (unsavedPenalty != null){
            return unsavedPenalty.getNote();
        }
        return null;
    }

    public void setNote(String note){
        if (penalty != null){
            penalty.setNote(note);
        }
        if (unsavedPenalty != null){
            unsavedPenalty.setNote(note);
        }
    }

    public String getWhen(){
        if (penalty != null){
            return penalty.getWhen();
        } else if (unsavedPenalty != null){
            return unsavedPenalty.getWhen();
        }
        return null;
    }

    public void setWhen(String when){
        if (penalty != null){
            penalty.setWhen(when);
        }
        if (unsavedPenalty != null){
            unsavedPenalty.setWhen(when);
        }
    }

    /****
     * Returns a list of penalties matching the type.
     * @param vals - the full list, before filtering
     * @param type - the penalty type to match
     * @return a new list containing only matching penalties.
     */
    public static List<UIPenalty> filterType(List<UIPenalty> vals, String type){
        // type must be non-null; because type.equals is called, penalties with a null type never
        // match.
        List<UIPenalty> result = new ArrayList<>(0);
        for (UIPenalty val : vals){
            if (type.equals(val.getType())){
                result.add(val);
            }
        }
        return result;
    }

    public static UIPenalty getOneByType(List<UIPenalty> vals, String type){
        // Returns the first penalty in list order with that type, or null.
        for (UIPenalty val : vals){
            if (type.equals(val.getType())){
                return val;
            }
        }
        return null;
    }

    public static String humanReadableFormat(List<UIPenalty> vals) {
        // The sum is an int of milliseconds; penalties without a duration add nothing. For
        // example, durations of 2000 and 1000 plus one "dnf" penalty give "DNF +" followed by the
        // HMS text for 3000, and each dnf adds another DNF.
        int totalMilliseconds  = 0;
        StringBuilder result = new StringBuilder();
        for (UIPenalty val : vals) {
            if (val.getDurationMS() != null) {
                totalMilliseconds += val.getDurationMS();
            }
            if ("dnf".equals(val.getType())) {
                result.append(" DNF");
            }
        }
        // When the total is zero or less, the time part is left out, so a list of DNF penalties
        // alone shows only "DNF".
        if (totalMilliseconds > 0) {
            String humanReadable = Durations.humanReadableFormat(totalMilliseconds, Durations.Format.HMS);
            result.append(" +").append(humanReadable);
        }
        return result.toString().trim();
    }

    @Override
    public String toString(){
        return readableDuration();
    }

    public String readableDuration(){
        // The duration is passed to Durations as it is, so a penalty with no duration gives
        // whatever that formatter returns for null.
        return Durations.humanReadableFormat(getDurationMS(), Durations.Format.HMS);
    }

    static public UIPenalty findMatchById(List<UIPenalty> values, ID key){
        for (UIPenalty item : values){
            if (item.getId().equals(key)){
                return item;
            }
        }
        return null;
    }

    public boolean equalsByValue(UIPenalty other){
        // Ignores the IDs, the when field and the linked entry and run result, so copies of a
        // penalty under different IDs compare equal.
        return Objects.equals(getType(), other.getType()) &&
            Objects.equals(getNote(), other.getNote()) &&
            Objects.equals(getDurationMS(), other.getDurationMS());
    }

    public String toReadable(EventState currentEvent){
        String result = "";
        // When the entry is not found, the names and number are skipped and the result is a space
        // followed by the duration; otherwise the names run straight into "#" and the number, or
        // into "(no number)".
        final UIEventEntry entry = currentEvent.getEntry(getEntryId());
        if (entry != null){
            result += entry.getNames(currentEvent);
            String num = entry.getVehicleNumberDisplay();
            if (num != null){
                result += "#" + num;
            } else {
                result += "(no number)";
            }
        }
        result += " " + readableDuration();


        return result;
    }
}
