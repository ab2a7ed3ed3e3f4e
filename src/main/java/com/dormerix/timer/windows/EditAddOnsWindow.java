package com.dormerix.timer.windows;

import com.dormerix.model.EventPaymentOptionSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIRegistration;
import com.dormerix.timer.objects.UIRegistrationAddOn;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.PaymentOptionsProvider;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Modal dialog for editing a registration:
 * - Tab 1: Add-ons (add/remove add-ons from a registration)
 * - Tab 2: Entries (add/remove entries from a registration)
 * 
 * It listens to the event bus and updates automatically when add-ons
 * or entries are changed from anywhere (including this window itself).
 * 
 * Entry uniqueness is enforced by checking before adding.
 */
public class EditAddOnsWindow {
    /**
     * Modal editor for one registration's add-ons and entry list. Every change is sent out through
     * AppEvent, and the lists are redrawn from the registration again, both right after the change
     * and when the matching bus event arrives.
     */
    private final Stage stage;
    private final EventState eventState;
    private final UIRegistration registration;
    /**
     * The entry this dialog was opened from. Its row gets no Remove button, so it always stays in
     * the registration while edited here.
     */
    private final ID currentEntryId;
    /**
     * Called exactly once, from the close listener, with whether anything was changed during the
     * dialog's lifetime.
     */
    private final Callback<Boolean> callback;
    
    private final VBox addOnsListBox;
    private final VBox entriesListBox;
    /**
     * Held in a field so that the same reference passed to subscribe can be passed to unsubscribe
     * on close. A fresh method reference would not match it.
     */
    private final Callback<AppEvent> eventBusCallback;
    private final PaymentOptionsProvider paymentOptionsProvider;
    
    // Add-ons tab
    private ComboBox<AddOnOption> addOnComboBox;
    
    // Entries tab
    private ComboBox<PaymentOption> entryPaymentComboBox;
    
    /**
     * Set by every mutating action and never reset, so the callback reports true if any change was
     * made, even one later undone.
     */
    private boolean hasChanges = false;
    
