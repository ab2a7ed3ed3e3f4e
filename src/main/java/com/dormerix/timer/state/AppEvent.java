/*
 * AppEvent records one change to the event's data as a type tag, a single payload object that
 * matches that tag, and an optional note. The static factory methods each build one of these
 * records and pass it to EventState in one of two ways: through addDataEvent, or through
 * addLocalEventNoSave for the "LocalNoSave" variants. None of the LocalNoSave factories sets a
 * note. Later, toReadable turns a stored event into one line of text by switching on the tag and
 * reading whichever payload field the matching factory filled in. Code that builds an event
 * through the public constructor must set the tag and the matching payload field itself.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.objects.UIAudioRecording;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIPaymentLink;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;

import java.util.Objects;

/**
 * Every field is public and mutable. Each factory sets only the tag, one payload field and
 * sometimes the note, so every other payload field of an event built that way stays null.
 */
public class AppEvent {
    /**
     * Each constant pairs with exactly one payload field, and toReadable has one case for each of
     * the 29 constants. A constant added here without a matching case in toReadable falls through
     * to the fallback text. Some entity kinds have only some actions: vehicles have no delete, and
     * audio recordings, competitors, payments and payment links are add-only.
     */
    public enum AppEventType {
        AddPenalty,
        EditPenalty,
        DeletePenalty,
        AddRunResult,
        DeleteRunResult,
        EditRunResult,
        AddEntry,
        DeleteEntry,
        EditEntry,
        AddVehicle,
        EditVehicle,
        AddSegment,
        EditSegment,
        DeleteSegment,
        AddClass,
        EditClass,
        DeleteClass,
        AddAudioRecording,
        AddRegistration,
        EditRegistration,
        DeleteRegistration,
        AddRegistrationAddOn,
        EditRegistrationAddOn,
        DeleteRegistrationAddOn,
        AddCompetitor,
        AddDeferredPayment,
        EditDeferredPayment,
        AddPayment,
        AddPaymentLink
    }

    /**
     * Payload fields, one for each entity kind. Penalty types read uiPenalty, run result types
     * read uiRunResult, entry types read uiEventEntry, and so on, so the field set must agree with
     * the tag or toReadable dereferences null and throws.
     */
    public UIEventEntry uiEventEntry;
    public UIRunResult uiRunResult;
    public UIPenalty uiPenalty;
    public UIVehicle uiVehicle;
    public UIEventSegment uiEventSegment;
    public UICompClass uiCompClass;
    public UIAudioRecording uiAudioRecording;
    public UIRegistration uiRegistration;
    public UIRegistrationAddOn uiRegistrationAddOn;
    public UICompetitor uiCompetitor;
    public UIDeferredPayment uiDeferredPayment;
    public UIPayment uiPayment;
    public UIPaymentLink uiPaymentLink;
    /**
     * Must be non-null before toReadable is called, because that method checks it with
     * Objects.requireNonNull.
     */
    public AppEventType type;
    /**
     * Optional free text. When it is null, toReadable adds nothing for it; otherwise it appears in
     * parentheses right after the action label.
     */
    public String note;

    /**
     * Leaves the type, every payload field and the note null, so calling toReadable on the result
     * throws NullPointerException until the caller sets the type and the matching payload field.
     */
    public AppEvent() {
    }

    /**
     * Used by every factory below, which then fill in just the one payload field that matches the
     * given type.
     */
    private AppEvent(AppEventType type) {
        this.type = type;
    }

    /**
     * Goes through addDataEvent and carries the caller's note. A null note is allowed and simply
     * leaves the readable text without the parenthesised part.
     */
    public static void newPenalty(EventState eventState, UIPenalty uiPenalty, String note) {
        AppEvent event = new AppEvent(AppEventType.AddPenalty);
        event.uiPenalty = uiPenalty;
        event.note = note;
        eventState.addDataEvent(event);
    }

