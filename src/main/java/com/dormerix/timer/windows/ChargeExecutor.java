package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.ChargeEntryRequestSchema;
import com.dormerix.model.ChargeEntryResponseSchema;
import com.dormerix.model.ChargeLineItemRequestSchema;
import com.dormerix.model.EventEntryItemSchema;
import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.model.GetPaymentSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppRequestCallback;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Handles the shared mechanics of charging a driver's remaining balance:
 * prompting for payment options that cover uncovered segments, applying
 * pending attendance/payment UI changes to the underlying entry, marking
 * add-on registration items paid, and calling the backend charge API.
 */
public class ChargeExecutor {

    /**
     * Result of the uncovered-segment prompt.
     *
     * <ul>
     *   <li>{@code addOnOptions}: the options added as registration add-ons.</li>
     *   <li>{@code replacementOption}: the option that replaced the entry's own
     *       payment option, or null if none did.</li>
     * </ul>
     */
    public record PromptResult(List<EventPaymentOptionSchema> addOnOptions,
                               EventPaymentOptionSchema replacementOption) {}

    /**
     * Callback for showing/hiding a loading indicator and navigating between phases.
     */
    public interface Host {
        void showLoading();
        void hideLoading();
        void showDetailPhase(UIEventEntry entry);
        void showSearchPhase();
    }

    /**
     * Callback for prompting the user for a Payment Link and sending it.
     */
    public interface PaymentLinkCallback {
        void promptAndSend(UIEventEntry entry);
    }

    private final EventState eventState;
    private final Stage stage;
    private final Host host;
    private final PaymentLinkCallback paymentLinkCallback;

    public ChargeExecutor(EventState eventState, Stage stage,
                         Host host, PaymentLinkCallback paymentLinkCallback) {
        this.eventState = eventState;
        this.stage = stage;
        this.host = host;
        this.paymentLinkCallback = paymentLinkCallback;
    }

