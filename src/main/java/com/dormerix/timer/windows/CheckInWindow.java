/*
 * Lets a user find an event entry and check it in, in two phases that take turns filling one
 * BorderPane. The search phase ranks entries by match score as the user types. The detail phase
 * shows the entry, segment and add-on check boxes, pending charges, deferred payment and payments,
 * and offers buttons to finish, charge, send a payment link or go back. Both phases build a new
 * ShortcutManager on the shared scene and disable the previous one. The detail phase stores its
 * entry, Paid box and refresh runnable in fields that an event-bus subscriber uses to redraw the
 * view when related data changes.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIDeferredPayment;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPayment;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.ServerAvailableChecker;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public class CheckInWindow {

    private final Stage stage;
    private final EventState eventState;
    private final Callback<UIEventEntry> onComplete;
    /**
     * Sits under loadingIndicator inside rootStack, so showLoading can disable the whole form
     * while the spinner is drawn on top of it.
     */
    private final BorderPane root;
    private final StackPane rootStack;
    private final ProgressIndicator loadingIndicator;
    private final Scene scene;

    /**
     * Belongs to the phase now shown. Every ShortcutManager here is built on the same scene, so
     * each phase disables this one before it installs its own.
     */
    private ShortcutManager currentShortcutManager;
    /**
     * Used once, by the first search phase, and then cleared. Later returns to the search phase
     * start with an empty field.
     */
    private UIEventEntry initialEntry;
    /**
     * Null while the search phase is shown. It is set by showDetailPhase, and entryUpdated and the
     * bus subscriber do nothing while it is null.
     */
    private UIEventEntry activeEntry;
    /**
     * Set to the detail phase's Paid box and reset to null once the user clicks it. A null value
     * stops bus updates from overwriting the user's choice.
     */
    private CheckBox activePaidCheckBox;
    /**
     * Rebuilds the pending charges, total and button labels of the open detail phase. It is null
     * in the search phase.
     */
    private Runnable activeRefresh;
    /**
     * Kept in a field so the close listener can unsubscribe the same instance that was subscribed.
     */
    private final Callback<AppEvent> eventBusSubscriber;

    /**
     * Opens the window straight into an empty search phase.
     */
    public CheckInWindow(EventState eventState, Callback<UIEventEntry> onComplete) {
        this(eventState, null, onComplete);
    }

    /**
     * Builds and shows the stage itself, so callers do not show it. When initialEntry is non-null,
     * the first search phase comes up with that entry already listed and selected.
     */
    public CheckInWindow(EventState eventState, UIEventEntry initialEntry, Callback<UIEventEntry> onComplete) {
        this.eventState = eventState;
        this.initialEntry = initialEntry;
        this.onComplete = onComplete;

        stage = StageProvider.createStage();
        loadingIndicator = new ProgressIndicator();
        root = new BorderPane();
        root.setPadding(new Insets(10));
        loadingIndicator.setVisible(false);
        rootStack = new StackPane(root, loadingIndicator);

        // Both phases reuse this one scene. Only root's center and bottom are swapped between
        // them.
        scene = new Scene(rootStack, 950, 600);
        stage.setTitle("Check In - " + eventState.event.toString());
        stage.setScene(scene);

        // Decides whether a bus event concerns the entry open in the detail phase, and if so calls
        // entryUpdated. For example, an AddPayment whose payment entry id equals the active
        // entry's id triggers a refresh.
        eventBusSubscriber = event -> {
            if (activeEntry == null) {
                return;
            }
            boolean matches = false;
            ID entryId = activeEntry.getId();
            switch (event.type) {
                case EditEntry -> matches = event.uiEventEntry != null && entryId.equals(event.uiEventEntry.getId());
                case AddRegistration, EditRegistration -> matches = event.uiRegistration != null
                        && event.uiRegistration.hasEntry(entryId);
                case AddDeferredPayment, EditDeferredPayment -> matches = event.uiDeferredPayment != null
                        && entryId.equals(event.uiDeferredPayment.getEntryId());
                // Add-on events carry a registration id rather than an entry id. The match is
                // therefore made against the registration that owns the active entry, which is
                // looked up again for each event.
                case AddRegistrationAddOn, EditRegistrationAddOn, DeleteRegistrationAddOn -> {
                    if (event.uiRegistrationAddOn != null) {
                        UIRegistration reg = eventState.getOwningRegistrationForEntry(activeEntry);
                        matches = reg != null && reg.getId().equals(event.uiRegistrationAddOn.getRegistrationId());
                    }
                }
                case AddPayment -> matches = event.uiPayment != null && entryId.equals(event.uiPayment.getEntryId());
                // Any other event type leaves matches false and is ignored.
                default -> {
                }
            }
            if (matches) {
                entryUpdated();
            }
        };
        GlobalState.getInstance().eventBus.subscribe(eventBusSubscriber);
        // Unsubscribes on close, so a closed window no longer reacts to bus events.
        StageCloseManager.addCloseListener(stage, s ->
                GlobalState.getInstance().eventBus.unsubscribe(eventBusSubscriber));

        showSearchPhase();

        stage.show();
        // Deferred with runLater, so centering happens after show has returned.
        Platform.runLater(stage::centerOnScreen);
    }

    private void showLoading() {
        // Input is blocked by disabling root. The indicator alone would not stop clicks on the
        // controls.
        root.setDisable(true);
        loadingIndicator.setVisible(true);
    }

    private void hideLoading() {
        loadingIndicator.setVisible(false);
        root.setDisable(false);
    }

    /**
     * Can be called from any thread. The UI work is posted with runLater, so it runs on the FX
     * thread, and it does nothing when no entry is open.
     */
    public void entryUpdated() {
        if (activeEntry == null) {
            return;
        }
        Platform.runLater(() -> {
            if (activePaidCheckBox != null) {
                activePaidCheckBox.setSelected(activeEntry.isPaid());
            }
            if (activeRefresh != null) {
                activeRefresh.run();
            }
        });
    }

    private void disableCurrentShortcutManager() {
        if (currentShortcutManager != null) {
            currentShortcutManager.setEnabled(false);
        }
    }

    /**
     * Clearing the active fields first makes later bus events ignore the detail view being
     * discarded.
     */
    private void showSearchPhase() {
        activeEntry = null;
        activePaidCheckBox = null;
        activeRefresh = null;
        disableCurrentShortcutManager();

        ObservableList<UIEventEntryReadable> setOfElements = FXCollections.observableArrayList();
        ListView<UIEventEntryReadable> entryList = new ListView<>();

        VBox searchContent = new VBox(10);
        searchContent.setPadding(new Insets(0, 0, 10, 0));
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.setAllowHandleInTextInputs(true);
        currentShortcutManager = shortcutManager;

        TextField searchField = new TextField();
        searchField.setPromptText("Enter car #, driver name, or class...");
        entryList.setItems(setOfElements);
        entryList.setPlaceholder(new Label("Start typing to search entries..."));

        // Reads the field into a local and clears it, so only the first search phase pre-fills
        // from it. The entry is put in the list and selected, so Enter opens it at once.
        UIEventEntry initEntry = initialEntry;
        initialEntry = null;
        if (initEntry != null) {
            UIEventEntryReadable readable = new UIEventEntryReadable(initEntry, eventState);
            searchField.setText(readable.toString());
            setOfElements.add(readable);
            entryList.getSelectionModel().select(0);
        }

        // Typed control characters, such as Enter (13), Backspace (8) or Escape (27), return
        // before the list is touched. As a result, shortcut keys do not redo the search.
        searchField.setOnKeyTyped(keyEvent -> {
            String rawChar = keyEvent.getCharacter();
            if (!rawChar.isEmpty() && rawChar.charAt(0) < 32) {
                return;
            }
            // Each entry is scored at most once. Only entries with a positive score are kept.
            Set<UIEventEntry> matchedSoFar = new HashSet<>();
            setOfElements.clear();
            // Drops every '#', so "#12" and "12" give the same query. A blank query leaves the
            // list empty.
            String text = searchField.getText().replaceAll("#", "").trim();
            if (text.isEmpty()) {
                return;
            }

            Map<UIEventEntry, Integer> keys = new HashMap<>();
            for (UIEventEntry entry : eventState.entries) {
                int matchScore = entry.matchesSearchQuery(eventState, text);
                if (matchScore > 0 && matchedSoFar.add(entry)) {
                    keys.put(entry, matchScore);
                }
            }
            // Sorts by score, highest first. Scores 1, 3, 2 come out as 3, 2, 1. Entries with
            // equal scores keep the HashMap's iteration order, which has no set order.
            List<UIEventEntry> sortedKeys = keys.entrySet().stream()
                    .sorted((entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            for (UIEventEntry sortedKey : sortedKeys) {
                setOfElements.add(new UIEventEntryReadable(sortedKey, eventState));
            }

            // Selects the top match so that Enter, or a first Down, acts on it.
            if (!setOfElements.isEmpty()) {
                entryList.getSelectionModel().select(setOfElements.get(0));
            }
        });

        // Opens the selected row. If the selection index is out of range, the first row is used
        // instead, and an empty list does nothing.
        Button selectButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.ENTER), "Select", () -> {
                    int selectedIdx = entryList.getSelectionModel().getSelectedIndex();
                    UIEventEntryReadable selectedItem = null;
                    if (selectedIdx >= 0 && selectedIdx < setOfElements.size()) {
                        selectedItem = setOfElements.get(selectedIdx);
                    } else if (!setOfElements.isEmpty()) {
                        selectedItem = setOfElements.get(0);
                    }
                    if (selectedItem != null) {
                        showDetailPhase(selectedItem.entry);
                    }
                });
        selectButton.setId("checkin-select-button");

        // Closes the window and reports null to onComplete, so the caller sees that nothing was
        // chosen.
        Button cancelButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.ESCAPE), "Cancel", () -> {
                    StageCloseManager.close(stage);
                    onComplete.call(null);
                }, false);

        // At index 0, focus goes back to the search field. When the list itself has focus nothing
        // is done here. Otherwise the selection moves up one row and the list takes focus. With no
        // selection (index -1) nothing moves.
        shortcutManager.add(new ShortcutManager.Shortcut(
                new KeyCodeCombination(KeyCode.UP), "Up", () -> {
                    int selIdx = entryList.getSelectionModel().getSelectedIndex();
                    if (selIdx == 0) {
                        searchField.requestFocus();
                        return;
                    }
                    if (entryList.isFocused()) {
                        return;
                    }
                    if (setOfElements.size() > 1 && selIdx > 0) {
                        selIdx = selIdx - 1;
                        entryList.getSelectionModel().select(selIdx);
                        entryList.requestFocus();
                    }
                }));

        // From the search field, the current selection is kept and only focus moves to the list,
        // so the top match is not skipped. From elsewhere, the selection moves down one row,
        // capped at the last row.
        shortcutManager.add(new ShortcutManager.Shortcut(
                new KeyCodeCombination(KeyCode.DOWN), "Down", () -> {
                    if (entryList.isFocused())
                        return;
                    int selIdx = entryList.getSelectionModel().getSelectedIndex();
                    if (setOfElements.isEmpty() || selIdx > setOfElements.size() - 1) {
                        return;
                    }
                    int newIdx = selIdx;
                    if (!searchField.isFocused()) {
                        newIdx = selIdx + 1;
                    }
                    newIdx = Math.min(newIdx, setOfElements.size() - 1);
                    entryList.getSelectionModel().select(newIdx);
                    entryList.requestFocus();
                }));

        // Opens AddEntryWindow, where a null result means it was cancelled. Otherwise the new
        // entry is published, a payment link is sent if one was asked for, onComplete is told of
        // the entry, and the detail phase opens for it.
        Button newEntryButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN), "New Entry", () -> {
                    new AddEntryWindow(eventState, result -> {
                        if (result == null) {
                            return;
                        }
                        // Added as the Entries tab adds them: a new vehicle before the entry
                        // that refers to it.
                        if (result.isNewVehicle) {
                            AppEvent.addVehicle(eventState, result.newVehicle);
                        }
                        AppEvent.newEventEntry(eventState, result.newEntry);
                        if (result.hasPaymentLink()) {
                            PaymentLinkHelper.createPaymentLink(eventState, result.newEntry,
                                    result.paymentLinkEmail, result.paymentLinkPhone);
                        }
                        onComplete.call(result.newEntry);
                        showDetailPhase(result.newEntry);
                    });
                });

        searchContent.getChildren().addAll(searchField, entryList);

        HBox buttonRow = new HBox(10, selectButton, newEntryButton, cancelButton);
        buttonRow.setAlignment(Pos.CENTER);
        VBox bottomContent = new VBox(10, buttonRow, shortcutManager.createStatusBar());

        root.setCenter(searchContent);
        root.setBottom(bottomContent);

        // Focus is requested after the new controls are in the scene.
        Platform.runLater(searchField::requestFocus);
    }

    /**
     * Builds the detail view for one entry. Every change the user makes goes through
     * ChargeExecutor when Done/Charge, Check In Without Charging or Back is pressed, with one
     * exception: add-on boxes publish their add-on changes as soon as they are toggled.
     */
    private void showDetailPhase(UIEventEntry entry) {
        activeEntry = entry;
        activePaidCheckBox = null;
        activeRefresh = null;
        disableCurrentShortcutManager();
        ShortcutManager shortcutManager = new ShortcutManager(this.scene);
        // The new shortcuts stay off for the first 200 ms after the phase opens, and the
        // PauseTransition then turns them on.
        shortcutManager.setEnabled(false);
        this.currentShortcutManager = shortcutManager;
        PauseTransition delay = new PauseTransition(Duration.millis(200));
        delay.setOnFinished(ev -> shortcutManager.setEnabled(true));
        delay.play();

        // The host routes ChargeExecutor's callbacks to this window. Its showSearchPhase reports
        // this entry to onComplete before going back to search, and the last argument opens the
        // payment-link prompt.
        ChargeExecutor chargeExecutor = new ChargeExecutor(eventState, stage, new ChargeExecutor.Host() {
            @Override
            public void showLoading() {
                CheckInWindow.this.showLoading();
            }

            @Override
            public void hideLoading() {
                CheckInWindow.this.hideLoading();
            }

            @Override
            public void showDetailPhase(UIEventEntry e) {
                CheckInWindow.this.showDetailPhase(e);
            }

            @Override
            public void showSearchPhase() {
                onComplete.call(entry);
                CheckInWindow.this.showSearchPhase();
            }
        }, e -> showPaymentLinkPrompt(e));

        final String fontStyle = "-fx-font-size: 14;";
        final String buttonStyle = "-fx-font-size: 14; -fx-padding: 8 18;";

        VBox detailContent = new VBox(15);
        detailContent.setPadding(new Insets(10));

        GridPane detailGrid = new GridPane();
        detailGrid.setHgap(15);
        detailGrid.setVgap(8);

        int row = 0;
        // Post-increment gives each row the next free grid row. Co-driver, vehicle and note take a
        // row only when they are shown, so no gaps appear.
        addDetailRow(detailGrid, row++, "Number", entry.getVehicleNumberDisplay() != null ? "#" + entry.getVehicleNumberDisplay() : "(none)");
        addDetailRow(detailGrid, row++, "Driver", entry.getDriverName(eventState) != null ? entry.getDriverName(eventState) : "(none)");
        String coDriverName = entry.getCoDriverName(eventState);
        if (coDriverName != null && !coDriverName.isEmpty()) {
            addDetailRow(detailGrid, row++, "Co-Driver", coDriverName);
        }
        UICompClass compClass = entry.getCompClass(eventState);
        addDetailRow(detailGrid, row++, "Class", compClass != null ? compClass.toString() : "N/A");
        String vehicleDisplay = entry.getDisplayVehicle(eventState);
        if (vehicleDisplay != null && !vehicleDisplay.isEmpty()) {
            addDetailRow(detailGrid, row++, "Vehicle", vehicleDisplay);
        }
        // Also used further down to decide whether the Send Payment Link button is shown.
        PaymentOptionsProvider paymentOpts = new PaymentOptionsProvider(eventState.event);
        String paymentDisplay = entry.getPaymentOptionsDisplay(paymentOpts.paymentOptionText);
        addDetailRow(detailGrid, row++, "Payment Option", paymentDisplay != null ? paymentDisplay : "N/A");

        Label paidLabel = new Label("Paid:");
        paidLabel.setStyle("-fx-font-weight: bold;");
        CheckBox paidCheckBox = new CheckBox();
        paidCheckBox.setStyle(fontStyle);
        paidCheckBox.setSelected(entry.isPaid());
        // Kept so bus updates can set the Paid box from the entry's stored paid flag while this
        // view is open, until the user changes the box: that choice is saved only on leaving.
        activePaidCheckBox = paidCheckBox;
        // The local paidCheckBox stays in use: the buttons read its state when they save.
        paidCheckBox.setOnAction(e -> activePaidCheckBox = null);
        detailGrid.add(paidLabel, 0, row);
        detailGrid.add(paidCheckBox, 1, row);
        row++;

        String note = entry.getNote();
        if (note != null && !note.isEmpty()) {
            addDetailRow(detailGrid, row++, "Note", note);
        }

        detailContent.getChildren().add(detailGrid);

        // Diagnostic logging only. It does not affect what is shown.
        for (EventPaymentOptionSchema so : eventState.event.getPaymentOptions()) {
            Logger.log("CheckInWindow", "paymentOption id=" + so.getId()
                    + " desc=" + so.getDescription()
                    + " segmentIds=" + so.getSegmentIds());
        }

        // Digit shortcuts 1 to 9 are handed out in order, first to segments and then to enabled
        // add-ons. With 7 segments, the first two enabled add-ons get 8 and 9 and the rest get no
        // digit.
        int digitShortcutCount = 1;
        List<CheckBox> segmentCheckBoxes = new ArrayList<>();

        if (!eventState.segments.isEmpty()) {
            UIRegistration seg_reg = eventState.getOwningRegistrationForEntry(entry);
            List<UIRegistrationAddOn> addOns = seg_reg != null ? seg_reg.getAddOns() : List.of();
            // A null result pre-checks every segment, as the test below shows. Otherwise only
            // segments whose id is in the set are pre-checked.
            Set<Long> preCheckedSegmentIds = PaymentStatusDeterminator.computePreCheckedSegmentIds(
                    eventState.event.getPaymentOptions(), entry.getPaymentOptionIds(), addOns);

            Label segmentHeader = new Label("Check In For Segments:");
            segmentHeader.setStyle("-fx-font-weight: bold;");
            VBox segmentContent = new VBox(5);
            segmentContent.setPadding(new Insets(5, 0, 0, 0));

            for (UIEventSegment segment : UIEventSegment.sortByOrder(eventState.segments)) {
                CheckBox checkBox = new CheckBox(segment.getName());
                checkBox.setStyle(fontStyle);
                checkBox.setUserData(segment);
                // A segment box starts checked if the entry already has that segment or the
                // segment is pre-checked.
                boolean checkedInSegment = entry.hasSegment(segment.getId());
                boolean preChecked = preCheckedSegmentIds == null
                        || (segment.getId().id != null && preCheckedSegmentIds.contains(segment.getId().id));
                checkBox.setSelected(checkedInSegment || preChecked);
                segmentCheckBoxes.add(checkBox);
                segmentContent.getChildren().add(checkBox);
                if (digitShortcutCount <= 9) {
                    // KeyCode has constants DIGIT1 to DIGIT9 only, which is why the count stops at
                    // 9.
                    KeyCode digitKey = KeyCode.valueOf("DIGIT" + digitShortcutCount);
                    checkBox.setText(checkBox.getText() + " [" + digitShortcutCount + "]");
                    CheckBox capCheckBox = checkBox;
                    String segmentName = segment.getName();
                    // The shortcut label keeps only the text before the first " - ", so "Saturday
                    // - Morning" is shown as "Saturday". The dash > 0 test keeps the full name
                    // when " - " is at the very start.
                    int dash = segmentName.indexOf(" - ");
                    if (dash > 0) {
                        segmentName = segmentName.substring(0, dash);
                    }
                    shortcutManager.add(new ShortcutManager.Shortcut(
                            new KeyCodeCombination(digitKey), segmentName,
                            () -> capCheckBox.setSelected(!capCheckBox.isSelected()), true));
                    digitShortcutCount++;
                }
            }

            VBox segmentSection = createSection(segmentHeader, segmentContent);
            detailContent.getChildren().add(segmentSection);
        }

        // Read once here and used later for the Payments tab's deferred table.
        final UIDeferredPayment deferred = entry.getDeferredPayment(eventState);
        List<CheckBox> addOnCheckBoxes = new ArrayList<>();
        Label totalLabel = new Label();

        Logger.log("CheckInWindow", "Add-on gate: deferredPayment=" + (deferred != null ? "status=" + deferred.getStatus() : "null") + " paymentOptions=" + (eventState.event.getPaymentOptions() != null ? eventState.event.getPaymentOptions().size() : "null"));

        // Add-on options (all, not gated on deferred status)
        List<EventPaymentOptionSchema> addOnOptions = new ArrayList<>();
        // Only options whose isAddOn is Boolean.TRUE are taken; null counts as not an add-on.
        for (EventPaymentOptionSchema opt : eventState.event.getPaymentOptions()) {
            if (Boolean.TRUE.equals(opt.getIsAddOn())) {
                addOnOptions.add(opt);
            }
        }
        Logger.log("CheckInWindow", "addOnOptions=" + addOnOptions.size());

        if (!addOnOptions.isEmpty()) {
            Label addOnHeader = new Label("Add Items to Charge:");
            addOnHeader.setStyle("-fx-font-weight: bold;");
            VBox addOnContent = new VBox(5);
            addOnContent.setPadding(new Insets(5, 0, 0, 0));

            UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
            Logger.log("CheckInWindow", "getOwningRegistrationForEntry returned: " + (reg != null ? "id=" + reg.getId() + " addOns=" + reg.getAddOns().size() : "null") + " entry.driverId=" + entry.getDriverId());
            // With no owning registration, a new one is created and published as soon as the
            // detail phase opens. This gives the add-on toggles a registration id to attach to.
            if (reg == null) {
                reg = UIRegistration.createNew(entry.getDriverId(), List.of(entry.getId()));
                AppEvent.newRegistration(eventState, reg);
                Logger.log("CheckInWindow", "Created new empty registration: " + reg.getId());
            }
            final UIRegistration registration = reg;
            Logger.log("CheckInWindow", "Add-on pre-check: registration=" + registration.getId() + " addOns=" + registration.getAddOns().size());

            for (EventPaymentOptionSchema opt : addOnOptions) {
                // The cost is shown as cents: 1250 is displayed as $12.50. Missing costs show as
                // $0.00.
                int costCents = opt.getCost() != null ? opt.getCost().intValue() : 0;
                // Only the type "ON" is labelled Online. Every other type value is labelled Cash.
                String typeLabel = "ON".equals(opt.getType()) ? "Online" : "Cash";
                String labelText = opt.getDescription() + " \u2014 " + String.format("$%.2f", costCents / 100.0) + " (" + typeLabel + ")";

                CheckBox cb = new CheckBox(labelText);
                cb.setStyle(fontStyle);
                cb.setUserData(opt);

                // Pre-check unpaid addOns for this option; paid ones are checked and locked
                boolean hasDeferred = false;
                boolean hasPaid = false;
                for (UIRegistrationAddOn addOn : registration.getAddOns()) {
                    Logger.log("CheckInWindow", "  checking addOn: id=" + addOn.getId() + " paymentOptionId=" + addOn.getPaymentOptionId() + " vs opt.id=" + opt.getId() + " paid=" + addOn.getPaid());
                    if (Objects.equals(addOn.getPaymentOptionId(), opt.getId())) {
                        if (Boolean.TRUE.equals(addOn.getPaid())) {
                            hasPaid = true;
                        } else {
                            hasDeferred = true;
                        }
                    }
                }
                // An unpaid add-on takes precedence. If the option has both a paid and an unpaid
                // add-on, the box stays checked and enabled; it is disabled only when every
                // matching add-on is paid.
                if (hasDeferred) {
                    cb.setSelected(true);
                } else if (hasPaid) {
                    cb.setSelected(true);
                    cb.setDisable(true);
                }

                // Add/delete registration addOn when checkbox toggled
                cb.selectedProperty().addListener((ChangeListener<Boolean>) (obs, oldVal, newVal) -> {
                    if (newVal) {
                        UIRegistrationAddOn newAddOn = UIRegistrationAddOn.createNew(registration.getId(), opt.getId());
                        AppEvent.newRegistrationAddOn(eventState, newAddOn);
                    } else {
                        for (UIRegistrationAddOn addOn : registration.getAddOns()) {
                            if (Objects.equals(addOn.getPaymentOptionId(), opt.getId()) && !Boolean.TRUE.equals(addOn.getPaid())) {
                                AppEvent.deleteRegistrationAddOn(eventState, addOn);
                                break;
                            }
                        }
                    }
                });

                addOnCheckBoxes.add(cb);
                addOnContent.getChildren().add(cb);
                // Disabled (paid) add-ons get no digit and do not use one up.
                if (digitShortcutCount <= 9 && !cb.isDisabled()) {
                    KeyCode digitKey = KeyCode.valueOf("DIGIT" + digitShortcutCount);
                    cb.setText(cb.getText() + " [" + digitShortcutCount + "]");
                    shortcutManager.add(new ShortcutManager.Shortcut(
                            new KeyCodeCombination(digitKey), opt.getDescription(),
                            () -> cb.setSelected(!cb.isSelected()), true));
                    digitShortcutCount++;
                }
            }

            VBox addOnSection = createSection(addOnHeader, addOnContent);
            detailContent.getChildren().add(addOnSection);
        }

        // Pending segment charges section (inserted between add-on items and total)
        VBox pendingChargesContent = new VBox();
        // This empty box is filled by the refresh runnable. Because it is added now, pending
        // charges always appear after the add-ons and before the total.
        detailContent.getChildren().add(pendingChargesContent);

        Separator totalSeparator = new Separator();
        totalSeparator.setPadding(new Insets(5, 0, 0, 0));
        totalLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");
        totalLabel.setPadding(new Insets(5, 0, 0, 0));

        detailContent.getChildren().addAll(totalSeparator, totalLabel);

        ScrollPane detailsScrollPane = new ScrollPane(detailContent);
        detailsScrollPane.setFitToWidth(true);
        Tab detailsTab = new Tab("Details", detailsScrollPane);
        detailsTab.setClosable(false);

        VBox paymentsContent = new VBox(10);
        paymentsContent.setPadding(new Insets(10));

        Label deferredHeader = new Label("Deferred Payments");
        deferredHeader.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");
        paymentsContent.getChildren().add(deferredHeader);

        if (deferred != null) {
            String statusDisplay = deferred.getStatusDisplay();
            String amountDisplay = deferred.getAmountDisplay();
            String chargeError = deferred.getChargeErrorMessage();

            // Shows exactly one row built from a three-element array: amount, status, and error
            // (or "" when there is none).
            TableView<String[]> deferredTable = new TableView<>();
            deferredTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

            TableColumn<String[], String> amountCol = new TableColumn<>("Amount");
            amountCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(data.getValue()[0]));

            TableColumn<String[], String> statusCol = new TableColumn<>("Status");
            statusCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(data.getValue()[1]));

            deferredTable.getColumns().add(amountCol);
            deferredTable.getColumns().add(statusCol);

            // The Error column appears only when there is a non-empty error message.
            if (chargeError != null && !chargeError.isEmpty()) {
                TableColumn<String[], String> errorCol = new TableColumn<>("Error");
                errorCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(data.getValue()[2]));
                deferredTable.getColumns().add(errorCol);
            }

            deferredTable.getItems().add(new String[]{amountDisplay, statusDisplay, chargeError != null ? chargeError : ""});
            deferredTable.setFixedCellSize(25);
            // The height is set for one 25 px row plus 28 px, giving 78 px. In JavaFX, a max
            // height of Double.NEGATIVE_INFINITY is USE_PREF_SIZE, so the table cannot grow beyond
            // that height.
            deferredTable.prefHeightProperty().bind(deferredTable.fixedCellSizeProperty().multiply(2).add(28));
            deferredTable.setMaxHeight(Double.NEGATIVE_INFINITY);
            paymentsContent.getChildren().add(deferredTable);
        } else {
            Label noDeferredLabel = new Label("No deferred payments");
            noDeferredLabel.setPadding(new Insets(0, 0, 0, 10));
            noDeferredLabel.setStyle("-fx-text-fill: gray;");
            paymentsContent.getChildren().add(noDeferredLabel);
        }

        Label paymentsHeader = new Label("Payments");
        paymentsHeader.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");
        paymentsHeader.setPadding(new Insets(10, 0, 0, 0));
        paymentsContent.getChildren().add(paymentsHeader);

        // Payments are looked up by the owning registration when there is one, otherwise by the
        // entry's id, and otherwise the list is empty.
        UIRegistration ownerReg = eventState.getOwningRegistrationForEntry(entry);
        List<UIPayment> payments;
        if (ownerReg != null) {
            payments = eventState.getPaymentsForRegistration(ownerReg);
        } else if (entry.getId() != null && entry.getId().id != null) {
            payments = eventState.getPaymentsForEntry(entry.getId().id);
        } else {
            payments = List.of();
        }

        if (!payments.isEmpty()) {
            TableView<UIPayment> paymentsTable = new TableView<>();
            paymentsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

            TableColumn<UIPayment, String> descCol = new TableColumn<>("Description");
            descCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(data.getValue().getDescription(eventState)));

            TableColumn<UIPayment, String> statusCol = new TableColumn<>("Status");
            statusCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(data.getValue().getStatusDisplay()));

            TableColumn<UIPayment, String> subtotalCol = new TableColumn<>("Amount");
            subtotalCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(data.getValue().getSubTotalDisplay()));

            TableColumn<UIPayment, String> dateCol = new TableColumn<>("Date");
            dateCol.setCellValueFactory(data -> new javafx.beans.property.SimpleStringProperty(data.getValue().getCreatedAtDisplay()));

            // Amount is added first, so it is the leftmost column whatever order the columns were
            // declared in.
            paymentsTable.getColumns().addAll(subtotalCol, descCol, statusCol, dateCol);
            paymentsTable.getItems().addAll(payments);
            paymentsTable.setFixedCellSize(25);
            // The height is 25 px per payment plus 28 px, so three payments give 103 px.
            paymentsTable.prefHeightProperty().bind(paymentsTable.fixedCellSizeProperty().multiply(payments.size()).add(28));
            paymentsTable.setMaxHeight(Double.NEGATIVE_INFINITY);
            paymentsContent.getChildren().add(paymentsTable);
        } else {
            Label noPaymentsLabel = new Label("No payments");
            noPaymentsLabel.setPadding(new Insets(0, 0, 0, 10));
            noPaymentsLabel.setStyle("-fx-text-fill: gray;");
            paymentsContent.getChildren().add(noPaymentsLabel);
        }

        ScrollPane paymentsScrollPane = new ScrollPane(paymentsContent);
        paymentsScrollPane.setFitToWidth(true);
        Tab paymentsTab = new Tab("Payments", paymentsScrollPane);
        paymentsTab.setClosable(false);

        TabPane tabPane = new TabPane(detailsTab, paymentsTab);
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // A one-element array, because lambdas can only capture effectively final locals. Refresh
        // writes it and the primary button reads it.
        final boolean[] isChargeMode = {false};
        // The button rebuilds the determinator from the boxes as they are now. In charge mode it
        // passes destructive=true to chargeEntry when any segment box is checked. Otherwise it
        // saves with applyChanges, and a false result keeps the user in this view.
        Button primaryButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), "Done", () -> {
                    PaymentStatusDeterminator determinator = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);
                    Map<UIEventSegment, Boolean> segmentSelections = getSegmentSelections(segmentCheckBoxes);

                    if (isChargeMode[0]) {
                        boolean destructive = segmentSelections.values().stream().anyMatch(b -> b);
                        chargeExecutor.chargeEntry(entry, determinator, segmentSelections, paidCheckBox.isSelected(), destructive);
                    } else {
                        if (!chargeExecutor.applyChanges(entry, determinator, segmentSelections, paidCheckBox.isSelected())) {
                            return;
                        }
                        onComplete.call(entry);
                        AlertHelper.showInfo("Checked In", null, "Competitor checked in.", stage);
                        showSearchPhase();
                    }
                });
        primaryButton.setId("checkin-primary-button");
        primaryButton.setStyle(buttonStyle);

        // Always saves with applyChanges, even in charge mode. Refresh shows it only when charge
        // mode is on.
        Button checkInWithoutChargeButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN),
                "Check In Without Charging", () -> {
                    PaymentStatusDeterminator determinator = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);
                    Map<UIEventSegment, Boolean> segmentSelections = getSegmentSelections(segmentCheckBoxes);

                    if (!chargeExecutor.applyChanges(entry, determinator, segmentSelections, paidCheckBox.isSelected())) {
                        return;
                    }
                    onComplete.call(entry);
                    AlertHelper.showInfo("Checked In", null, "Competitor checked in.", stage);
                    showSearchPhase();
                });
        checkInWithoutChargeButton.setStyle(buttonStyle);
        checkInWithoutChargeButton.setVisible(false);
        checkInWithoutChargeButton.setManaged(false);

        // Rebuilds the pending segment charges and recomputes charge mode from the current boxes.
        // It then relabels the primary button: a total of 2500 cents reads "Charge $25.00", a
        // total of 0 reads just "Charge", and no charges read "Done".
        Runnable refreshRunnable = () -> {
            PaymentStatusDeterminator determinator = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);
            pendingChargesContent.getChildren().clear();
            List<EventPaymentOptionSchema> pendingSegmentCharges = determinator.getPendingSegmentCharges();

            if (!pendingSegmentCharges.isEmpty()) {
                Label pendingHeader = new Label("Pending Segment Charges:");
                pendingHeader.setStyle("-fx-font-weight: bold;");
                VBox pendingContent = new VBox(5);
                pendingContent.setPadding(new Insets(5, 0, 0, 0));
                for (EventPaymentOptionSchema opt : pendingSegmentCharges) {
                    int costCents = opt.getCost() != null ? opt.getCost().intValue() : 0;
                    Label pendingLabel = new Label(opt.getDescription() + " \u2014 " + String.format("$%.2f", costCents / 100.0));
                    pendingLabel.setStyle(fontStyle);
                    pendingContent.getChildren().add(pendingLabel);
                }
                VBox pendingSection = createSection(pendingHeader, pendingContent);
                pendingChargesContent.getChildren().add(pendingSection);
            }

            boolean changes = determinator.isChargeMode();
            isChargeMode[0] = changes;

            if (changes) {
                int checkboxTotal = determinator.getDisplayTotalCents();
                if (checkboxTotal > 0) {
                    primaryButton.setText("[Ctrl+Enter] Charge " + String.format("$%.2f", checkboxTotal / 100.0));
                } else {
                    primaryButton.setText("[Ctrl+Enter] Charge");
                }
            } else {
                primaryButton.setText("[Ctrl+Enter] Done");
            }

            checkInWithoutChargeButton.setVisible(changes);
            checkInWithoutChargeButton.setManaged(changes);

            int totalCents = determinator.getDisplayTotalCents();
            totalLabel.setText(String.format("Total: $%.2f", totalCents / 100.0));
        };
        
        activeRefresh = refreshRunnable;

        // Run once here so the labels are right before any box is touched.
        refreshRunnable.run();

        // These listeners are attached after the boxes have their first state, so that initial
        // state triggers no extra refresh.
        for (CheckBox cb : segmentCheckBoxes) {
            cb.selectedProperty().addListener((ChangeListener<Boolean>) (o, old, neu) -> refreshRunnable.run());
        }
        for (CheckBox cb : addOnCheckBoxes) {
            cb.selectedProperty().addListener((ChangeListener<Boolean>) (o, old, neu) -> refreshRunnable.run());
        }

        boolean anyOnline = false;
        for (Long poId : entry.getPaymentOptionIds()) {
            if (paymentOpts.isOnlinePaymentById(poId)) {
                anyOnline = true;
                break;
            }
        }
        // The link button is offered only when the entry is unpaid and at least one of its payment
        // options is online.
        boolean showSendLink = !entry.isPaid() && anyOnline;

        Button sendPaymentLinkButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN), "Send Payment Link",
                () -> showPaymentLinkPrompt(entry));
        sendPaymentLinkButton.setStyle(buttonStyle);
        sendPaymentLinkButton.setVisible(showSendLink);
        sendPaymentLinkButton.setManaged(showSendLink);

        // Saves the edits through applyChanges before going back. A false result stays in this
        // view. Unlike the check-in buttons, it does not call onComplete.
        Button backButton = shortcutManager.createButton(
                new KeyCodeCombination(KeyCode.ESCAPE), "Back", () -> {
                    PaymentStatusDeterminator determinator = buildDeterminator(entry, segmentCheckBoxes, addOnCheckBoxes);
                    Map<UIEventSegment, Boolean> segmentSelections = getSegmentSelections(segmentCheckBoxes);

                    if (!chargeExecutor.applyChanges(entry, determinator, segmentSelections, paidCheckBox.isSelected())) {
                        return;
                    }
                    showSearchPhase();
                }, false);
        backButton.setStyle(buttonStyle);

        HBox detailButtonRow = new HBox(10, primaryButton, checkInWithoutChargeButton, sendPaymentLinkButton, backButton);
        detailButtonRow.setAlignment(Pos.CENTER);
        VBox detailBottomContent = new VBox(10, detailButtonRow, shortcutManager.createStatusBar());

        root.setCenter(tabPane);
        root.setBottom(detailBottomContent);
    }

    /**
     * A modal dialog for sending a payment link. The email is taken from the driver, or else from
     * the entry's invite email. The phone comes only from the driver.
     */
    private void showPaymentLinkPrompt(UIEventEntry entry) {
        Stage emailStage = StageProvider.createStage();
        StageProvider.configureAsModal(emailStage);
        emailStage.setTitle("Send Payment Link");

        VBox layout = new VBox(10);
        layout.setPadding(new Insets(15));

        Label promptLabel = new Label("Enter the driver's email or phone number\n(at least one required):");
        TextField emailField = new TextField();
        emailField.setPromptText("Email");
        TextField phoneField = new TextField();
        phoneField.setPromptText("Phone");

        UICompetitor driver = entry.getDriver(eventState);
        if (driver != null) {
            String email = driver.getEmail();
            if (email != null && !email.isEmpty()) {
                emailField.setText(email);
            }
            String phone = driver.getPhone();
            if (phone != null && !phone.isEmpty()) {
                phoneField.setText(phone);
            }
        }

        if (emailField.getText().isEmpty()) {
            String inviteEmail = entry.getInviteEmail();
            if (inviteEmail != null && !inviteEmail.isEmpty()) {
                emailField.setText(inviteEmail);
            }
        }

        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER);
        Button sendButton = new Button("Send");
        Button cancelButton = new Button("Cancel");

        sendButton.setOnAction(e -> {
            // Blank fields become null after trimming, and at least one of the two must remain.
            String emailVal = emailField.getText().trim().isEmpty() ? null : emailField.getText().trim();
            String phoneVal = phoneField.getText().trim().isEmpty() ? null : phoneField.getText().trim();

            if (emailVal == null && phoneVal == null) {
                AlertHelper.showError("Validation", null, "Please enter at least an email or phone number.", emailStage);
                return;
            }

            // The link is created before the status check. When the device is offline, the user is
            // only told that it will be sent later.
            PaymentLinkHelper.createPaymentLink(eventState, entry, emailVal, phoneVal);
            StageCloseManager.close(emailStage);
            if (ServerAvailableChecker.status == ServerAvailableChecker.ServerStatus.NOT_AVAILABLE) {
                AlertHelper.showError("Payment Link", null, "The device is offline. The payment link will be sent when the device is back online.", stage);
            } else {
                AlertHelper.showInfo("Payment Link", null, "Payment link will be sent to the driver.", stage);
            }
        });

        cancelButton.setOnAction(e -> StageCloseManager.close(emailStage));

        buttonBox.getChildren().addAll(sendButton, cancelButton);
        layout.getChildren().addAll(promptLabel, new Label("Email:"), emailField, new Label("Phone:"), phoneField, buttonBox);

        emailStage.setScene(new Scene(layout, 350, 250));
        emailStage.show();
        Platform.runLater(() -> {
            emailStage.centerOnScreen();
            emailField.requestFocus();
        });
    }

    /**
     * Turns the current box states into a PaymentStatusDeterminator. Segment boxes with a null
     * segment id are skipped. Disabled boxes, which are fully paid add-ons, are left out of the
     * add-on ids, so they are not counted as new items.
     */
    private PaymentStatusDeterminator buildDeterminator(
            UIEventEntry entry, List<CheckBox> segmentCheckBoxes, List<CheckBox> addOnCheckBoxes) {
        Set<Long> segmentIds = new HashSet<>();
        for (CheckBox cb : segmentCheckBoxes) {
            if (cb.isSelected()) {
                UIEventSegment seg = (UIEventSegment) cb.getUserData();
                if (seg.getId().id != null) {
                    segmentIds.add(seg.getId().id);
                }
            }
        }
        Set<Long> addOnIds = new HashSet<>();
        for (CheckBox cb : addOnCheckBoxes) {
            if (cb.isSelected() && !cb.isDisabled()) {
                EventPaymentOptionSchema opt = (EventPaymentOptionSchema) cb.getUserData();
                addOnIds.add(opt.getId());
            }
        }
        // Looked up again on every call, so add-ons published by the toggles since the phase
        // opened are included.
        UIRegistration reg = eventState.getOwningRegistrationForEntry(entry);
        return new PaymentStatusDeterminator(
                eventState.event.getPaymentOptions(),
                eventState.segments,
                entry.getPaymentOptionIds(),
                entry.isPaid(),
                entry.getDeferredPayment(eventState),
                reg != null ? reg.getAddOns() : List.of(),
                segmentIds,
                addOnIds);
    }

    /**
     * A LinkedHashMap keeps the on-screen segment order. Unchecked segments are included too, with
     * the value false.
     */
    private static Map<UIEventSegment, Boolean> getSegmentSelections(List<CheckBox> segmentCheckBoxes) {
        Map<UIEventSegment, Boolean> selections = new LinkedHashMap<>();
        for (CheckBox cb : segmentCheckBoxes) {
            selections.put((UIEventSegment) cb.getUserData(), cb.isSelected());
        }
        return selections;
    }

    /**
     * Wraps a header and its content in a padded, bordered box.
     */
    private static VBox createSection(Label header, Node content) {
        VBox section = new VBox(5, header, content);
        section.setPadding(new Insets(8));
        section.setStyle("-fx-border-color: #ccc; -fx-border-radius: 4; -fx-background-radius: 4;");
        return section;
    }

    /**
     * The value label wraps, so a long note or vehicle text does not widen the grid.
     */
    private void addDetailRow(GridPane grid, int row, String label, String value) {
        Label lbl = new Label(label + ":");
        lbl.setStyle("-fx-font-weight: bold;");
        Label val = new Label(value);
        val.setWrapText(true);
        grid.add(lbl, 0, row);
        grid.add(val, 1, row);
    }

    /**
     * Wraps an entry so the ListView and the search field show readable text for it. Select opens
     * the wrapped entry.
     */
    private static class UIEventEntryReadable {
        final UIEventEntry entry;
        private final EventState eventState;

        public UIEventEntryReadable(UIEventEntry entry, EventState eventState) {
            this.entry = entry;
            this.eventState = eventState;
        }

        @Override
        public String toString() {
            return entry.toReadable(eventState, true, true, null);
        }
    }
}