    /**
     * Builds the whole UI, subscribes to the event bus, and shows the stage immediately.
     * Constructing the object is enough to open the dialog.
     */
    public EditAddOnsWindow(EventState eventState, UIRegistration registration, ID currentEntryId, String registrationName, Callback<Boolean> callback) {
        this.eventState = eventState;
        this.registration = registration;
        this.currentEntryId = currentEntryId;
        this.callback = callback;
        
        // Payment option texts for the current event
        paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
        
        stage = StageProvider.createStage();
        stage.setTitle("Edit Registration - " + registrationName);
        
        // Main layout
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        
        // Create tabs
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        
        // Tab 1: Add-ons
        addOnsListBox = new VBox(5);
        Tab addOnsTab = createAddOnsTab();
        tabPane.getTabs().add(addOnsTab);
        
        // Tab 2: Entries
        entriesListBox = new VBox(5);
        Tab entriesTab = createEntriesTab();
        tabPane.getTabs().add(entriesTab);
        
        // Close button at bottom
        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> closeWindow());
        HBox buttonBox = new HBox(10, closeButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));
        
        VBox content = new VBox(10, tabPane, buttonBox);
        VBox.setVgrow(tabPane, Priority.ALWAYS);
        root.setCenter(content);
        
        Scene scene = new Scene(root, 675, 600);
        stage.setScene(scene);
        
        // Make it a modal dialog
        StageProvider.configureAsModal(stage);
        
        // Create the callback that we'll need to unsubscribe later
        eventBusCallback = this::handleAppEvent;
        
        // Subscribe to event bus to listen for add-on and entry changes
        GlobalState.getInstance().eventBus.subscribe(eventBusCallback);
        System.out.println("[EditAddOnsWindow] Subscribed to event bus for registration " + registration.getId());
        
        // Register close handler using centralized manager - unsubscribes and reports changes when closing
        StageCloseManager.addCloseListener(stage, closedStage -> {
            // Unsubscribe from event bus before calling callback
            GlobalState.getInstance().eventBus.unsubscribe(eventBusCallback);
            // Now call the external callback
            callback.call(hasChanges);
        });
        
        stage.show();
        stage.toFront();
        
        // Center on screen after showing
        Platform.runLater(() -> stage.centerOnScreen());
    }
    
    /**
     * Creates the Add-ons tab with list of current add-ons and option to add new ones.
     */
    private Tab createAddOnsTab() {
        Tab tab = new Tab("Edit Add-Ons");
        
        // Current add-ons section
        Label addOnsLabel = new Label("Current Add-ons:");
        addOnsLabel.setStyle("-fx-font-weight: bold;");
        
        addOnsListBox.setPadding(new Insets(5));
        addOnsListBox.setStyle("-fx-border-color: #ccc; -fx-border-radius: 3px;");
        
        refreshAddOnsList();
        
        ScrollPane addOnsScrollPane = new ScrollPane(addOnsListBox);
        addOnsScrollPane.setFitToWidth(true);
        addOnsScrollPane.setPrefHeight(150);
        VBox.setVgrow(addOnsScrollPane, Priority.ALWAYS);
        
        // Add add-on section
        Label addLabel = new Label("Add New Add-on:");
        addLabel.setStyle("-fx-font-weight: bold;");
        
        // This field is assigned here, after refreshAddOnsList has already run, so the refresh
        // path must not touch the combo box.
        addOnComboBox = new ComboBox<>();
        addOnComboBox.setPromptText("Select an add-on...");
        addOnComboBox.setPrefWidth(300);
        populateAddOnComboBox();
        
        Button addButton = new Button("Add");
        addButton.setOnAction(e -> addSelectedAddOn());
        
        HBox addControlsBox = new HBox(10, addOnComboBox, addButton);
        addControlsBox.setAlignment(Pos.CENTER_LEFT);
        
        VBox content = new VBox(10, addOnsLabel, addOnsScrollPane, addLabel, addControlsBox);
        content.setPadding(new Insets(10));
        VBox.setVgrow(addOnsScrollPane, Priority.ALWAYS);
        
        tab.setContent(content);
        return tab;
    }
    
    /**
     * Creates the Entries tab with list of current entries and options to add an existing or new entry.
     */
    private Tab createEntriesTab() {
        Tab tab = new Tab("Edit Additional Entries");
        
        // Current entries section
        Label entriesLabel = new Label("Entries in this Registration:");
        entriesLabel.setStyle("-fx-font-weight: bold;");
        
        entriesListBox.setPadding(new Insets(5));
        entriesListBox.setStyle("-fx-border-color: #ccc; -fx-border-radius: 3px;");
        
        refreshEntriesList();
        
        ScrollPane entriesScrollPane = new ScrollPane(entriesListBox);
        entriesScrollPane.setFitToWidth(true);
        entriesScrollPane.setPrefHeight(200);
        VBox.setVgrow(entriesScrollPane, Priority.ALWAYS);
        
        // Add entry section
        Label addLabel = new Label("Add Entry to Registration:");
        addLabel.setStyle("-fx-font-weight: bold;");
        
        // Payment option selector
        entryPaymentComboBox = new ComboBox<>();
        entryPaymentComboBox.setPromptText("Select payment option...");
        entryPaymentComboBox.setPrefWidth(300);
        populateEntryPaymentComboBox();
        
        Label paymentLabel = new Label("Payment Option:");
        HBox paymentBox = new HBox(10, paymentLabel, entryPaymentComboBox);
        paymentBox.setAlignment(Pos.CENTER_LEFT);
        
        // Buttons for adding entry
        Button addExistingButton = new Button("Pay For Existing Entry");
        addExistingButton.setOnAction(e -> addExistingEntry());
        
        Button addNewButton = new Button("Add New Entry");
        addNewButton.setOnAction(e -> addNewEntry());
        
        HBox buttonsBox = new HBox(10, addExistingButton, addNewButton);
        buttonsBox.setAlignment(Pos.CENTER_LEFT);
        
        VBox content = new VBox(10, entriesLabel, entriesScrollPane, addLabel, paymentBox, buttonsBox);
        content.setPadding(new Insets(10));
        VBox.setVgrow(entriesScrollPane, Priority.ALWAYS);
        
        tab.setContent(content);
        return tab;
    }
    
    /**
     * Fills the add-on combobox with the event's add-on payment options.
     */
    private void populateAddOnComboBox() {
        addOnComboBox.getItems().clear();
        // A missing event or payment option list leaves the combo box empty rather than failing.
        if (eventState.event == null || eventState.event.getPaymentOptions() == null) {
            return;
        }
        
        for (EventPaymentOptionSchema option : eventState.event.getPaymentOptions()) {
            // A null isAddOn counts as not an add-on here, which is the exact complement of the
            // filter in populateEntryPaymentComboBox.
            if (option.getIsAddOn() != null && option.getIsAddOn()) {
                addOnComboBox.getItems().add(new AddOnOption(option));
            }
        }
    }
    
    // ===== Entries Tab Methods =====
    
    /**
     * Refreshes the entries list display.
     */
    private void refreshEntriesList() {
        // Rebuilds the list from the registration's current entry IDs. It is called both directly
        // after local edits and later through Platform.runLater from the bus, so it must be
        // idempotent.
        entriesListBox.getChildren().clear();
        List<ID> entryIds = registration.getEntryIds();
        
        if (entryIds == null || entryIds.isEmpty()) {
            Label noEntries = new Label("No entries");
            noEntries.setStyle("-fx-text-fill: #666;");
            entriesListBox.getChildren().add(noEntries);
        } else {
            for (ID entryId : entryIds) {
                UIEventEntry entry = eventState.getEntry(entryId);
                // IDs with no known entry in eventState are skipped silently. If every ID is
                // unknown, the box is left empty and no "No entries" label is shown.
                if (entry == null) {
                    continue;
                }
                
                HBox entryRow = createEntryRow(entry);
                entriesListBox.getChildren().add(entryRow);
            }
        }
    }
    
    /**
     * Creates a row in the entries list with entry details and remove button.
     */
    private HBox createEntryRow(UIEventEntry entry) {
        // Identifies the owning entry by ID equality, not by reference, since entries are looked
        // up fresh from eventState on each refresh.
        boolean isCurrentEntry = entry.getId().equals(currentEntryId);
        
        // Entry label with car number and driver
        String vehicleNumber = entry.getVehicleNumberDisplay();
        String driverName = entry.getDriverName(eventState);
        // Builds text such as "#12 Jane Doe". With no vehicle number it shows only the driver
        // text, and with no driver it shows the fallback.
        String carText = vehicleNumber != null ? "#" + vehicleNumber + " " : "";
        String driverText = driverName != null ? driverName : "Unknown / Incomplete";
        Label label = new Label(carText + driverText);
        
        // Payment option info
        String paymentOptionsDisplay = entry.getPaymentOptionsDisplay(paymentOptionsProvider.paymentOptionText);
        String paymentDesc = paymentOptionsDisplay != null ? paymentOptionsDisplay : "No payment option";
        Label paymentLabel = new Label(paymentDesc);
        paymentLabel.setStyle("-fx-font-size: 0.85em; -fx-text-fill: #666;");
        
        // Stack labels vertically
        VBox labelBox = new VBox(2, label, paymentLabel);
        labelBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(labelBox, Priority.ALWAYS);
        
        HBox row = new HBox(10, labelBox);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(5));
        
        if (isCurrentEntry) {
            // Don't allow removing the current entry
            Label currentLabel = new Label("(owning entry)");
            currentLabel.setStyle("-fx-text-fill: #666; -fx-font-style: italic;");
            row.getChildren().add(currentLabel);
            row.setStyle("-fx-background-color: #e6f3ff; -fx-border-color: #cce0ff; -fx-border-radius: 2px;");
        } else {
            // Remove button for non-current entries
            Button removeButton = new Button("Remove");
            removeButton.setOnAction(e -> removeEntry(entry));
            row.getChildren().add(removeButton);
            row.setStyle("-fx-background-color: #f9f9f9; -fx-border-color: #eee; -fx-border-radius: 2px;");
        }
        
        return row;
    }
    
    /**
     * Refreshes the add-ons list display.
     */
    private void refreshAddOnsList() {
        addOnsListBox.getChildren().clear();
        List<UIRegistrationAddOn> addOns = registration.getAddOns();
        
        if (addOns == null || addOns.isEmpty()) {
            Label noAddOns = new Label("No add-ons");
            noAddOns.setStyle("-fx-text-fill: #666;");
            addOnsListBox.getChildren().add(noAddOns);
        } else {
            for (UIRegistrationAddOn addOn : addOns) {
                HBox addOnRow = createAddOnRow(addOn);
                addOnsListBox.getChildren().add(addOnRow);
            }
        }
    }
    
    /**
     * Creates a row in the add-ons list with add-on details and action buttons.
     */
    private HBox createAddOnRow(UIRegistrationAddOn addOn) {
        // Get add-on description
        String description = getPaymentOptionDescription(addOn.getPaymentOptionId());
        // When the payment option ID matches none of the event's options, the raw ID is shown, for
        // example "Unknown (42)".
        Label descLabel = new Label(description != null ? description : "Unknown (" + addOn.getPaymentOptionId() + ")");
        
        // Payment option info
        String paymentDesc = paymentOptionsProvider.paymentOptionText.get(addOn.getPaymentOptionId());
        Label paymentLabel = new Label(paymentDesc != null ? paymentDesc : "");
        paymentLabel.setStyle("-fx-font-size: 0.85em; -fx-text-fill: #666;");
        
        // Stack labels vertically
        VBox labelBox = new VBox(2, descLabel, paymentLabel);
        labelBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(labelBox, Priority.ALWAYS);
        
        // Paid status
        Boolean paid = addOn.getPaid();
        // A null paid value is treated as unpaid for the label, its colour and the toggle caption.
        Label paidLabel = new Label(paid != null && paid ? "Paid" : "Unpaid");
        paidLabel.setStyle(paid != null && paid ? "-fx-text-fill: green;" : "-fx-text-fill: orange;");
        paidLabel.setMinWidth(50);
        
        // Mark Paid/Unpaid toggle button
        Button togglePaidButton = new Button(paid != null && paid ? "Mark Unpaid" : "Mark Paid");
        togglePaidButton.setOnAction(e -> toggleAddOnPaid(addOn));
        
        // Delete button
        Button deleteButton = new Button("Delete");
        deleteButton.setOnAction(e -> deleteAddOn(addOn));
        
        HBox row = new HBox(10, labelBox, paidLabel, togglePaidButton, deleteButton);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(5));
        row.setStyle("-fx-background-color: #f9f9f9; -fx-border-color: #eee; -fx-border-radius: 2px;");
        
        return row;
    }
    
    /**
     * Toggles the paid status of an add-on.
     */
    private void toggleAddOnPaid(UIRegistrationAddOn addOn) {
        Boolean currentPaid = addOn.getPaid();
        // null goes to true, true goes to false, and false goes to true. This matches the button
        // caption, which treats null as unpaid.
        boolean newPaid = currentPaid == null || !currentPaid;
        // The add-on object is changed in place before the edit event is sent, so the list redraw
        // that follows already reflects the new state.
        addOn.setPaid(newPaid);
        
        AppEvent.editRegistrationAddOn(eventState, addOn);
        hasChanges = true;
        refreshAddOnsList();
    }
    
    /**
     * Finds a payment option by ID and returns its description.
     */
    private String getPaymentOptionDescription(Long paymentOptionId) {
        if (eventState.event == null || eventState.event.getPaymentOptions() == null) {
            return null;
        }
        
        for (EventPaymentOptionSchema option : eventState.event.getPaymentOptions()) {
            // This calls equals on the option's ID, so an option whose ID is null would throw
            // here.
            if (option.getId().equals(paymentOptionId)) {
                return option.getDescription();
            }
        }
        
        return null;
    }
    
    /**
     * Adds the selected add-on to the registration.
     */
    private void addSelectedAddOn() {
        AddOnOption selected = addOnComboBox.getValue();
        if (selected == null) {
            showError("No Add-on Selected", "Please select an add-on to add.");
            return;
        }
        
        // Create new add-on via AppEvent
        UIRegistrationAddOn newAddOn = UIRegistrationAddOn.createNew(
            registration.getId(),
            selected.option.getId()
        );
        
        AppEvent.newRegistrationAddOn(eventState, newAddOn);
        hasChanges = true;
        refreshAddOnsList();
        
        // Reset combobox
        addOnComboBox.setValue(null);
    }
    
    /**
     * Deletes an add-on from the registration.
     */
    private void deleteAddOn(UIRegistrationAddOn addOn) {
        // Nothing is sent and hasChanges stays false when the user cancels.
        if (!AlertHelper.confirm(
            "Confirm Delete",
            "Delete Add-on",
            "Are you sure you want to remove this add-on?"
        )) {
            return;
        }
        
        AppEvent.deleteRegistrationAddOn(eventState, addOn);
        hasChanges = true;
        refreshAddOnsList();
    }
    
    /**
     * Closes the window.
     */
    private void closeWindow() {
        StageCloseManager.close(stage);
    }
    
    /**
     * Handles events from the GlobalState.eventBus.
     * This listens for changes to add-ons and entries and updates the display.
     */
    private void handleAppEvent(AppEvent appEvent) {
        // Events with no type are ignored. Any type not listed below also falls through the switch
        // with no effect.
        if (appEvent.type == null) {
            return;
        }
        
        System.out.println("[EditAddOnsWindow] Received event: " + appEvent.type);
        
        switch (appEvent.type) {
            // Handle add-on events (from this window or from other sources)
            case AddRegistrationAddOn:
            case EditRegistrationAddOn:
            case DeleteRegistrationAddOn:
                System.out.println("[EditAddOnsWindow] Add-on event. uiRegistrationAddOn=" + appEvent.uiRegistrationAddOn);
                if (appEvent.uiRegistrationAddOn != null) {
                    System.out.println("[EditAddOnsWindow] Event registrationId=" + appEvent.uiRegistrationAddOn.getRegistrationId() + ", our registrationId=" + registration.getId());
                    System.out.println("[EditAddOnsWindow] IDs equal? " + appEvent.uiRegistrationAddOn.getRegistrationId().equals(registration.getId()));
                }
                
                // Only refresh if this is for our registration
                if (appEvent.uiRegistrationAddOn != null && 
                    appEvent.uiRegistrationAddOn.getRegistrationId().equals(registration.getId())) {
                    System.out.println("[EditAddOnsWindow] Refreshing add-ons list");
                    // Bus callbacks may arrive off the FX thread, so redraws are always queued
                    // onto it.
                    Platform.runLater(this::refreshAddOnsList);
                }
                break;
                
            // Handle entry/registration events (from this window or other sources)
            case EditRegistration:
                System.out.println("[EditAddOnsWindow] EditRegistration event. uiRegistration=" + appEvent.uiRegistration);
                if (appEvent.uiRegistration != null) {
                    System.out.println("[EditAddOnsWindow] Event registrationId=" + appEvent.uiRegistration.getId() + ", our registrationId=" + registration.getId());
                }
                
                // Only refresh if this is our registration
                if (appEvent.uiRegistration != null && 
                    appEvent.uiRegistration.getId().equals(registration.getId())) {
                    System.out.println("[EditAddOnsWindow] Refreshing entries list");
                    Platform.runLater(this::refreshEntriesList);
                }
                break;
                
            case AddEntry:
            case EditEntry:
            case DeleteEntry:
                System.out.println("[EditAddOnsWindow] Entry event. uiEventEntry=" + appEvent.uiEventEntry);
                if (appEvent.uiEventEntry != null) {
                    System.out.println("[EditAddOnsWindow] Event entryId=" + appEvent.uiEventEntry.getId() + ", our entryIds=" + registration.getEntryIds());
                }
                
                // Check if this entry is part of our registration
                if (appEvent.uiEventEntry != null && 
                    registration.getEntryIds().contains(appEvent.uiEventEntry.getId())) {
                    System.out.println("[EditAddOnsWindow] Refreshing entries list");
                    Platform.runLater(this::refreshEntriesList);
                }
                break;
        }
    }
    
    // ===== Helper Classes =====
    
    /**
     * Helper class to display add-ons in combobox with formatted descriptions.
     */
    private static class AddOnOption {
        private final EventPaymentOptionSchema option;
        
        AddOnOption(EventPaymentOptionSchema option) {
            this.option = option;
        }
        
        @Override
        public String toString() {
            String desc = option.getDescription() != null ? option.getDescription() : "Add-on";
            if (option.getCost() != null && option.getCost() > 0) {
                // Cost is in cents. For example, 2500 is shown as "($25.00)". A zero or null cost
                // adds no price.
                desc += " ($" + String.format("%.2f", option.getCost() / 100.0) + ")";
            }
            return desc;
        }
    }
    
    /**
     * Helper class to display payment options in combobox with formatted descriptions.
     */
    private static class PaymentOption {
        private final EventPaymentOptionSchema option;
        
        PaymentOption(EventPaymentOptionSchema option) {
            this.option = option;
        }
        
        @Override
        public String toString() {
            // Same format as AddOnOption, but with a "Payment" fallback. These items are listed
            // only for entries, never for add-ons.
            String desc = option.getDescription() != null ? option.getDescription() : "Payment";
            if (option.getCost() != null && option.getCost() > 0) {
                desc += " ($" + String.format("%.2f", option.getCost() / 100.0) + ")";
            }
            return desc;
        }
    }
    
    /**
     * Populates the payment option combobox with non-add-on payment options.
     */
    private void populateEntryPaymentComboBox() {
        entryPaymentComboBox.getItems().clear();
        if (eventState.event == null || eventState.event.getPaymentOptions() == null) {
            return;
        }
        
        for (EventPaymentOptionSchema option : eventState.event.getPaymentOptions()) {
            // Only show non-add-on payment options
            if (option.getIsAddOn() == null || !option.getIsAddOn()) {
                entryPaymentComboBox.getItems().add(new PaymentOption(option));
            }
        }
    }
    
    /**
     * Removes an entry from this registration.
     */
    private void removeEntry(UIEventEntry entry) {
        if (!AlertHelper.confirm(
            "Confirm Remove",
            "Remove Entry from Registration",
            "Are you sure you want to remove this entry from the registration?\n\nThe entry itself will NOT be deleted, only removed from this registration."
        )) {
            return;
        }
        
        // Remove entry ID from registration
        List<ID> currentEntryIds = registration.getEntryIds();
        List<ID> newEntryIds = new ArrayList<>();
        for (ID id : currentEntryIds) {
            if (!id.equals(entry.getId())) {
                newEntryIds.add(id);
            }
        }
        // Only the link is removed here. The entry itself is not deleted, as the confirmation text
        // tells the user.
        registration.setEntryIds(newEntryIds);
        
        // Save registration
        AppEvent.editRegistration(eventState, registration);
        hasChanges = true;
        refreshEntriesList();
    }
    
    /**
     * Adds an existing entry to this registration with the selected payment option.
     */
    private void addExistingEntry() {
        // Validate payment option is selected
        PaymentOption selectedPayment = entryPaymentComboBox.getValue();
        // A payment option is required before the entry picker opens, and this selection is
        // captured for use inside the callback.
        if (selectedPayment == null) {
            showError("No Payment Option Selected", "Please select a payment option before adding an entry.");
            return;
        }
        
        // Prompt user for entry selection
        new EntryPromptDialog(eventState, (selectedEntry, compClass) -> {
            if (selectedEntry == null) {
                return;
            }
            
            // Check if entry is already added
            List<ID> currentEntryIds = registration.getEntryIds();
            // Duplicate check by ID. This keeps each entry at most once in the registration.
            for (ID id : currentEntryIds) {
                if (id.equals(selectedEntry.getId())) {
                    showError("Entry Already Added", "This entry is already part of this registration.");
                    return;
                }
            }
            
            // Check if the selected entry has the same payment option; if not, ask if they want to update it
            List<Long> entryPaymentOptions = selectedEntry.getPaymentOptionIds();
            Long selectedPaymentOptionId = selectedPayment.option.getId();
            
            // An entry whose payment option IDs don't include the chosen one is only updated if
            // the user agrees. Either way it is still added to the registration.
            if (!entryPaymentOptions.contains(selectedPaymentOptionId)) {
                if (AlertHelper.confirm(
                    "Update Payment Option?",
                    "Entry has different payment option",
                    "The selected entry has a different payment option.\n\nDo you want to update the entry's payment option to \"" + selectedPayment.toString() + "\"?\n\nClick OK to update, or Cancel to keep the entry's original payment option."
                )) {
                    selectedEntry.setPaymentOptionIds(List.of(selectedPaymentOptionId));
                    AppEvent.editEventEntry(eventState, selectedEntry);
                }
            }
            
            // Add entry to registration
            List<ID> newEntryIds = new ArrayList<>(currentEntryIds);
            newEntryIds.add(selectedEntry.getId());
            registration.setEntryIds(newEntryIds);
            
            // Save registration
            AppEvent.editRegistration(eventState, registration);
            hasChanges = true;
            refreshEntriesList();
        });
    }
    
    /**
     * Adds a new entry to this registration with the selected payment option.
     */
    private void addNewEntry() {
        // Validate payment option is selected
        PaymentOption selectedPayment = entryPaymentComboBox.getValue();
        if (selectedPayment == null) {
            showError("No Payment Option Selected", "Please select a payment option before adding an entry.");
            return;
        }
        
        // Open AddEntryWindow with preselected payment option
        new AddEntryWindow(eventState, selectedPayment.option.getId(), result -> {
            if (result == null) {
                return;
            }
            
            // Add vehicle if needed
            if (result.isNewVehicle && result.newVehicle != null) {
                AppEvent.addVehicle(eventState, result.newVehicle);
            }
            
            // Add entry
            AppEvent.newEventEntry(eventState, result.newEntry);
            
            // Add payment link if provided
            if (result.hasPaymentLink()) {
                PaymentLinkHelper.createPaymentLink(eventState, result.newEntry, result.paymentLinkEmail, result.paymentLinkPhone);
            }
            
            // Add entry to registration
            List<ID> currentEntryIds = registration.getEntryIds();
            List<ID> newEntryIds = new ArrayList<>(currentEntryIds);
            newEntryIds.add(result.newEntry.getId());
            registration.setEntryIds(newEntryIds);
            
            // Save registration
            AppEvent.editRegistration(eventState, registration);
            hasChanges = true;
            refreshEntriesList();
        });
    }
    
    /**
     * Shows an error alert.
     */
    private void showError(String title, String message) {
        AlertHelper.showError(title, null, message);
    }
}