    /**
     * Prompt the user for payment options to cover the given uncovered segments.
     *
     * Segments are walked one at a time; for each one not yet covered by an option
     * picked earlier, the operator chooses among the unused options that cover it.
     * If the deferred payment is not yet charged and the picked option is not an
     * add-on and covers every segment in {@code selectedSegmentIds}, it replaces the
     * entry's payment option and the prompt ends. Otherwise the option is added to
     * the entry's registration as an add-on.
     *
     * Returns a PromptResult with the add-on options picked and the replacement
     * option (if any), or null if the user cancelled a prompt.
     *
     * @param entry the driver entry whose registration may own existing add-ons
     * @param uncoveredSegments the segments to prompt for
     * @param selectedSegmentIds segment IDs the operator has checked into
     */
    public PromptResult promptForUncoveredSegmentPaymentOptions(UIEventEntry entry,
                                                                 List<UIEventSegment> uncoveredSegments,
                                                                 Set<Long> selectedSegmentIds) {
        List<EventPaymentOptionSchema> addedOptions = new ArrayList<>();
        if (uncoveredSegments.isEmpty()) return new PromptResult(addedOptions, null);

        // Build set of already-used payment option IDs to exclude
        Set<Long> usedOptionIds = new HashSet<>();

        // Check existing deferred payment option
        UIDeferredPayment existingDp = entry.getDeferredPayment(eventState);
        boolean dpAlreadyCharged = (existingDp != null && existingDp.isCharged());

        // The entry's own payment options only count as used while its deferred payment is uncharged
        if (!dpAlreadyCharged) {
            // Once the deferred payment is charged, the entry's own options may be picked again as
            // add-ons for new segments.
            usedOptionIds.addAll(entry.getPaymentOptionIds());
        }

        // Exclude payment options already used by add-ons on this registration
        UIRegistration existingReg = eventState.getOwningRegistrationForEntry(entry);
        if (existingReg != null) {
            for (var addOn : existingReg.getAddOns()) {
                if (addOn.getPaymentOptionId() != null) {
                    usedOptionIds.add(addOn.getPaymentOptionId());
                }
            }
        }

        EventPaymentOptionSchema replacementOption = null;
        // Segments covered by options picked earlier in this prompt
        Set<Long> coveredSegmentIds = new HashSet<>();

        // Segments are visited in the given order, so an earlier pick with a broad segment list
        // can cover later segments and suppress their prompts.
        for (UIEventSegment segment : uncoveredSegments) {
            // Skip if a previous selection already covers this segment
            if (coveredSegmentIds.contains(segment.getId().id)) {
                continue;
            }

            // Build list of candidate options that cover this segment,
            // excluding options already used
            List<EventPaymentOptionSchema> candidates = new ArrayList<>();
            for (EventPaymentOptionSchema opt : eventState.event.getPaymentOptions()) {
                if (usedOptionIds.contains(opt.getId())) continue; // already in use
                if (PaymentStatusDeterminator.optionCoversSegment(opt, segment.getId().id)) {
                    candidates.add(opt);
                }
            }

            if (candidates.isEmpty()) {
                // No options available — show warning
                AlertHelper.showWarning("Segment Not Covered",
                        segment.getName() + " is not covered by any available payment option.", stage);
                // An uncovered segment with no candidates is only warned about and does not stop
                // the prompt for the remaining segments.
                continue;
            }

            EventPaymentOptionSchema selected;
            // A single candidate is taken without asking the operator.
            if (candidates.size() == 1) {
                selected = candidates.get(0);
            } else {
                ChoiceDialog<EventPaymentOptionSchema> dialog = new ChoiceDialog<>(candidates.get(0), candidates);
                dialog.setTitle("Segment Not Covered");
                dialog.setHeaderText(segment.getName() + " is not covered by the current payment options.");
                dialog.setContentText("Add a payment option:");
                StageProvider.configureDialog(dialog);
                // Render each option as description and cost instead of its default toString()
                @SuppressWarnings("unchecked")
                ComboBox<EventPaymentOptionSchema> combo = (ComboBox<EventPaymentOptionSchema>)
                        ((GridPane) dialog.getDialogPane().getContent()).getChildren().stream()
                                .filter(n -> n instanceof ComboBox)
                                .findFirst().orElse(null);
                if (combo != null) {
                    combo.setConverter(new StringConverter<>() {
                        @Override
                        public String toString(EventPaymentOptionSchema o) {
                            if (o == null) return "";
                            // Costs are in cents; a null cost shows as $0.00, for example 2500
                            // shows as $25.00.
                            int cost = o.getCost() != null ? o.getCost() : 0;
                            return o.getDescription() + " — " +
                                    String.format("$%.2f", cost / 100.0);
                        }
                        @Override
                        public EventPaymentOptionSchema fromString(String string) {
                            // The combo box is not editable, so text is never converted back to an
                            // option.
                            return null;
                        }
                    });
                    combo.setButtonCell(new ListCell<>() {
                        @Override
                        protected void updateItem(EventPaymentOptionSchema o, boolean empty) {
                            super.updateItem(o, empty);
                            // The button cell uses the same converter so the closed combo box
                            // shows the same text as the list.
                            setText(empty || o == null ? "" : combo.getConverter().toString(o));
                        }
                    });
                }
                var choice = dialog.showAndWait();
                // Cancelling any single dialog aborts the whole prompt with null, but
                // registrations and add-ons already created for earlier segments in this loop stay
                // created.
                if (choice.isEmpty()) return null; // user cancelled entire prompt
                selected = choice.get();
            }

            // While the deferred payment is uncharged, a non-add-on option covering every
            // selected segment replaces the entry's payment option and its amount
            if (!dpAlreadyCharged && !Boolean.TRUE.equals(selected.getIsAddOn())
                    && optionCoversAllSelected(selected, selectedSegmentIds)) {
                // The entry's option changes first so that the deferred payment fetched next
                // reflects the edited entry before its amount is set.
                entry.setPaymentOptionIds(List.of(selected.getId()));
                AppEvent.editEventEntry(eventState, entry);
                UIDeferredPayment updatedDp = entry.getDeferredPayment(eventState);
                if (updatedDp != null) {
                    // Example: a replacement option costing 4500 sets the deferred payment to 4500
                    // cents; a null cost sets it to 0.
                    updatedDp.setAmountCents(selected.getCost() != null ? selected.getCost() : 0);
                    AppEvent.editDeferredPaymentLocalNoSave(eventState, updatedDp);
                }
                replacementOption = selected;
                // A replacement covers every selected segment, so prompting for further segments
                // would double-charge them.
                break;
            }

            // Otherwise add the option to the entry's registration as an add-on
            UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
            // A registration is created on demand for the driver and this entry so the add-on has
            // an owner; later iterations find it through the lookup above.
            if (reg == null) {
                reg = UIRegistration.createNew(entry.getDriverId(), List.of(entry.getId()));
                AppEvent.newRegistration(eventState, reg);
            }
            UIRegistrationAddOn addOn = UIRegistrationAddOn.createNew(reg.getId(), selected.getId());
            AppEvent.newRegistrationAddOn(eventState, addOn);
            addedOptions.add(selected);

            // Mark this option as used for subsequent segment selections (within this loop)
            usedOptionIds.add(selected.getId());

            // An option without a segment list covers every segment, so nothing is left to prompt for
            List<Long> segmentIds = selected.getSegmentIds();
            // A null or empty list means the option covers all segments, matching
            // optionCoversAllSelected.
            if (segmentIds == null || segmentIds.isEmpty()) {
                break;
            }
            coveredSegmentIds.addAll(segmentIds);
        }
        return new PromptResult(addedOptions, replacementOption);
    }

