/*
 * Applies a batch of server change records for one event to the open window's local state. It
 * handles created, updated and deleted entries, penalties, run results, vehicles, classes,
 * registrations and registration add-ons, plus deferred payments and created payments. The whole
 * batch runs in one Platform.runLater block: each record goes through the matching AppEvent
 * ...LocalNoSave helper, then the eventState.lastTailedId cursor moves so EventUpdateTask's next
 * poll starts after it. If the cursor moved, the tables are redrawn and state saved once. Created
 * or updated entries then start a chained competitor-then-vehicle fetch, whose completion redraws
 * and saves again.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateCompClassSchema;
import com.dormerix.model.CreateRegistrationSchema;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.model.GetDeferredPaymentSchema;
import com.dormerix.model.GetEventUpdateSchema;
import com.dormerix.model.GetPaymentSchema;
import com.dormerix.model.RegistrationAddOnSchema;
import com.dormerix.model.RegistrationSchema;
import com.dormerix.model.UpdateRegistrationSchema;
import com.dormerix.model.UpdateVehicleSchema;
import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.fetch.GetCompetitorsJobSync;
import com.dormerix.timer.state.fetch.GetVehiclesJobSync;
import com.dormerix.timer.state.fetch.SimpleSyncRequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;

/**
 * EventUpdateTask.run creates one instance per poll. It reaches the window, and through it the
 * shared event state, only through the task field.
 */
class EventUpdateCallback implements ApiCallback<List<GetEventUpdateSchema>> {
    /**
     * Gives access to task.window, whose eventState, lastRunResultTimestamp, populateTables and
     * save methods are all used by onSuccess.
     */
    final EventUpdateTask task;

    EventUpdateCallback(EventUpdateTask task)
    {
        // Fails at construction rather than later, since every success path dereferences
        // task.window.
        Objects.requireNonNull(task);
        this.task = task;
    }