    /**
     * Same AddPenalty record as newPenalty but handed to addLocalEventNoSave, with no note, so
     * toReadable shows only the label and the penalty text.
     */
    public static void newPenaltyLocalNoSave(EventState eventState, UIPenalty uiPenalty) {
        AppEvent event = new AppEvent(AppEventType.AddPenalty);
        event.uiPenalty = uiPenalty;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Pairs EditPenalty with the given penalty, keeps the caller's note and hands the record to
     * addDataEvent.
     */
    public static void editPenalty(EventState eventState, UIPenalty uiPenalty, String note) {
        AppEvent event = new AppEvent(AppEventType.EditPenalty);
        event.uiPenalty = uiPenalty;
        event.note = note;
        eventState.addDataEvent(event);
    }

    public static void editPenaltyLocalNoSave(EventState eventState, UIPenalty uiPenalty) {
        AppEvent event = new AppEvent(AppEventType.EditPenalty);
        event.uiPenalty = uiPenalty;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Delete still carries the whole UIPenalty object, because toReadable renders the penalty's
     * own text for delete events just as for add and edit.
     */
    public static void deletePenalty(EventState eventState, UIPenalty uiPenalty, String note) {
        AppEvent event = new AppEvent(AppEventType.DeletePenalty);
        event.uiPenalty = uiPenalty;
        event.note = note;
        eventState.addDataEvent(event);
    }

    public static void deletePenaltyLocalNoSave(EventState eventState, UIPenalty uiPenalty) {
        AppEvent event = new AppEvent(AppEventType.DeletePenalty);
        event.uiPenalty = uiPenalty;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * The run result factories follow the penalty pattern: the data path variants take a note and
     * the local variants do not.
     */
    public static void newRunResult(EventState eventState, UIRunResult uiRunResult, String note) {
        AppEvent event = new AppEvent(AppEventType.AddRunResult);
        event.uiRunResult = uiRunResult;
        event.note = note;
        eventState.addDataEvent(event);
    }

    public static void newRunResultLocalNoSave(EventState eventState, UIRunResult uiRunResult) {
        AppEvent event = new AppEvent(AppEventType.AddRunResult);
        event.uiRunResult = uiRunResult;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Sends a DeleteRunResult record with the given result and the caller's note to addDataEvent.
     */
    public static void deleteRunResult(EventState eventState, UIRunResult uiRunResult, String note) {
        AppEvent event = new AppEvent(AppEventType.DeleteRunResult);
        event.uiRunResult = uiRunResult;
        event.note = note;
        eventState.addDataEvent(event);
    }

    public static void deleteRunResultLocalNoSave(EventState eventState, UIRunResult uiRunResult) {
        AppEvent event = new AppEvent(AppEventType.DeleteRunResult);
        event.uiRunResult = uiRunResult;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Tagged EditRunResult, yet toReadable labels it "Update Run Result" rather than "Edit".
     */
    public static void editRunResult(EventState eventState, UIRunResult uiRunResult, String note) {
        AppEvent event = new AppEvent(AppEventType.EditRunResult);
        event.uiRunResult = uiRunResult;
        event.note = note;
        eventState.addDataEvent(event);
    }

    public static void editRunResultLocalNoSave(EventState eventState, UIRunResult uiRunResult) {
        AppEvent event = new AppEvent(AppEventType.EditRunResult);
        event.uiRunResult = uiRunResult;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Entry factories differ from the penalty and run result ones: this data path variant takes no
     * note, so the note stays null.
     */
    public static void newEventEntry(EventState eventState, UIEventEntry uiEventEntry) {
        AppEvent event = new AppEvent(AppEventType.AddEntry);
        event.uiEventEntry = uiEventEntry;
        eventState.addDataEvent(event);
    }

    public static void newEventEntryLocalNoSave(EventState eventState, UIEventEntry uiEventEntry) {
        AppEvent event = new AppEvent(AppEventType.AddEntry);
        event.uiEventEntry = uiEventEntry;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Two-argument overload with no note; the readable text carries no parenthesised part.
     */
    public static void deleteEventEntry(EventState eventState, UIEventEntry uiEventEntry) {
        AppEvent event = new AppEvent(AppEventType.DeleteEntry);
        event.uiEventEntry = uiEventEntry;
        eventState.addDataEvent(event);
    }

    /**
     * Only entry factory that carries a note; the given text is stored unchanged as the event
     * note.
     */
    public static void deleteEventEntry(EventState eventState, UIEventEntry uiEventEntry, String uiEntryNote) {
        AppEvent event = new AppEvent(AppEventType.DeleteEntry);
        event.uiEventEntry = uiEventEntry;
        event.note = uiEntryNote;
        eventState.addDataEvent(event);
    }

    public static void deleteEventEntryLocalNoSave(EventState eventState, UIEventEntry uiEventEntry) {
        AppEvent event = new AppEvent(AppEventType.DeleteEntry);
        event.uiEventEntry = uiEventEntry;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Tagged EditEntry, which toReadable labels "Update Entry".
     */
    public static void editEventEntry(EventState eventState, UIEventEntry uiEventEntry) {
        AppEvent event = new AppEvent(AppEventType.EditEntry);
        event.uiEventEntry = uiEventEntry;
        eventState.addDataEvent(event);
    }

    public static void editEventEntryLocalNoSave(EventState eventState, UIEventEntry uiEventEntry) {
        AppEvent event = new AppEvent(AppEventType.EditEntry);
        event.uiEventEntry = uiEventEntry;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Vehicles have add and edit factories only, matching the absence of a DeleteVehicle constant.
     */
    public static void addVehicle(EventState eventState, UIVehicle uiVehicle) {
        AppEvent event = new AppEvent(AppEventType.AddVehicle);
        event.uiVehicle = uiVehicle;
        eventState.addDataEvent(event);
    }

    public static void addVehicleLocalNoSave(EventState eventState, UIVehicle uiVehicle) {
        AppEvent event = new AppEvent(AppEventType.AddVehicle);
        event.uiVehicle = uiVehicle;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Hands an EditVehicle record to addDataEvent; no note is taken.
     */
    public static void editVehicle(EventState eventState, UIVehicle uiVehicle) {
        AppEvent event = new AppEvent(AppEventType.EditVehicle);
        event.uiVehicle = uiVehicle;
        eventState.addDataEvent(event);
    }

    public static void editVehicleLocalNoSave(EventState eventState, UIVehicle uiVehicle) {
        AppEvent event = new AppEvent(AppEventType.EditVehicle);
        event.uiVehicle = uiVehicle;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * The segment, class, registration and add-on factories come in data path and local pairs for
     * each action, and none of them takes a note.
     */
    public static void newSegment(EventState eventState, UIEventSegment uiEventSegment) {
        AppEvent event = new AppEvent(AppEventType.AddSegment);
        event.uiEventSegment = uiEventSegment;
        eventState.addDataEvent(event);
    }

    public static void newSegmentLocalNoSave(EventState eventState, UIEventSegment uiEventSegment) {
        AppEvent event = new AppEvent(AppEventType.AddSegment);
        event.uiEventSegment = uiEventSegment;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Sends an EditSegment record for the given segment to addDataEvent.
     */
    public static void editSegment(EventState eventState, UIEventSegment uiEventSegment) {
        AppEvent event = new AppEvent(AppEventType.EditSegment);
        event.uiEventSegment = uiEventSegment;
        eventState.addDataEvent(event);
    }

    public static void editSegmentLocalNoSave(EventState eventState, UIEventSegment uiEventSegment) {
        AppEvent event = new AppEvent(AppEventType.EditSegment);
        event.uiEventSegment = uiEventSegment;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Sends a DeleteSegment record for the given segment to addDataEvent.
     */
    public static void deleteSegment(EventState eventState, UIEventSegment uiEventSegment) {
        AppEvent event = new AppEvent(AppEventType.DeleteSegment);
        event.uiEventSegment = uiEventSegment;
        eventState.addDataEvent(event);
    }

    public static void deleteSegmentLocalNoSave(EventState eventState, UIEventSegment uiEventSegment) {
        AppEvent event = new AppEvent(AppEventType.DeleteSegment);
        event.uiEventSegment = uiEventSegment;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Class events render through UICompClass.toReadable with the event state, unlike segments and
     * vehicles, which use toString.
     */
    public static void addClass(EventState eventState, UICompClass uiCompClass) {
        AppEvent event = new AppEvent(AppEventType.AddClass);
        event.uiCompClass = uiCompClass;
        eventState.addDataEvent(event);
    }

    public static void addClassLocalNoSave(EventState eventState, UICompClass uiCompClass) {
        AppEvent event = new AppEvent(AppEventType.AddClass);
        event.uiCompClass = uiCompClass;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Sends an EditClass record for the given class to addDataEvent.
     */
    public static void editClass(EventState eventState, UICompClass uiCompClass) {
        AppEvent event = new AppEvent(AppEventType.EditClass);
        event.uiCompClass = uiCompClass;
        eventState.addDataEvent(event);
    }

    public static void editClassLocalNoSave(EventState eventState, UICompClass uiCompClass) {
        AppEvent event = new AppEvent(AppEventType.EditClass);
        event.uiCompClass = uiCompClass;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Sends a DeleteClass record for the given class to addDataEvent.
     */
    public static void deleteClass(EventState eventState, UICompClass uiCompClass) {
        AppEvent event = new AppEvent(AppEventType.DeleteClass);
        event.uiCompClass = uiCompClass;
        eventState.addDataEvent(event);
    }

    public static void deleteClassLocalNoSave(EventState eventState, UICompClass uiCompClass) {
        AppEvent event = new AppEvent(AppEventType.DeleteClass);
        event.uiCompClass = uiCompClass;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Audio recordings can only be added; no edit or delete type exists for them.
     */
    public static void newAudioRecording(EventState eventState, UIAudioRecording uiAudioRecording) {
        AppEvent event = new AppEvent(AppEventType.AddAudioRecording);
        event.uiAudioRecording = uiAudioRecording;
        eventState.addDataEvent(event);
    }

    public static void newAudioRecordingLocalNoSave(EventState eventState, UIAudioRecording uiAudioRecording) {
        AppEvent event = new AppEvent(AppEventType.AddAudioRecording);
        event.uiAudioRecording = uiAudioRecording;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Registration payloads render without the event state, via UIRegistration.toReadable().
     */
    public static void newRegistration(EventState eventState, UIRegistration uiRegistration) {
        AppEvent event = new AppEvent(AppEventType.AddRegistration);
        event.uiRegistration = uiRegistration;
        eventState.addDataEvent(event);
    }

    public static void newRegistrationLocalNoSave(EventState eventState, UIRegistration uiRegistration) {
        AppEvent event = new AppEvent(AppEventType.AddRegistration);
        event.uiRegistration = uiRegistration;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Sends an EditRegistration record for the given registration to addDataEvent.
     */
    public static void editRegistration(EventState eventState, UIRegistration uiRegistration) {
        AppEvent event = new AppEvent(AppEventType.EditRegistration);
        event.uiRegistration = uiRegistration;
        eventState.addDataEvent(event);
    }

    public static void editRegistrationLocalNoSave(EventState eventState, UIRegistration uiRegistration) {
        AppEvent event = new AppEvent(AppEventType.EditRegistration);
        event.uiRegistration = uiRegistration;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Sends a DeleteRegistration record for the given registration to addDataEvent.
     */
    public static void deleteRegistration(EventState eventState, UIRegistration uiRegistration) {
        AppEvent event = new AppEvent(AppEventType.DeleteRegistration);
        event.uiRegistration = uiRegistration;
        eventState.addDataEvent(event);
    }

    public static void deleteRegistrationLocalNoSave(EventState eventState, UIRegistration uiRegistration) {
        AppEvent event = new AppEvent(AppEventType.DeleteRegistration);
        event.uiRegistration = uiRegistration;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Add-on factories appear here in add, delete, edit order, though the enum declares add, edit,
     * delete; the order makes no difference to behaviour.
     */
    public static void newRegistrationAddOn(EventState eventState, UIRegistrationAddOn uiRegistrationAddOn) {
        AppEvent event = new AppEvent(AppEventType.AddRegistrationAddOn);
        event.uiRegistrationAddOn = uiRegistrationAddOn;
        eventState.addDataEvent(event);
    }

    public static void newRegistrationAddOnLocalNoSave(EventState eventState, UIRegistrationAddOn uiRegistrationAddOn) {
        AppEvent event = new AppEvent(AppEventType.AddRegistrationAddOn);
        event.uiRegistrationAddOn = uiRegistrationAddOn;
        eventState.addLocalEventNoSave(event);
    }

    public static void deleteRegistrationAddOn(EventState eventState, UIRegistrationAddOn uiRegistrationAddOn) {
        AppEvent event = new AppEvent(AppEventType.DeleteRegistrationAddOn);
        event.uiRegistrationAddOn = uiRegistrationAddOn;
        eventState.addDataEvent(event);
    }

    public static void deleteRegistrationAddOnLocalNoSave(EventState eventState, UIRegistrationAddOn uiRegistrationAddOn) {
        AppEvent event = new AppEvent(AppEventType.DeleteRegistrationAddOn);
        event.uiRegistrationAddOn = uiRegistrationAddOn;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Sends an EditRegistrationAddOn record for the given add-on to addDataEvent.
     */
    public static void editRegistrationAddOn(EventState eventState, UIRegistrationAddOn uiRegistrationAddOn) {
        AppEvent event = new AppEvent(AppEventType.EditRegistrationAddOn);
        event.uiRegistrationAddOn = uiRegistrationAddOn;
        eventState.addDataEvent(event);
    }

    public static void editRegistrationAddOnLocalNoSave(EventState eventState, UIRegistrationAddOn uiRegistrationAddOn) {
        AppEvent event = new AppEvent(AppEventType.EditRegistrationAddOn);
        event.uiRegistrationAddOn = uiRegistrationAddOn;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Deferred payments, payments and competitors have only LocalNoSave factories, so these event
     * kinds only reach addLocalEventNoSave through this class.
     */
    public static void newDeferredPaymentLocalNoSave(EventState eventState, UIDeferredPayment uiDeferredPayment) {
        AppEvent event = new AppEvent(AppEventType.AddDeferredPayment);
        event.uiDeferredPayment = uiDeferredPayment;
        eventState.addLocalEventNoSave(event);
    }

    public static void editDeferredPaymentLocalNoSave(EventState eventState, UIDeferredPayment uiDeferredPayment) {
        AppEvent event = new AppEvent(AppEventType.EditDeferredPayment);
        event.uiDeferredPayment = uiDeferredPayment;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Only factory for AddPayment; it goes to addLocalEventNoSave, and the readable text shows the
     * payment's id.
     */
    public static void newPaymentLocalNoSave(EventState eventState, UIPayment uiPayment) {
        AppEvent event = new AppEvent(AppEventType.AddPayment);
        event.uiPayment = uiPayment;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Only factory for AddCompetitor; the readable text shows just the competitor's name.
     */
    public static void newCompetitorLocalNoSave(EventState eventState, UICompetitor uiCompetitor) {
        AppEvent event = new AppEvent(AppEventType.AddCompetitor);
        event.uiCompetitor = uiCompetitor;
        eventState.addLocalEventNoSave(event);
    }

    /**
     * Payment links are the reverse case: only a data path factory exists, with no local variant
     * and no note.
     */
    public static void newPaymentLink(EventState eventState, UIPaymentLink uiPaymentLink) {
        AppEvent event = new AppEvent(AppEventType.AddPaymentLink);
        event.uiPaymentLink = uiPaymentLink;
        eventState.addDataEvent(event);
    }

    public void save() {
        // Not implemented.
    }

    public void isSaved() {
        // Not implemented.
    }

    public void isSaving() {
        // Not implemented.
    }

    /**
     * Adds a leading space before the parentheses so the result joins straight onto the action
     * label. For example, the note "late" gives " (late)", and a null note gives "", which leaves
     * "Add Penalty:" with nothing between the label and the colon.
     */
    private String getNoteReadable() {
        if (note == null) return "";
        return " (" + note + ")";
    }

    /**
     * Builds each line as the action label, then the note part, then ":", then the payload text.
     * For example, an EditRunResult event with note "recheck" yields "Update Run Result
     * (recheck):" followed by whatever uiRunResult.toReadable(eventState) returns. If the payload
     * field for the tag is null, the call on it throws NullPointerException, so this relies on the
     * event having been built consistently.
     */
    public String toReadable(EventState eventState) {
        // Throws NullPointerException right away when type is unset, for example on an event made
        // with the public constructor and never filled in.
        switch (Objects.requireNonNull(type)) {
            case AddPenalty:
                return "Add Penalty" + getNoteReadable() + ":" + uiPenalty.toReadable(eventState);
            case EditPenalty:
                return "Edit Penalty" + getNoteReadable() + ":" + uiPenalty.toReadable(eventState);
            case DeletePenalty:
                return "Delete Penalty" + getNoteReadable() + ":" + uiPenalty.toReadable(eventState);
            case AddSegment:
                // Segment and vehicle events use the payload's toString and ignore eventState.
                return "Add Segment" + getNoteReadable() + ":" + uiEventSegment.toString();
            case EditSegment:
                return "Edit Segment" + getNoteReadable() + ":" + uiEventSegment.toString();
            case DeleteSegment:
                return "Delete Segment" + getNoteReadable() + ":" + uiEventSegment.toString();
            case AddVehicle:
                return "Add Vehicle" + getNoteReadable() + ":" + uiVehicle.toString();
            case EditVehicle:
                return "Edit Vehicle" + getNoteReadable() + ":" + uiVehicle.toString();
            case AddRunResult:
                return "Add Run Result" + getNoteReadable() + ":" + uiRunResult.toReadable(eventState);
            case DeleteRunResult:
                return "Delete Run Result" + getNoteReadable() + ":" + uiRunResult.toReadable(eventState);
            case EditRunResult:
                return "Update Run Result" + getNoteReadable() + ":" + uiRunResult.toReadable(eventState);
            case AddClass:
                return "Add Class" + getNoteReadable() + ":" + uiCompClass.toReadable(eventState);
            case EditClass:
                return "Edit Class" + getNoteReadable() + ":" + uiCompClass.toReadable(eventState);
            case DeleteClass:
                return "Delete Class" + getNoteReadable() + ":" + uiCompClass.toReadable(eventState);
            case AddEntry:
                // All three entry cases pass true as the second argument to
                // UIEventEntry.toReadable, so the entry text is built the same way for add, delete
                // and update.
                return "Add Entry" + getNoteReadable() + ":" + uiEventEntry.toReadable(eventState,true);
            case DeleteEntry:
                return "Delete Entry" + getNoteReadable() + ":" + uiEventEntry.toReadable(eventState,true);
            case EditEntry:
                return "Update Entry" + getNoteReadable() + ":" + uiEventEntry.toReadable(eventState,true);
            case AddAudioRecording:
                // Audio recording, registration and add-on payloads are rendered without the event
                // state.
                return "Add Audio Recording" + getNoteReadable() + ":" + uiAudioRecording.toReadable();
            case AddRegistration:
                return "Add Registration" + getNoteReadable() + ":" + uiRegistration.toReadable();
            case EditRegistration:
                return "Edit Registration" + getNoteReadable() + ":" + uiRegistration.toReadable();
            case DeleteRegistration:
                return "Delete Registration" + getNoteReadable() + ":" + uiRegistration.toReadable();
            case AddRegistrationAddOn:
                return "Add Registration Add-on" + getNoteReadable() + ":" + uiRegistrationAddOn.toReadable();
            case EditRegistrationAddOn:
                return "Edit Registration Add-on" + getNoteReadable() + ":" + uiRegistrationAddOn.toReadable();
            case DeleteRegistrationAddOn:
                return "Delete Registration Add-on" + getNoteReadable() + ":" + uiRegistrationAddOn.toReadable();
            case AddCompetitor:
                // From this case onward the payload is shown by a single value: the competitor's
                // name, the deferred payment's or payment's id, or the payment link's entry id.
                return "Add Competitor" + getNoteReadable() + ":" + uiCompetitor.getName();
            case AddDeferredPayment:
                return "Add Deferred Payment" + getNoteReadable() + ":" + uiDeferredPayment.getId();
            case EditDeferredPayment:
                return "Edit Deferred Payment" + getNoteReadable() + ":" + uiDeferredPayment.getId();
            case AddPayment:
                return "Add Payment" + getNoteReadable() + ":" + uiPayment.getId();
            case AddPaymentLink:
                // The text shows the entry id held by the link, not an id of the link itself.
                return "Add Payment Link" + getNoteReadable() + ":" + uiPaymentLink.getEntryId();
        }
        // Reached only when the tag has no case above. Since all 29 constants have a case, this
        // happens only if a constant is added to the enum without a case here.
        return "Missing text definition.";
    }
}