    /**
     * True when {@code option} covers every segment in {@code selectedSegmentIds}.
     * Options without segmentIds are treated as applying to all segments and so
     * cover any selection.
     */
    private static boolean optionCoversAllSelected(EventPaymentOptionSchema option,
                                                   Set<Long> selectedSegmentIds) {
        List<Long> coverage = option.getSegmentIds();
        // Null or empty coverage returns true even when the selection is empty; a non-empty
        // coverage list also passes for an empty selection because containsAll of an empty set is
        // true.
        if (coverage == null || coverage.isEmpty()) return true;
        Set<Long> coverageSet = new HashSet<>(coverage);
        return coverageSet.containsAll(selectedSegmentIds);
    }

    /**
     * Apply segment and paid-state changes to the entry and eventState.
     * Does NOT make a server API call.
     */
    public void applySegmentAndPaidChanges(UIEventEntry entry,
                                           Map<UIEventSegment, Boolean> segmentChanges,
                                           boolean isPaid) {
        boolean changed = false;

        // Update payment status on entry
        if (isPaid != entry.isPaid()) {
            entry.setIsPaid(isPaid);
            changed = true;
        }

        // Apply segment attendance changes
        for (var entry2 : segmentChanges.entrySet()) {
            UIEventSegment segment = entry2.getKey();
            boolean shouldBeChecked = entry2.getValue();
            boolean currentlyChecked = entry.hasSegment(segment.getId());

            if (shouldBeChecked && !currentlyChecked) {
                entry.addSegment(segment.getId());
                changed = true;
            } else if (!shouldBeChecked && currentlyChecked) {
                entry.removeSegment(segment.getId());
                changed = true;
            }
        }

        // The entry is edited at most once, and only when something actually changed.
        if (changed) {
            AppEvent.editEventEntry(eventState, entry);
        }
    }

    /**
     * Mark all unpaid registration add-ons as paid for the given entry's registration.
     */
    public void markRegistrationAddOnsPaid(UIEventEntry entry) {
        UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
        if (reg != null) {
            for (var addOn : reg.getAddOns()) {
                // Add-ons already marked paid are skipped so no redundant edit events are
                // recorded.
                if (!Boolean.TRUE.equals(addOn.getPaid())) {
                    addOn.setPaid(true);
                    AppEvent.editRegistrationAddOn(eventState, addOn);
                }
            }
        }
    }