    /**
     * Only logs. The cursor is not touched, so the next 3 s poll asks again from the same
     * lastTailedId and the same records are requested then.
     */
    @Override
    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
        Logger.log("MainWindow", "Failed to poll event updates");
        e.printStackTrace();
    }

    /**
     * Null or empty results return before anything is scheduled, so an empty poll causes no table
     * redraw, no save and no cursor change.
     */
    @Override
    public void onSuccess(List<GetEventUpdateSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
        if (result == null || result.isEmpty()) {
            return;
        }

        // Every change to eventState and the tables happens inside this one runnable on the JavaFX
        // application thread. The batch is therefore applied as one unit relative to other UI
        // work, and listeners fired by the AppEvent helpers run on that thread.
        Platform.runLater(() -> {
            Logger.log("MainWindow", "Processing " + result.size() + " event updates");
            // Becomes true only when the cursor step after the switch moves forward. It alone
            // decides whether the tables are redrawn and state saved after the loop.
            boolean anyUpdates = false;
            // Collects entries created or updated in this batch. After the loop a non-empty list
            // starts the competitor and vehicle fetch jobs, which are built from these entries.
            List<UIEventEntry> newlyAddedEntries = new ArrayList<>();
            // Records are applied in list order. Each case catches its own exceptions, so a bad
            // record only logs and the loop goes on. The cursor step after the switch still runs
            // for a record that failed, so that record is not requested again on the next poll.
            for (GetEventUpdateSchema update : result) {
                switch (update.getType()) {
                    case ENTRY_CREATED:
                        try {
                            Logger.log("MainWindow", "New entry event: " + update.getObjectId());
                            // convertCreateToGet combines the server object id with the create
                            // payload into the read shape that UIEventEntry is built from. Any
                            // exception from the conversion or the constructor is caught below and
                            // the entry is skipped.
                            UIEventEntry entry = new UIEventEntry(UIEventEntry.convertCreateToGet(update.getObjectId(), update.getData().getEntryCreate()));
                            // No save happens per record. Persisting waits until after the batch,
                            // where saveIfChanged or save runs.
                            AppEvent.newEventEntryLocalNoSave(task.window.eventState, entry);
                            // Only entries that were added without an exception reach this list.
                            newlyAddedEntries.add(entry);
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing new entry: " + e.getMessage());
                        }
                        break;
                    case ENTRY_UPDATED:
                        try {
                            UIEventEntry existingEntry = null;
                            // Linear scan by id. The first matching entry is changed in place
                            // before the edit event is raised, so listeners see the new values.
                            for (UIEventEntry entry : task.window.eventState.entries) {
                                if (update.getObjectId().equals(entry.getId().id)) {
                                    entry.updateFrom(update.getData().getEntryUpdate());
                                    existingEntry = entry;
                                    break;
                                }
                            }
                            if (existingEntry != null) {
                                AppEvent.editEventEntryLocalNoSave(task.window.eventState, existingEntry);
                                // Updated entries are queued as well, so the follow-up fetch also
                                // runs for them.
                                newlyAddedEntries.add(existingEntry);
                                Logger.log("MainWindow", "Entry updated: " + update.getObjectId());
                            } else {
                                // An update for an entry not held locally is dropped, not turned
                                // into a create.
                                Logger.log("MainWindow", "Entry update ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing updated entry: " + e.getMessage());
                        }
                        break;
                    case ENTRY_DELETED:
                        try {
                            // Only the first entry with this id is removed. If the id appears
                            // twice in the local list, the other copy stays.
                            Optional<UIEventEntry> entryToDelete = task.window.eventState.entries.stream().filter(entry -> update.getObjectId().equals(entry.getId().id)).findFirst();
                            if (entryToDelete.isPresent()) {
                                AppEvent.deleteEventEntryLocalNoSave(task.window.eventState, entryToDelete.get());
                                Logger.log("MainWindow", "Entry deleted: " + update.getObjectId());
                            } else {
                                Logger.log("MainWindow", "Entry delete ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing deleted entry: " + e.getMessage());
                        }
                        break;
                    case PENALTY_CREATED:
                        try {
                            // Same pattern as entries: the penalty is built from the object id
                            // plus the create payload and added locally. New penalties are not
                            // queued for any follow-up fetch.
                            UIPenalty penalty = new UIPenalty(UIPenalty.convertCreateToGet(update.getObjectId(), update.getData().getPenaltyCreate()));
                            AppEvent.newPenaltyLocalNoSave(task.window.eventState, penalty);
                            Logger.log("MainWindow", "New penalty event: " + update.getObjectId());
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing new penalty: " + e.getMessage());
                        }
                        break;
                    case PENALTY_UPDATED:
                        try {
                            UIPenalty existingPenalty = null;
                            // Calls equals on the server id, so a local penalty with a null id
                            // simply fails to match instead of throwing.
                            for (UIPenalty penalty : task.window.eventState.penalties) {
                                if (update.getObjectId().equals(penalty.getId().id)) {
                                    penalty.updateFrom(update.getData().getPenaltyUpdate());
                                    existingPenalty = penalty;
                                    break;
                                }
                            }
                            if (existingPenalty != null) {
                                // The penalty was already changed in place by updateFrom, so the
                                // edit event carries the new values.
                                AppEvent.editPenaltyLocalNoSave(task.window.eventState, existingPenalty);
                                Logger.log("MainWindow", "Penalty update event handled: " + update.getObjectId());
                            } else {
                                Logger.log("MainWindow", "Penalty update event ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing updated penalty: " + e.getMessage());
                        }
                        break;
                    case PENALTY_DELETED:
                        try {
                            // As with entries, only the first local penalty with the id is
                            // deleted.
                            Optional<UIPenalty> penaltyToDelete = task.window.eventState.penalties.stream().filter(penalty -> update.getObjectId().equals(penalty.getId().id)).findFirst();
                            if (penaltyToDelete.isPresent()) {
                                AppEvent.deletePenaltyLocalNoSave(task.window.eventState, penaltyToDelete.get());
                                Logger.log("MainWindow", "Penalty delete event handled: " + update.getObjectId());
                            } else {
                                Logger.log("MainWindow", "Penalty delete event ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing deleted penalty: " + e.getMessage());
                        }
                        break;
                    case RUN_RESULT_CREATED:
                        try {
                            // Built the same way as entries and penalties, from the object id and
                            // the create payload.
                            UIRunResult runResult = new UIRunResult(UIRunResult.convertCreateToGet(update.getObjectId(), update.getData().getRunResultCreate()));
                            AppEvent.newRunResultLocalNoSave(task.window.eventState, runResult);
                            Logger.log("MainWindow", "Handled run result event: " + update.getObjectId());
                            // Marks activity for MainWindow.checkEventFinalization. A run result
                            // that arrives from the server resets its 30-minute inactivity clock,
                            // just as a local one does through the event bus.
                            task.window.lastRunResultTimestamp = System.currentTimeMillis();
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing new run result: " + e.getMessage());
                        }
                        break;
                    case RUN_RESULT_UPDATED:
                        try {
                            UIRunResult existingResult = null;
                            // Scans run results linearly and updates the first match in place
                            // before the edit event.
                            for (UIRunResult runResult : task.window.eventState.runResults) {
                                if (update.getObjectId().equals(runResult.getId().id)) {
                                    runResult.updateFrom(update.getData().getRunResultUpdate());
                                    existingResult = runResult;
                                    break;
                                }
                            }
                            if (existingResult != null) {
                                AppEvent.editRunResultLocalNoSave(task.window.eventState, existingResult);
                                Logger.log("MainWindow", "Handled run result update event: " + update.getObjectId());
                            } else {
                                Logger.log("MainWindow", "Run result update event ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing updated run result: " + e.getMessage());
                        }
                        break;
                    case RUN_RESULT_DELETED:
                        try {
                            // Only the first run result with the matching id is removed.
                            Optional<UIRunResult> resultToDelete = task.window.eventState.runResults.stream().filter(runResult -> update.getObjectId().equals(runResult.getId().id)).findFirst();
                            if (resultToDelete.isPresent()) {
                                AppEvent.deleteRunResultLocalNoSave(task.window.eventState, resultToDelete.get());
                                Logger.log("MainWindow", "Handled run result delete event: " + update.getObjectId());
                            } else {
                                Logger.log("MainWindow", "Run result delete event ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing deleted run result: " + e.getMessage());
                        }
                        break;
                    case VEHICLE_CREATED:
                        try {
                            // Vehicles follow the same create path, but a new vehicle is not
                            // queued for the follow-up fetch.
                            UIVehicle vehicle = new UIVehicle(UIVehicle.convertCreateToGet(update.getObjectId(), update.getData().getVehicleCreate()));
                            AppEvent.addVehicleLocalNoSave(task.window.eventState, vehicle);
                            Logger.log("MainWindow", "Handled new vehicle event: " + update.getObjectId());
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing updated run result: " + e.getMessage());
                        }
                        break;
                    case VEHICLE_UPDATED:
                        try {
                            UpdateVehicleSchema vehicleSchema = update.getData().getVehicleUpdate();
                            // Looks the vehicle up through eventState.getVehicle, with null as the
                            // first argument and the object id wrapped in ID. A null return means
                            // the vehicle is not held locally.
                            UIVehicle existingVehicle = task.window.eventState.getVehicle(null, new ID(update.getObjectId()));
                            if (existingVehicle != null) {
                                // updateFrom runs before the edit event, so listeners see the
                                // changed vehicle.
                                existingVehicle.updateFrom(vehicleSchema);
                                AppEvent.editVehicleLocalNoSave(task.window.eventState, existingVehicle);
                                Logger.log("MainWindow", "Vehicle updated: " + update.getObjectId());
                            } else {
                                Logger.log("MainWindow", "Vehicle update ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing new vehicle: " + e.getMessage());
                        }
                        break;
                    case COMP_CLASS_CREATED:
                        try {
                            CreateCompClassSchema classCreate = update.getData().getCompClassCreate();
                            // The class is built from the object id plus the create payload,
                            // through convertCreateToGet like the other creates.
                            UICompClass compClass = new UICompClass(UICompClass.convertCreateToGet(update.getObjectId(), classCreate));
                            AppEvent.addClassLocalNoSave(task.window.eventState, compClass);
                            Logger.log("MainWindow", "New class event: " + update.getObjectId());
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing new class: " + e.getMessage());
                        }
                        break;
                    case COMP_CLASS_UPDATED:
                        try {
                            UICompClass existingClass = null;
                            for (UICompClass compClass : task.window.eventState.compClasses) {
                                // Updates the first local class with the id in place, then raises
                                // the edit event below.
                                if (update.getObjectId().equals(compClass.getId().id)) {
                                    compClass.updateFrom(update.getData().getCompClassUpdate());
                                    existingClass = compClass;
                                    break;
                                }
                            }
                            if (existingClass != null) {
                                AppEvent.editClassLocalNoSave(task.window.eventState, existingClass);
                                Logger.log("MainWindow", "Class updated: " + update.getObjectId());
                            } else {
                                Logger.log("MainWindow", "Class update ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing updated class: " + e.getMessage());
                        }
                        break;
                    case COMP_CLASS_DELETED:
                        try {
                            // Only the first matching class is deleted.
                            Optional<UICompClass> classToDelete = task.window.eventState.compClasses.stream().filter(c -> update.getObjectId().equals(c.getId().id)).findFirst();
                            if (classToDelete.isPresent()) {
                                AppEvent.deleteClassLocalNoSave(task.window.eventState, classToDelete.get());
                                Logger.log("MainWindow", "Class deleted: " + update.getObjectId());
                            } else {
                                Logger.log("MainWindow", "Class delete ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing deleted class: " + e.getMessage());
                        }
                        break;
                    case REGISTRATION_ADDON_CREATED:
                        try {
                            RegistrationAddOnSchema addonCreate = update.getData().getAddonCreate();
                            // Add-on creates name their registration inside the payload. Without a
                            // payload or a registration id the record is skipped with no log line,
                            // though the cursor still moves past it.
                            if (addonCreate != null && addonCreate.getRegistrationId() != null) {
                                // Only the registration whose id matches is examined. If none
                                // matches, the add-on is dropped without a log line.
                                for (UIRegistration reg : task.window.eventState.registrations) {
                                    if (reg.getId().id != null && reg.getId().id.equals(addonCreate.getRegistrationId())) {
                                        // Guards against duplicates. For example, if registration
                                        // 3 already lists add-on 7 and the server reports add-on 7
                                        // as created, nothing is added and nothing is logged.
                                        boolean exists = reg.getAddOns().stream().anyMatch(a -> a.getId().id != null && a.getId().id.equals(addonCreate.getId()));
                                        if (!exists) {
                                            // The new add-on is tied to the matching
                                            // registration's existing ID object.
                                            UIRegistrationAddOn addon = new UIRegistrationAddOn(addonCreate, reg.getId());
                                            AppEvent.newRegistrationAddOnLocalNoSave(task.window.eventState, addon);
                                            Logger.log("MainWindow", "Add-on created: " + addonCreate.getId());
                                        }
                                        // Stops after the matching registration whether or not an
                                        // add-on was added.
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing new add-on: " + e.getMessage());
                        }
                        break;
                    case REGISTRATION_ADDON_DELETED:
                        try {
                            // An add-on delete carries its registration id in a separate data
                            // field, while the add-on's own id is the record's object id. Both
                            // must be present, or the record does nothing.
                            Long deletedRegId = update.getData().getAddonDeleteRegistrationId();
                            Long deletedAddonId = update.getObjectId();
                            if (deletedRegId != null && deletedAddonId != null) {
                                for (UIRegistration reg : task.window.eventState.registrations) {
                                    if (reg.getId().id != null && reg.getId().id.equals(deletedRegId)) {
                                        // Searches only within the matching registration's
                                        // add-ons, and takes the first with the id.
                                        Optional<UIRegistrationAddOn> addonToRemove = reg.getAddOns().stream().filter(a -> a.getId().id != null && a.getId().id.equals(deletedAddonId)).findFirst();
                                        if (addonToRemove.isPresent()) {
                                            AppEvent.deleteRegistrationAddOnLocalNoSave(task.window.eventState, addonToRemove.get());
                                            Logger.log("MainWindow", "Add-on deleted: " + deletedAddonId);
                                        } else {
                                            Logger.log("MainWindow", "Add-on delete ignored - don't have locally: " + deletedAddonId);
                                        }
                                        // Stops after the matching registration whether or not the
                                        // add-on was found there.
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing deleted add-on: " + e.getMessage());
                        }
                        break;
                    case REGISTRATION_ADDON_UPDATED:
                        try {
                            RegistrationAddOnSchema addonUpdate = update.getData().getAddonUpdate();
                            if (addonUpdate != null && addonUpdate.getRegistrationId() != null) {
                                // The label lets the inner loop leave both loops once the add-on
                                // is updated. The plain break further down ends the search after
                                // the matching registration even when it has no add-on with that
                                // id, and that case logs nothing.
                                outer:
                                for (UIRegistration reg : task.window.eventState.registrations) {
                                    if (reg.getId().id != null && reg.getId().id.equals(addonUpdate.getRegistrationId())) {
                                        for (UIRegistrationAddOn addon : reg.getAddOns()) {
                                            if (addon.getId().id != null && addon.getId().id.equals(addonUpdate.getId())) {
                                                // updateFromServer applies the server copy in place
                                                // before the edit event. The log line records the
                                                // paid flag from the payload.
                                                addon.updateFromServer(addonUpdate);
                                                AppEvent.editRegistrationAddOnLocalNoSave(task.window.eventState, addon);
                                                Logger.log("MainWindow", "Add-on updated: " + addonUpdate.getId() + " paid=" + addonUpdate.getPaid());
                                                break outer;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing add-on update: " + e.getMessage());
                        }
                        break;
                    case REGISTRATION_CREATED:
                        try {
                            CreateRegistrationSchema registrationCreate = update.getData().getRegistrationCreate();
                            // A missing payload skips the record without a log line, but the
                            // cursor still moves past it.
                            if (registrationCreate != null) {
                                // The registration is built from the object id plus the create
                                // payload, like the other creates.
                                RegistrationSchema registrationSchema = UIRegistration.convertCreateToGet(update.getObjectId(), registrationCreate);
                                UIRegistration registration = new UIRegistration(registrationSchema);
                                AppEvent.newRegistrationLocalNoSave(task.window.eventState, registration);
                                Logger.log("MainWindow", "Registration created: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing new registration: " + e.getMessage());
                        }
                        break;
                    case REGISTRATION_UPDATED:
                        try {
                            UpdateRegistrationSchema registrationUpdate = update.getData().getRegistrationUpdate();
                            if (registrationUpdate != null) {
                                UIRegistration existingRegistration = null;
                                // Registrations are matched only when their local id is non-null,
                                // so a registration with a null id is never updated here.
                                for (UIRegistration reg : task.window.eventState.registrations) {
                                    if (reg.getId().id != null && reg.getId().id.equals(update.getObjectId())) {
                                        // Only the entry id list is taken from the update: each
                                        // server Long becomes an ID, and the old list is replaced
                                        // whole. For example, [12, 15] gives two IDs, while a null
                                        // list gives an empty one and unlinks every entry.
                                        List<ID> entryIds = new ArrayList<>();
                                        if (registrationUpdate.getEntryIds() != null) {
                                            for (Long entryId : registrationUpdate.getEntryIds()) {
                                                entryIds.add(new ID(entryId));
                                            }
                                        }
                                        reg.setEntryIds(entryIds);
                                        existingRegistration = reg;
                                        break;
                                    }
                                }
                                if (existingRegistration != null) {
                                    AppEvent.editRegistrationLocalNoSave(task.window.eventState, existingRegistration);
                                    Logger.log("MainWindow", "Registration updated: " + update.getObjectId());
                                } else {
                                    Logger.log("MainWindow", "Registration update ignored - don't have locally: " + update.getObjectId());
                                }
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing updated registration: " + e.getMessage());
                        }
                        break;
                    case REGISTRATION_DELETED:
                        try {
                            UIRegistration registrationToDelete = null;
                            // Finds the first registration with a non-null id equal to the object
                            // id.
                            for (UIRegistration reg : task.window.eventState.registrations) {
                                if (reg.getId().id != null && reg.getId().id.equals(update.getObjectId())) {
                                    registrationToDelete = reg;
                                    break;
                                }
                            }
                            if (registrationToDelete != null) {
                                AppEvent.deleteRegistrationLocalNoSave(task.window.eventState, registrationToDelete);
                                Logger.log("MainWindow", "Registration deleted: " + update.getObjectId());
                            } else {
                                Logger.log("MainWindow", "Registration delete ignored - don't have locally: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing deleted registration: " + e.getMessage());
                        }
                        break;
                    case DEFERRED_PAYMENT_CREATED:
                        try {
                            // Deferred payment creates arrive in the full read schema, so no
                            // conversion step is needed before building the UI object.
                            GetDeferredPaymentSchema deferredCreate = update.getData().getDeferredPaymentCreate();
                            if (deferredCreate != null) {
                                UIDeferredPayment deferredPayment = new UIDeferredPayment(deferredCreate);
                                AppEvent.newDeferredPaymentLocalNoSave(task.window.eventState, deferredPayment);
                                Logger.log("MainWindow", "Deferred payment created: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing new deferred payment: " + e.getMessage());
                        }
                        break;
                    case DEFERRED_PAYMENT_UPDATED:
                        try {
                            GetDeferredPaymentSchema deferredUpdate = update.getData().getDeferredPaymentUpdate();
                            if (deferredUpdate != null) {
                                UIDeferredPayment existingPayment = null;
                                // Only payments with a non-null local id can match.
                                for (UIDeferredPayment payment : task.window.eventState.deferredPayments) {
                                    if (payment.getId().id != null && payment.getId().id.equals(update.getObjectId())) {
                                        // Only the status, the charge error message and the amount
                                        // in cents are copied to the local payment. Every other
                                        // field keeps its local value.
                                        payment.setStatus(deferredUpdate.getStatus());
                                        payment.setChargeErrorMessage(deferredUpdate.getChargeErrorMessage());
                                        payment.setAmountCents(deferredUpdate.getAmountCents());
                                        existingPayment = payment;
                                        break;
                                    }
                                }
                                if (existingPayment != null) {
                                    AppEvent.editDeferredPaymentLocalNoSave(task.window.eventState, existingPayment);
                                    Logger.log("MainWindow", "Deferred payment updated: " + update.getObjectId());
                                } else {
                                    Logger.log("MainWindow", "Deferred payment update ignored - don't have locally: " + update.getObjectId());
                                }
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing deferred payment update: " + e.getMessage());
                        }
                        break;
                    case PAYMENT_CREATED:
                        try {
                            GetPaymentSchema paymentCreate = update.getData().getPaymentCreate();
                            if (paymentCreate != null) {
                                // Payments, like deferred payments, are built straight from the
                                // read schema sent by the server.
                                UIPayment payment = new UIPayment(paymentCreate);
                                AppEvent.newPaymentLocalNoSave(task.window.eventState, payment);
                                Logger.log("MainWindow", "Payment created: " + update.getObjectId());
                            }
                        } catch (Exception e) {
                            Logger.log("MainWindow", "Error processing new payment: " + e.getMessage());
                        }
                        break;
                    // Types with no case, such as payment updates or deletes, change nothing
                    // locally but still move the cursor below.
                    default:
                        break;
                }
                // The cursor only moves forward. For example, with lastTailedId 40 and a batch
                // with ids 41 and 42, it ends at 42 and changeCounter rises by 2. A record with id
                // 39 in the same batch would still be applied, but it would neither move the
                // cursor nor count as an update. A null cursor accepts any id.
                if (task.window.eventState.lastTailedId == null || update.getId() > task.window.eventState.lastTailedId) {
                    task.window.eventState.lastTailedId = update.getId();
                    task.window.eventState.changeCounter++;
                    anyUpdates = true;
                }
            }
            // Gives one redraw and one conditional save per batch, instead of one per record.
            if (anyUpdates) {
                task.window.populateTables();
                task.window.eventState.saveIfChanged();
            }
            // Runs even when no cursor step happened, as long as some entry was created or
            // updated.
            if (!newlyAddedEntries.isEmpty()) {
                // Both jobs share one request context and receive the same entry list and event
                // state.
                SimpleSyncRequestContext ctx = new SimpleSyncRequestContext();
                GetCompetitorsJobSync competitorJob = new GetCompetitorsJobSync(ctx, newlyAddedEntries, task.window.eventState);
                GetVehiclesJobSync vehicleJob = new GetVehiclesJobSync(ctx, newlyAddedEntries, task.window.eventState);
                // A successful, non-empty fetch adds its competitors through the JavaFX thread. A
                // failed or empty fetch adds nothing. This callback neither redraws nor saves;
                // that is left to the vehicle job's callback.
                competitorJob.setOnDone(competitorSync -> {
                    if (competitorSync.success && competitorSync.result != null && !competitorSync.result.isEmpty()) {
                        Platform.runLater(() -> {
                            for (GetCompetitorSchema competitor : competitorSync.result) {
                                UICompetitor uiCompetitor = new UICompetitor(competitor);
                                AppEvent.newCompetitorLocalNoSave(task.window.eventState, uiCompetitor);
                            }
                            Logger.log("MainWindow", "Fetched " + competitorSync.result.size() + " missing competitors");
                        });
                    }
                });
                // The vehicle job returns UIVehicle objects directly, so they are added without
                // conversion.
                vehicleJob.setOnDone(vehicleSync -> {
                    if (vehicleSync.success && vehicleSync.result != null && !vehicleSync.result.isEmpty()) {
                        Platform.runLater(() -> {
                            for (UIVehicle vehicle : vehicleSync.result) {
                                AppEvent.addVehicleLocalNoSave(task.window.eventState, vehicle);
                            }
                            Logger.log("MainWindow", "Fetched " + vehicleSync.result.size() + " missing vehicles");
                        });
                    }
                    // Queued whether or not the vehicle fetch succeeded, and it uses the
                    // unconditional save() rather than saveIfChanged(). The redraw and the save
                    // therefore happen even if neither job added anything.
                    Platform.runLater(() -> {
                        task.window.populateTables();
                        task.window.eventState.save();
                    });
                });
                // next() chains the vehicle job behind the competitor job, and timeAndExecute
                // starts the chain with the competitor job.
                competitorJob.next(vehicleJob);
                competitorJob.timeAndExecute();
            }
        });
    }

    /**
     * Transfer progress is not tracked for polling, so both progress callbacks are empty.
     */
    @Override
    public void onUploadProgress(long arg0, long arg1, boolean arg2) {
    }
    @Override
    public void onDownloadProgress(long arg0, long arg1, boolean arg2) {
    }
}