    /**
     * Apply pending changes for the given entry.
     *
     * Checks whether any segments are still uncovered. If the deferred payment is
     * already charged, prompts for payment options to cover them and, if any were
     * picked, applies the changes and returns to the detail phase. Otherwise asks
     * the user to confirm checking in without payment.
     *
     * @return true if the changes were applied
     */
    public boolean applyChanges(UIEventEntry entry, PaymentStatusDeterminator status,
                                Map<UIEventSegment, Boolean> segmentChanges, boolean isPaid) {
        Logger.log("ChargeExecutor", "applyChanges: segments.isEmpty=" + eventState.segments.isEmpty());

        // Check for uncovered segments before applying any changes
        if (!eventState.segments.isEmpty()) {
            List<UIEventSegment> uncovered = status.getUncoveredSegments();
            Logger.log("ChargeExecutor", "applyChanges: uncovered segments count=" + uncovered.size());
            if (!uncovered.isEmpty()) {
                // Deferred payment already charged: prompt for payment options covering the new segments
                UIDeferredPayment existingDp = entry.getDeferredPayment(eventState);
                // With a charged deferred payment, new segments can only be paid for through
                // add-ons or a replacement picked in the prompt.
                if (existingDp != null && existingDp.isCharged()) {
                    Set<Long> selectedSegmentIds = new HashSet<>();
                    for (var e : segmentChanges.entrySet()) {
                        // Only segments being checked in count towards coverage; segments without
                        // an id are ignored.
                        if (e.getValue() && e.getKey().getId().id != null) {
                            selectedSegmentIds.add(e.getKey().getId().id);
                        }
                    }
                    PromptResult addPrompt = promptForUncoveredSegmentPaymentOptions(entry, uncovered,
                            selectedSegmentIds);
                    // Changes are applied only when the prompt picked something; cancelling or
                    // picking nothing leaves the entry unchanged. Both branches return false, so
                    // callers do not run their own follow-up for applied changes.
                    if (addPrompt != null && (!addPrompt.addOnOptions().isEmpty()
                            || addPrompt.replacementOption() != null)) {
                        applySegmentAndPaidChanges(entry, segmentChanges, isPaid);
                        host.showDetailPhase(entry);
                        return false;
                    } else {
                        return false;
                    }
                } else {
                    // DP not yet charged — ask before checking in without payment
                    if (!AlertHelper.confirm("Segments Not Covered",
                            "Segments Not Covered",
                            uncovered.stream().map(UIEventSegment::getName)
                                    .collect(Collectors.joining(", "))
                            + (uncovered.size() == 1 ? " is" : " are")
                            + " not covered by any paid payment option. "
                            + "Check in anyway without payment?", stage)) {
                        return false;
                    }
                    // Fall through to apply changes without adding payment options
                }
            }
        }

        // Reached when all segments are covered, the event has no segments, or the operator
        // confirmed checking in without payment.
        applySegmentAndPaidChanges(entry, segmentChanges, isPaid);

        // If paid, mark all registration add-ons as paid
        if (isPaid) {
            markRegistrationAddOnsPaid(entry);
        }

        return true;
    }

    /**
     * Charge the given entry's deferred payment.
     * Shows a confirmation dialog with all payment-option cost details before
     * calling the backend API.
     *
     * @param status the payment status determinator for this entry
     * @param segmentChanges segment checkbox changes
     * @param isPaid paid state to apply to the entry
     * @param skipSegmentCheck skip the "no segments selected" warning
     */
    public void chargeEntry(UIEventEntry entry, PaymentStatusDeterminator status,
                            Map<UIEventSegment, Boolean> segmentChanges, boolean isPaid,
                            boolean skipSegmentCheck) {
        // The charge API is addressed by the server id, so an entry without one cannot be charged.
        if (entry.getId() == null || entry.getId().id == null) {
            AlertHelper.showError("Cannot Charge", null,
                "Entry has not been saved to the server yet.", stage);
            return;
        }

        // Allow charging if there's either a deferred payment, charge items or uncovered segments to cover
        UIDeferredPayment dp = entry.getDeferredPayment(eventState);
        // Charging proceeds if there is anything to pay for; without a deferred payment the flow
        // later sends a payment link instead.
        if (dp == null && status.getChargeItems().isEmpty() && status.getUncoveredSegments().isEmpty()) {
            AlertHelper.showError("Cannot Charge", null,
                "No deferred payment found for this entry.", stage);
            return;
        }

        // Only matters when the event has segments
        if (!eventState.segments.isEmpty() && !skipSegmentCheck) {
            if (!AlertHelper.confirm("No Segments Selected",
                    "No Segments Selected",
                    "No segments selected — charge without checking into any segments?", stage)) {
                return;
            }
        }

        // Payment options charged as separate line items
        List<EventPaymentOptionSchema> chargeOptions = new ArrayList<>(status.getChargeItems());

        // Option that replaced the entry's payment option during the prompt, if any
        EventPaymentOptionSchema replacementOption = null;

        // If there are uncovered segments, show payment option prompt
        if (!status.getUncoveredSegments().isEmpty()) {
            Set<Long> selectedSegmentIds = new HashSet<>();
            for (var e : segmentChanges.entrySet()) {
                if (e.getValue() && e.getKey().getId().id != null) {
                    selectedSegmentIds.add(e.getKey().getId().id);
                }
            }
            PromptResult result = promptForUncoveredSegmentPaymentOptions(
                    entry, status.getUncoveredSegments(), selectedSegmentIds);
            // A cancelled prompt stops the charge, though add-ons created before cancelling
            // remain.
            if (result == null) {
                return; // user cancelled
            }
            chargeOptions.addAll(result.addOnOptions());
            replacementOption = result.replacementOption();
        }

        // Without a deferred payment, apply the changes and send a payment link instead of charging
        if (dp == null) {
            applySegmentAndPaidChanges(entry, segmentChanges, isPaid);
            paymentLinkCallback.promptAndSend(entry);
            host.showSearchPhase();
            return;
        }

        int totalChargeAmount = 0;
        for (EventPaymentOptionSchema opt : chargeOptions) {
            // Sum of separately charged options in cents; null costs count as 0.
            totalChargeAmount += (opt.getCost() != null ? opt.getCost() : 0);
        }

        // Determine charge type and total; a replacement option's cost stands in for the DP amount
        boolean addOnOnly = status.isAddOnOnlyCharge();
        int dpAmount;
        if (replacementOption != null) {
            dpAmount = replacementOption.getCost() != null ? replacementOption.getCost() : 0;
        } else {
            dpAmount = status.getDpAmountCents();
        }
        // Example: dpAmount 5000 and add-ons of 1500 and 1000 give 7500 cents, or 2500 if only
        // add-ons are charged.
        int totalChargeAmountCents = addOnOnly ? totalChargeAmount : (dpAmount + totalChargeAmount);

        String headerText = addOnOnly ? "Charge Additional Items" : "Charge Deferred Payment";

        Alert alert = AlertHelper.createAlert(Alert.AlertType.CONFIRMATION, stage);
        alert.setTitle("Confirm Charge");
        alert.setHeaderText(headerText);

        VBox chargeContent = new VBox(8);
        chargeContent.setPadding(new Insets(5, 5, 5, 5));

        String vehicleNum = entry.getVehicleNumberDisplay() != null ?
                entry.getVehicleNumberDisplay() : "?";
        String driverName = entry.getDriverName(eventState) != null ?
                entry.getDriverName(eventState) : "";
        Label headerLabel = new Label("#" + vehicleNum + "  " + driverName);
        headerLabel.setStyle("-fx-font-size: 15; -fx-font-weight: bold;");
        chargeContent.getChildren().add(headerLabel);

        GridPane detailGrid = new GridPane();
        detailGrid.setHgap(20);
        detailGrid.setVgap(4);
        detailGrid.setPadding(new Insets(8, 0, 8, 0));
        int row = 0;

        // Entry fee line items (DP only, skip if addOnOnly)
        List<ChargeLineItemRequestSchema> entryFeeItems = addOnOnly || dpAmount <= 0
                ? List.of()
                : buildEntryFeeLineItems(entry, dpAmount);

        // Show entry fee line items
        for (ChargeLineItemRequestSchema lineItem : entryFeeItems) {
            Label descLabel = new Label(lineItem.getDescription());
            detailGrid.add(descLabel, 0, row);
            Label costLabel = new Label(String.format("$%.2f",
                    lineItem.getAmountCents() / 100.0));
            costLabel.setStyle("-fx-font-weight: bold;");
            detailGrid.add(costLabel, 1, row);
            row++;
        }

        // Show add-on option details
        for (EventPaymentOptionSchema opt : chargeOptions) {
            int cost = opt.getCost() != null ? opt.getCost() : 0;
            Label descLabel = new Label(opt.getDescription());
            detailGrid.add(descLabel, 0, row);
            Label costLabel = new Label(String.format("$%.2f", cost / 100.0));
            costLabel.setStyle("-fx-font-weight: bold;");
            detailGrid.add(costLabel, 1, row);
            row++;
        }

        chargeContent.getChildren().add(detailGrid);
        chargeContent.getChildren().add(new Separator());

        Label totalLabel = new Label(String.format("Total: $%.2f",
                totalChargeAmountCents / 100.0));
        totalLabel.setStyle("-fx-font-size: 16; -fx-font-weight: bold;");
        chargeContent.getChildren().add(totalLabel);

        // A previous failure message from the deferred payment is shown so the operator sees why
        // an earlier charge failed.
        String errorMsg = dp != null ? dp.getChargeErrorMessage() : null;
        if (errorMsg != null && !errorMsg.isEmpty()) {
            Label errorLabel = new Label("Last error: " + errorMsg);
            errorLabel.setStyle("-fx-text-fill: #cc0000; -fx-font-size: 12;");
            errorLabel.setWrapText(true);
            chargeContent.getChildren().add(errorLabel);
        }

        alert.getDialogPane().setContent(chargeContent);

        Optional<ButtonType> result = alert.showAndWait();
        // Closing the dialog or choosing Cancel skips the charge entirely, leaving local changes
        // unapplied.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Build full line-items list: entry fee + each add-on at its cost
            List<ChargeLineItemRequestSchema> lineItems = new ArrayList<>(entryFeeItems);
            for (EventPaymentOptionSchema opt : chargeOptions) {
                ChargeLineItemRequestSchema addOnLine = new ChargeLineItemRequestSchema();
                addOnLine.setDescription(opt.getDescription());
                addOnLine.setAmountCents(opt.getCost() != null ? opt.getCost() : 0);
                addOnLine.setPaymentOptionId(opt.getId());
                lineItems.add(addOnLine);
            }

            // Apply local changes and upload them before charging; the charge runs once the upload succeeds
            applySegmentAndPaidChanges(entry, segmentChanges, isPaid);

            host.showLoading();
            // Effectively final copies for capture by the anonymous callback.
            int finalTotal = totalChargeAmountCents;
            List<ChargeLineItemRequestSchema> finalLineItems = lineItems;

            AppRequestCallback uploadCallback = new AppRequestCallback() {
                @Override public void failed() {
                    Platform.runLater(() -> {
                        AppStateUploadRequest.observers.remove(this);
                        host.hideLoading();
                        AlertHelper.showError("Charge Failed", null,
                                "Failed to sync changes to server. Please try again.", stage);
                    });
                }
                @Override public void success() {
                    Platform.runLater(() -> {
                        AppStateUploadRequest.observers.remove(this);
                        executeCharge(entry, finalTotal, finalLineItems);
                    });
                }
            };
            // The observer is registered before the upload starts or the immediate success is
            // queued, so neither outcome can be missed; each callback removes itself on the FX
            // thread so a later upload does not fire it again.
            AppStateUploadRequest.observers.add(uploadCallback);

            // With no unsaved events no upload would run and no callback would ever fire, so
            // success is posted directly; it still goes through runLater so the charge starts
            // after this dialog handler returns.
            if (eventState.getUnsavedDataEventCount() == 0) {
                // Nothing to upload — fire success straight away so the charge is not delayed
                Platform.runLater(() -> uploadCallback.success());
            } else {
                eventState.upload();
            }
        }
    }

    /**
     * Build line items for the entry fee portion of the charge.
     * Uses the entry's unpaid payment items (EventEntryItemSchema) to find the actual
     * payment option costs. Falls back to a single line item if an item's option
     * is not found, no items are found, or their total differs from the amount.
     */
    private List<ChargeLineItemRequestSchema> buildEntryFeeLineItems(
            UIEventEntry entry, int totalDpAmountCents) {
        List<EventPaymentOptionSchema> allOptions = eventState.event.getPaymentOptions() != null
                ? eventState.event.getPaymentOptions() : List.of();

        // Build line items from the entry items' payment option IDs
        List<ChargeLineItemRequestSchema> items = new ArrayList<>(0);
        int lineItemsTotal = 0;
        boolean allOptionsFound = true;

        for (EventEntryItemSchema item : entry.getItems()) {
            // Only unpaid items with an option id contribute; paid items are already settled.
            if (Boolean.TRUE.equals(item.getPaid())) continue;
            if (item.getPaymentOptionId() == null) continue;

            // Find matching payment option
            EventPaymentOptionSchema matched = null;
            for (EventPaymentOptionSchema opt : allOptions) {
                if (Objects.equals(opt.getId(), item.getPaymentOptionId())) {
                    matched = opt;
                    break;
                }
            }
            if (matched != null) {
                int amt = matched.getCost() != null ? matched.getCost() : 0;
                lineItemsTotal += amt;
                ChargeLineItemRequestSchema li = new ChargeLineItemRequestSchema();
                li.setDescription(matched.getDescription());
                li.setAmountCents(amt);
                li.setPaymentOptionId(matched.getId());
                items.add(li);
            } else {
                // One unresolvable option invalidates the itemised breakdown, so the loop stops
                // and the single-line fallback is used.
                allOptionsFound = false;
                break;
            }
        }

        // If we couldn't resolve all items, or no items found, fall back to a single entry fee line
        if (!allOptionsFound || items.isEmpty() || lineItemsTotal != totalDpAmountCents) {
            // Use the entry's payment option description when available
            String description = "Entry fee";
            if (entry.getPaymentOptionId() != null) {
                for (EventPaymentOptionSchema opt : allOptions) {
                    if (Objects.equals(opt.getId(), entry.getPaymentOptionId())) {
                        description = opt.getDescription();
                        break;
                    }
                }
            }
            ChargeLineItemRequestSchema li = new ChargeLineItemRequestSchema();
            li.setDescription(description);
            li.setAmountCents(totalDpAmountCents);
            // The fallback line carries the entry's payment option id, which may be null.
            li.setPaymentOptionId(entry.getPaymentOptionId());
            return List.of(li);
        }

        return items;
    }

    /**
     * Execute the charge via API. On success, updates local state:
     * - entry.isPaid = true, dp.status = "CH", marks add-ons paid, records the Payment
     * - eventState.save() writes everything to disk
     * - navigates back to search phase
     */
    private void executeCharge(UIEventEntry entry, int amountCents,
                               List<ChargeLineItemRequestSchema> lineItems) {
        ChargeEntryRequestSchema requestBody = new ChargeEntryRequestSchema();
        requestBody.setChargeAmountCents(amountCents);
        requestBody.setLineItems(lineItems);

        try {
            API.instance.dormerixApiChargeApiChargeEntryAsync(
                    GlobalState.getInstance().deviceCode, GlobalState.getInstance().token,
                    entry.getId().id, requestBody, new ApiCallback<ChargeEntryResponseSchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode,
                                       Map<String, List<String>> responseHeaders) {
                    Platform.runLater(() -> {
                        host.hideLoading();
                        AlertHelper.showError("Charge Failed", null,
                                "Failed to charge entry: " + e.getMessage(), stage);
                    });
                }

                @Override
                public void onSuccess(ChargeEntryResponseSchema result, int statusCode,
                                       Map<String, List<String>> responseHeaders) {
                    Platform.runLater(() -> {
                        host.hideLoading();

                        // Only a successful result marks anything paid; a failed result leaves
                        // entry, deferred payment and add-ons untouched and just shows the
                        // server's message.
                        if (result.getSuccess()) {
                            entry.setIsPaid(true);
                            AppEvent.editEventEntry(eventState, entry);

                            UIDeferredPayment updatedDp = entry.getDeferredPayment(eventState);
                            if (updatedDp != null) {
                                updatedDp.setStatus("CH");
                                if (result.getTotalAmountCents() != null) {
                                    // The server total replaces the local amount, so a prompt-time
                                    // replacement amount is overwritten by what was actually
                                    // charged.
                                    updatedDp.setAmountCents(result.getTotalAmountCents());
                                }
                                AppEvent.editDeferredPaymentLocalNoSave(eventState, updatedDp);
                            }

                            UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
                            if (reg != null) {
                                for (var addOn : reg.getAddOns()) {
                                    if (!Boolean.TRUE.equals(addOn.getPaid())) {
                                        addOn.setPaid(true);
                                        // The LocalNoSave variants are used so that the single
                                        // save below writes all changes at once.
                                        AppEvent.editRegistrationAddOnLocalNoSave(eventState, addOn);
                                    }
                                }
                            }

                            GetPaymentSchema paymentSchema = result.getPayment();
                            if (paymentSchema != null) {
                                UIPayment uiPayment = new UIPayment(paymentSchema);
                                AppEvent.newPaymentLocalNoSave(eventState, uiPayment);
                            }

                            // Save to disk only — do not upload
                            eventState.save();

                            AlertHelper.showInfo("Charge Successful", null,
                                    "Payment charged successfully.", stage);
                            host.showSearchPhase();
                        } else {
                            AlertHelper.showError("Charge Failed", null,
                                    result.getErrorMessage() != null
                                            ? result.getErrorMessage()
                                            : "Unknown error", stage);
                        }
                    });
                }

                @Override public void onUploadProgress(long b, long c, boolean d) {}
                @Override public void onDownloadProgress(long b, long c, boolean d) {}
            });
        } catch (ApiException e) {
            // Reached only when the request could not be started; the async callbacks are not
            // invoked, so loading is hidden here directly on the calling thread.
            host.hideLoading();
            AlertHelper.showError("Charge Failed", null,
                    "Failed to initiate charge: " + e.getMessage(), stage);
        }
    }
}
