/*
 * Builds the JavaFX setup window for the auto-timing device and edits the shared AutoTimingConfig
 * held in GlobalState, creating it if absent. Changes on the Device tab go through fromView, which
 * copies control values into the config, closes old devices and publishes the config when the
 * device type changes. fromView then passes the config's TimingInterface to startDebuggingPort,
 * which moves the debug, display-status and test subscriptions from the previous interface to the
 * new one. A daemon timer polls the serial ports every 1.5 seconds. The Displays tab edits display
 * entries that are copied back into the config after each change, and Done saves state and
 * publishes the config.
 */
package com.dormerix.timer.windows;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.auto_timing.AutoTimingConfig;
import com.dormerix.timer.auto_timing.DeviceHolder;
import com.dormerix.timer.auto_timing.DisplayConfig;
import com.dormerix.timer.auto_timing.DisplayStatus;
import com.dormerix.timer.auto_timing.TimingDeviceType;
import com.dormerix.timer.auto_timing.TimingEvent;
import com.dormerix.timer.auto_timing.TimingInterface;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.NumberTextField;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.converter.DefaultStringConverter;

/**
 * Construct on the FX thread, then call show; everything the window edits lives in GlobalState's
 * AutoTimingConfig, which getConfig reads afresh on every call.
 */
public class AutoTimingConfigWindow {
    private final Stage stage;
    private final ComboBox<TimingDeviceType> timingDeviceComboBox;
    private final ComboBox<SerialPortOption> portComboBox;
    private final NumberTextField minTimeField;
    private final NumberTextField debounceTimeField;

    private final NumberTextField signDelayField;

    // used to log out times received from the device.
    private TimingInterface lastTimingInterface;
    /**
     * Holds the device-specific form from getConfigUI; it is emptied when the chosen device has no
     * custom UI or a new interface is wired up.
     */
    private final VBox additionalConfigBox;

    /**
     * Rows are plain strings: readable timing events and device messages, cleared each time a new
     * interface is wired up.
     */
    private final TableView<String> debugTable = new TableView<>();
    private final ObservableList<String> debugEvents = FXCollections.observableArrayList();
    /**
     * The callbacks are stored once so that unsubscribe receives the same object that was
     * subscribed; evaluating this::addDebugTime again could yield a different instance.
     */
    private final Callback<TimingEvent> debugTimeCallback = this::addDebugTime;
    private final Callback<String> debugEventCallback = this::addDebugEvent;

    /**
     * Not final because the port-polling task swaps in a fresh list; both the swap and setItems
     * run on the FX thread.
     */
    ObservableList<SerialPortOption> ports = FXCollections.observableArrayList();

    // Displays tab
    private final Tab displaysTab;
    /**
     * Backing list of the displays table; syncDisplayConfigToGlobal copies it into the config
     * after each edit.
     */
    private final ObservableList<DisplayConfig.DisplayEntry> displayEntries = FXCollections.observableArrayList();
    /**
     * Kept up to date from display-status events; only the sizes of these lists appear on the
     * status label.
     */
    private final ObservableList<String> onlineDisplayIds = FXCollections.observableArrayList();
    /**
     * Also supplies the choices offered in the Split Timer and Based On dropdowns.
     */
    private final ObservableList<String> onlineSplitTimerIds = FXCollections.observableArrayList();
    private final Label displayStatusLabel = new Label("Displays: 0 online | Split timers: 0 online");
    /**
     * Non-null only while subscribed to lastTimingInterface's displayStatusEventBus.
     */
    private Callback<DisplayStatus> displayStatusCallback;
    private TableView<DisplayConfig.DisplayEntry> displayTable;
    /**
     * Wraps a SerialPort for the combo box; equality by system port path lets a freshly enumerated
     * list match the previous one and lets the saved port match an enumerated entry.
     */
    static private class SerialPortOption {
        SerialPort port;

        public SerialPortOption(SerialPort port) {
            this.port = port;
        }
        @Override
        public String toString() {
            // Combo label is the path followed by the port description in parentheses.
            return String.format("%s (%s)", port.getSystemPortPath(), port.getPortDescription());
        }

        /**
         * Snapshot of the ports currently enumerated by jSerialComm, in the order returned; an
         * empty list when none are present.
         */
        static public List<SerialPortOption> createList() {
            SerialPort[] portsRaw = SerialPort.getCommPorts();
            List<SerialPortOption> ports = new ArrayList<>(portsRaw.length);
            for (SerialPort port : portsRaw)
                ports.add(new SerialPortOption(port));
            return ports;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SerialPortOption that = (SerialPortOption) o;
            return port.getSystemPortPath().equals(that.port.getSystemPortPath());
        }

        @Override
        public int hashCode() {
            return Objects.hash(port);
        }
    }

    /**
     * Read on every call, not cached, so code always works on the instance currently stored in
     * GlobalState.
     */
    private AutoTimingConfig getConfig() {
        return GlobalState.getInstance().autoTimingConfig;
    }

    public AutoTimingConfigWindow() {
        stage = new Stage();

        // Must run before any getConfig() dereference below, otherwise every config read in the
        // constructor would hit null.
        if (GlobalState.getInstance().autoTimingConfig == null) {
            GlobalState.getInstance().autoTimingConfig = new AutoTimingConfig();
        }

        HBox buttonBox = new HBox(10);
        buttonBox.setPadding(new Insets(10, 0, 0, 0));
        Button doneButton = new Button("Done");
        buttonBox.getChildren().add(doneButton);

        VBox forms = new VBox(10);
        List<FormField> fields = new ArrayList<>();

        timingDeviceComboBox = new ComboBox<>();
        portComboBox = new ComboBox<>();
        minTimeField = new NumberTextField();
        minTimeField.setPromptText("Example Input: 10 seconds = 10000ms.");
        debounceTimeField = new NumberTextField();
        signDelayField = new NumberTextField();

        fields.add(new FormField("Device Model:", timingDeviceComboBox, "The timing hardware you want to use."));
        fields.add(new FormField("PC Port/Device:", portComboBox, "Where the timing device is plugged in."));
        fields.add(new FormField("Min Time (milliseconds):", minTimeField, "Times below this will be ignored by the timing system."));
        fields.add(new FormField("Trigger Debounce (milliseconds):", debounceTimeField, "Ignore if stop timer triggered more than once in this time. Not supported by all timers."));
        fields.add(new FormField("Sign Delay (seconds):", signDelayField, "How long the displays keep showing a time before they leave display mode."));

        var mainForm = new SimpleForm(fields);

        // setup device
        timingDeviceComboBox.setValue(getConfig().type);
        // Choosing a device runs fromView(true), so a user selection connects and also opens the
        // test dialog.
        ObservableList<TimingDeviceType> items = FXCollections.observableArrayList();
        items.addAll(TimingDeviceType.values());
        timingDeviceComboBox.setItems(items);
        timingDeviceComboBox.setOnAction(e -> fromView(true));

        // setup port - only set if there is an actual port to which the device may connect.
        if (getConfig().portPath != null) {
            // A saved path that jSerialComm rejects only prints a stack trace and leaves the combo
            // empty, so fromView will not mark a local-port device as ready.
            try {
                portComboBox.setValue(new SerialPortOption(SerialPort.getCommPort(getConfig().portPath)));
            } catch (SerialPortInvalidPortException e) {
                e.printStackTrace();
            }
        }
        // The preselected option is a separate object, but it matches the enumerated entry with
        // the same path through equals.
        ports.addAll(SerialPortOption.createList());

        portComboBox.setItems(ports);
        // A port change also goes through fromView(true), so it reconnects and runs the test
        // dialog.
        portComboBox.setOnAction(e -> fromView(true));

        // setup times (with buffering)
        PauseTransition pauseTransition = new PauseTransition(Duration.seconds(1.0));


        // Null config values leave the field empty, which fromView then skips when parsing.
        if (getConfig().minTimeMS != null)
            minTimeField.setText(String.valueOf(getConfig().minTimeMS));
        // All three fields share one PauseTransition, so each keystroke in any of them restarts a
        // single one-second countdown; fromView(false) runs once typing has paused, and never
        // opens the test dialog.
        minTimeField.setOnKeyTyped(event -> {
            pauseTransition.setOnFinished(go -> fromView(false));
            pauseTransition.playFromStart();
        });

        if (getConfig().debounceTimeMS != null)
            debounceTimeField.setText(String.valueOf(getConfig().debounceTimeMS));
        // setOnFinished is reassigned on each key, but every field sets the same action, so which
        // field was typed in last doesn't matter.
        debounceTimeField.setOnKeyTyped(event -> {
            pauseTransition.setOnFinished(go -> fromView(false));
            pauseTransition.playFromStart();
        });

        if (getConfig().signDelaySeconds != null)
            signDelayField.setText(String.valueOf(getConfig().signDelaySeconds));
        // Same shared one-second pause as the other two number fields.
        signDelayField.setOnKeyTyped((go) -> {
            pauseTransition.setOnFinished(event -> fromView(false));
            pauseTransition.playFromStart();
        });


        // Setup table
        Label infoLabel = new Label("To test you can trigger times and they will appear in the table below.");
        infoLabel.setStyle("-fx-font-size: 10px;");
        // Read-only view; entries come from addDebugTime and addDebugEvent.
        debugTable.setItems(debugEvents);
        debugTable.setEditable(false);
        debugTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<String, String> col = new TableColumn<>("Time");
        col.setCellFactory(TextFieldTableCell.forTableColumn(new DefaultStringConverter()));
        // Each row's value is the row string itself, wrapped in a value that never changes and so
        // never notifies listeners.
        col.setCellValueFactory(features -> new ObservableValueBase<>() {
            @Override
            public String getValue() {
                return features.getValue();
            }
        });
        debugTable.getColumns().add(col);

        // Additional config box — populated dynamically when config UI changes
        additionalConfigBox = new VBox();

        // Device form first, then any device-specific form, then the test hint and the live event
        // table.
        forms.getChildren().addAll(mainForm, additionalConfigBox, infoLabel, debugTable);
        forms.setPadding(new Insets(10));

        Tab deviceTab = new Tab("Device", forms);
        deviceTab.setClosable(false);

        // displaysTab must exist before the final fromView call, which enables or disables it.
        displaysTab = new Tab("Displays", buildDisplaysTab());
        displaysTab.setClosable(false);

        TabPane tabPane = new TabPane(deviceTab, displaysTab);
        BorderPane mainLayout = new BorderPane();
        mainLayout.setCenter(tabPane);
        mainLayout.setBottom(buttonBox);
        mainLayout.setPadding(new Insets(10));

        // Daemon timer, so it does not keep the JVM alive; the first poll runs at once and then
        // every 1500 ms on the timer thread.
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                var newOptions = FXCollections.<SerialPortOption>observableArrayList();
                newOptions.addAll(SerialPortOption.createList());
                // List equality compares SerialPortOption paths in order, so a reordered
                // enumeration also counts as a change; UI updates are deferred to the FX thread.
                if (!ports.equals(newOptions)) {
                    Logger.log("AutoTimingConfigWindow", "Ports changed...");
                    Platform.runLater(() -> {
                        portComboBox.setItems(newOptions);
                        ports = newOptions;
                    });
                }
            }
        }, 0, 1500);

        // On close, stop polling and detach every subscription so the timing interface stops
        // calling into this window; unsubscribeDisplayStatus needs lastTimingInterface, which is
        // still set here.
        StageCloseManager.addCloseListener(stage, event -> {
            timer.cancel();
            unsubscribeDisplayStatus();
            cleanupTest();
            if (lastTimingInterface != null) {
                lastTimingInterface.timesEventBus.unsubscribe(debugTimeCallback);
                lastTimingInterface.messagesEventBus.unsubscribe(debugEventCallback);
            }
        });

        // Order: save interface state, persist global state, close the stage, then publish so
        // listeners pick up the final settings.
        doneButton.setOnAction(e -> {
            // Save interface state before closing — but don't let initialization failure block the save
            try {
                // Any exception from getting or saving the interface is shown as a warning and the
                // save continues.
                if (getConfig().getTimingInterface() != null) {
                    getConfig().getTimingInterface().saveState();
                }
            } catch (Exception ex) {
                // Log but don't prevent the configuration from being saved
                Logger.log("AutoTimingConfigWindow", "Error creating or saving timing interface: " + ex.getMessage());
                ex.printStackTrace();

                ErrorDialog.showAndWait("Timing Configuration Warning",
                    "Configuration Saved with Warning",
                    "The timing configuration was saved, but there was an issue initializing the device:\n" +
                    ex.getMessage() + "\n\nThe timer may work with limited functionality.");
            }

            // ALWAYS save and publish the configuration
            GlobalState.getInstance().saveAndWait();
            StageCloseManager.close(stage);

            // publish so that the new settings actually take effect.
            GlobalState.getInstance().timingConfigEventBus.publish(getConfig());
        });

        // Fixed initial size of 650 by 550 for the tabs plus the Done button row.
        Scene scene = new Scene(mainLayout, 650, 550);
        stage.setTitle("Timing Device Setup");
        stage.setScene(scene);

        // Pushes the initial control values into the config and connects to the device without the
        // test dialog; it must come last because it touches displaysTab and every field.
        fromView(false);
    }

    /**
     * Builds the displays table bound to displayEntries; edit handlers mutate the entry objects in
     * place and then copy the list to the config.
     */
    private VBox buildDisplaysTab() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10));

        Label infoLabel = new Label("Displays appear automatically when detected by the base station. " +
            "Use the table below to configure each display's role.");
        infoLabel.setWrapText(true);
        infoLabel.setStyle("-fx-font-size: 11px;");

        box.getChildren().addAll(infoLabel, displayStatusLabel);

        // Displays table
        displayTable = new TableView<>();
        displayTable.setItems(displayEntries);
        displayTable.setEditable(true);
        displayTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        displayTable.setPrefHeight(250);

        // Column: Display ID (read-only)
        TableColumn<DisplayConfig.DisplayEntry, String> idCol = new TableColumn<>("Display ID");
        // Cell values are snapshots built from entry fields, so changes to an entry show only
        // after displayTable.refresh().
        idCol.setCellValueFactory(f -> new SimpleStringProperty(f.getValue().displayId));
        idCol.setPrefWidth(100);
        idCol.setEditable(false);

        // Column: Role (editable dropdown)
        TableColumn<DisplayConfig.DisplayEntry, String> roleCol = new TableColumn<>("Role");
        // A null role is shown as FINISH.
        roleCol.setCellValueFactory(f -> new SimpleStringProperty(
            f.getValue().role != null ? f.getValue().role.name() : "FINISH"));
        roleCol.setCellFactory(c -> new ComboBoxTableCell<>(new DefaultStringConverter(), "FINISH", "SPLIT"));
        // The dropdown only offers FINISH and SPLIT, which valueOf accepts; SPLIT fills in the
        // first online split timer (when one exists) and START as defaults, while FINISH clears
        // both.
        roleCol.setOnEditCommit(e -> {
            DisplayConfig.DisplayEntry entry = e.getRowValue();
            DisplayConfig.DisplayRole newRole = DisplayConfig.DisplayRole.valueOf(e.getNewValue());
            entry.role = newRole;
            if (newRole == DisplayConfig.DisplayRole.SPLIT) {
                if (entry.splitTimerId == null && !onlineSplitTimerIds.isEmpty()) {
                    entry.splitTimerId = onlineSplitTimerIds.get(0);
                }
                if (entry.basedOn == null) {
                    entry.basedOn = "START";
                }
            } else {
                entry.splitTimerId = null;
                entry.basedOn = null;
            }
            // Sync to global config
            syncDisplayConfigToGlobal();
            // Refresh because the Split Timer and Based On cells are snapshots that this edit may
            // have changed.
            displayTable.refresh();
        });
        roleCol.setPrefWidth(80);

        // Column: Split Timer (editable dropdown — only relevant for SPLIT)
        TableColumn<DisplayConfig.DisplayEntry, String> splitCol = new TableColumn<>("Split Timer");
        splitCol.setCellValueFactory(f -> new SimpleStringProperty(
            f.getValue().splitTimerId != null ? f.getValue().splitTimerId : ""));
        // The item array is captured when the cell is created, so startEdit reloads the current
        // online split timers; rows whose role isn't SPLIT never enter edit mode.
        splitCol.setCellFactory(c -> {
            String[] splitIds = onlineSplitTimerIds.toArray(new String[0]);
            return new ComboBoxTableCell<>(new DefaultStringConverter(), splitIds) {
                @Override
                public void startEdit() {
                    DisplayConfig.DisplayEntry entry = getTableRow() != null ? getTableRow().getItem() : null;
                    if (entry != null && entry.role == DisplayConfig.DisplayRole.SPLIT) {
                        getItems().setAll(onlineSplitTimerIds);
                        super.startEdit();
                    }
                }
            };
        });
        // Stores whatever id was picked; there is no check that it is still online.
        splitCol.setOnEditCommit(e -> {
            DisplayConfig.DisplayEntry entry = e.getRowValue();
            entry.splitTimerId = e.getNewValue();
            syncDisplayConfigToGlobal();
        });
        splitCol.setPrefWidth(100);

        // Column: Based On (editable dropdown)
        TableColumn<DisplayConfig.DisplayEntry, String> basedCol = new TableColumn<>("Based On");
        basedCol.setCellValueFactory(f -> new SimpleStringProperty(
            f.getValue().basedOn != null ? f.getValue().basedOn : ""));
        // Choices are START followed by the online split timers, for example online [A, B] gives
        // [START, A, B]; editing is again limited to SPLIT rows.
        basedCol.setCellFactory(c -> new ComboBoxTableCell<>(new DefaultStringConverter(), "START") {
            @Override
            public void startEdit() {
                DisplayConfig.DisplayEntry entry = getTableRow() != null ? getTableRow().getItem() : null;
                if (entry != null && entry.role == DisplayConfig.DisplayRole.SPLIT) {
                    var items = FXCollections.<String>observableArrayList();
                    items.add("START");
                    items.addAll(onlineSplitTimerIds);
                    getItems().setAll(items);
                    super.startEdit();
                }
            }
        });
        basedCol.setOnEditCommit(e -> {
            DisplayConfig.DisplayEntry entry = e.getRowValue();
            entry.basedOn = e.getNewValue();
            syncDisplayConfigToGlobal();
        });
        basedCol.setPrefWidth(100);

        // Column: Status
        TableColumn<DisplayConfig.DisplayEntry, String> statusCol = new TableColumn<>("Status");
        // Reflects the entry's online flag, which the display-status callback sets.
        statusCol.setCellValueFactory(f -> new SimpleStringProperty(
            f.getValue().online ? "Online" : "Offline"));
        statusCol.setPrefWidth(80);
        statusCol.setEditable(false);

        displayTable.getColumns().addAll(List.of(idCol, roleCol, splitCol, basedCol, statusCol));

        // Pre-populate from saved config
        if (getConfig().displayConfig != null && getConfig().displayConfig.displays != null) {
            displayEntries.addAll(getConfig().displayConfig.displays);
        }

        // Remove button
        Button removeBtn = new Button("Remove Selected");
        // Does nothing when no row is selected; removing a display that is still online leaves its
        // id in onlineDisplayIds.
        removeBtn.setOnAction(e -> {
            DisplayConfig.DisplayEntry selected = displayTable.getSelectionModel().getSelectedItem();
            if (selected != null) {
                displayEntries.remove(selected);
                syncDisplayConfigToGlobal();
            }
        });
        HBox buttonBox = new HBox(8, removeBtn);
        box.getChildren().addAll(displayTable, buttonBox);

        return box;
    }

    /**
     * Creates DisplayConfig when it is missing and stores a new list copy, so later table changes
     * need another sync to reach the config; the entry objects stay shared.
     */
    private void syncDisplayConfigToGlobal() {
        if (getConfig().displayConfig == null) {
            getConfig().displayConfig = new DisplayConfig();
        }
        getConfig().displayConfig.displays = new ArrayList<>(displayEntries);
    }

    /**
     * Called from startDebuggingPort before lastTimingInterface is reassigned, so the unsubscribe
     * below detaches from the previous interface's bus, not the new one.
     */
    private void subscribeDisplayStatus(TimingInterface timingInterface) {
        unsubscribeDisplayStatus();
        Logger.log("AutoTimingConfigWindow", "Subscribing to displayStatusEventBus on " + timingInterface.getClass().getSimpleName()
            + " (identity: " + System.identityHashCode(timingInterface.displayStatusEventBus) + ")");
        // The callback may arrive on any thread, so all list and UI changes are deferred to the FX
        // thread.
        displayStatusCallback = status -> {
            Logger.log("AutoTimingConfigWindow", "displayStatusCallback received: id=" + status.id()
                + " online=" + status.online() + " type=" + status.type());
            Platform.runLater(() -> {
                if (status.type() == DisplayStatus.StatusType.DISPLAY) {
                    // A new online display gets a FINISH entry marked online and is synced to the
                    // config; a known id is only marked online, without a duplicate in the online
                    // list.
                    if (status.online()) {
                        if (!onlineDisplayIds.contains(status.id())) {
                            onlineDisplayIds.add(status.id());
                        }
                        // Pre-fill entry if not exists
                        boolean exists = displayEntries.stream().anyMatch(e -> status.id().equals(e.displayId));
                        if (!exists) {
                            DisplayConfig.DisplayEntry entry = new DisplayConfig.DisplayEntry(status.id(), DisplayConfig.DisplayRole.FINISH, null, null);
                            entry.online = true;
                            displayEntries.add(entry);
                            syncDisplayConfigToGlobal();
                        } else {
                            // Update online status on existing entries
                            for (var e : displayEntries) {
                                if (status.id().equals(e.displayId)) e.online = true;
                            }
                        }
                    } else {
                        // Going offline only flags matching entries and removes the id from the
                        // online list; the entry and its role remain.
                        onlineDisplayIds.remove(status.id());
                        for (var e : displayEntries) {
                            if (status.id().equals(e.displayId)) e.online = false;
                        }
                    }
                    // Refresh table to update status column
                    if (displayTable != null) displayTable.refresh();
                } else if (status.type() == DisplayStatus.StatusType.SPLIT_TIMER) {
                    if (status.online()) {
                        if (!onlineSplitTimerIds.contains(status.id())) {
                            onlineSplitTimerIds.add(status.id());
                        }
                    } else {
                        onlineSplitTimerIds.remove(status.id());
                    }
                }
                // For example, two displays and one split timer online give "Displays: 2 online |
                // Split timers: 1 online".
                displayStatusLabel.setText("Displays: " + onlineDisplayIds.size()
                    + " online | Split timers: " + onlineSplitTimerIds.size() + " online");
            });
        };
        timingInterface.displayStatusEventBus.subscribe(displayStatusCallback);
    }

    /**
     * Does nothing unless both a callback and a previous interface exist; the callback is cleared
     * only after a real unsubscribe.
     */
    private void unsubscribeDisplayStatus() {
        if (displayStatusCallback != null && lastTimingInterface != null) {
            lastTimingInterface.displayStatusEventBus.unsubscribe(displayStatusCallback);
            displayStatusCallback = null;
        }
    }

    /**
     * Values seen on the previous fromView call, used to detect changes; lastType starts null, so
     * the first call counts as a type change without closing any devices.
     */
    private TimingDeviceType lastType;
    private String lastPortPath;

    /**
     * Copies every control into the config, then, if the device can be reached, connects and
     * rewires debugging; doTest decides only whether the test dialog opens.
     */
    private void fromView(boolean doTest) {
        getConfig().type = timingDeviceComboBox.getValue();
        Logger.log("AutoTimingConfigWindow", "Set type to " + getConfig().type);

        // Enable/disable Displays tab based on device type
        boolean supportsDisplays = getConfig().supportsDisplays();
        displaysTab.setDisable(!supportsDisplays);

        // debounce is only available for devices that support it.
        if (getConfig().type == null || !getConfig().type.supportsDebounce()) {
            debounceTimeField.setDisable(true);
            debounceTimeField.setPromptText("Not supported by this timing hardware.");
            getConfig().debounceTimeMS = null;
        } else {
            debounceTimeField.setDisable(false);
            debounceTimeField.setPromptText("Example Input: 1 second = 1000ms.");
            try {
                // Empty, non-numeric or out-of-int-range text throws NumberFormatException and
                // leaves the previous config value unchanged; for example "" keeps the old value.
                getConfig().debounceTimeMS = Integer.parseInt(debounceTimeField.getText().trim());
                Logger.log("AutoTimingConfigWindow", "Set debounce to " + getConfig().debounceTimeMS);
            } catch (NumberFormatException e) {}
        }
        try {
            // Same parsing rule as debounce: bad text keeps the earlier minimum.
            getConfig().minTimeMS = Integer.parseInt(minTimeField.getText().trim());
            Logger.log("AutoTimingConfigWindow", "Set min time to " + getConfig().minTimeMS);
        } catch (NumberFormatException e) {}

        try {
            getConfig().signDelaySeconds = Integer.parseInt(signDelayField.getText().trim());
            Logger.log("AutoTimingConfigWindow", "Set sign delay to " + getConfig().signDelaySeconds);
        } catch (NumberFormatException e) {}

        // Local-port devices need a selected port before connecting; other devices are always
        // ready, and the port combo is hidden for them.
        boolean deviceReady = false;
        if (getConfig().usesLocalPorts()) {
            portComboBox.setVisible(true);
            if (portComboBox.getValue() != null && portComboBox.getValue().port != null) {
                getConfig().portPath = portComboBox.getValue().port.getSystemPortPath();
                // A changed port path is only logged; unlike a type change it does not trigger a
                // publish here.
                if (!Objects.equals(getConfig().portPath, lastPortPath)) {
                    lastPortPath = getConfig().portPath;
                    Logger.log("AutoTimingConfigWindow", "Port path changed: " + getConfig().portPath);
                }
                deviceReady = true;
            }
        } else {
            deviceReady = true;
            portComboBox.setVisible(false);
        }

        if (deviceReady) {
            // A type change closes all devices from the previous type, then publishes the config
            // so listeners switch hardware before the interface is fetched below.
            if (!Objects.equals(getConfig().type, lastType)) {
                // Close the old devices before switching to the new type
                if (lastType != null) {
                    DeviceHolder.getInstance().clearAndCloseAll();
                }
                lastType = getConfig().type;
                Logger.log("AutoTimingConfigWindow", "Port type changed: " + getConfig().type);

                // Publish the changed config so listeners pick up the new device type.
                Logger.log("AutoTimingConfigWindow", "Publishing config change to notify TimingManager");
                GlobalState.getInstance().timingConfigEventBus.publish(getConfig());
            }

            // A null interface ends the call with nothing connected and the old subscriptions left
            // on lastTimingInterface.
            TimingInterface timingInterface = getConfig().getTimingInterface();
            Logger.log("AutoTimingConfigWindow", "Got timing interface from global config: " + (timingInterface != null ? timingInterface.getClass().getSimpleName() : "null") +
                    " (identity: " + System.identityHashCode(timingInterface) + ")");

            if (timingInterface != null) {
                startDebuggingPort(timingInterface, doTest);
            }
        }
    }

    /**
     * The order matters: detach the old interface, clear test state and the table, subscribe to
     * the new one, then record it as lastTimingInterface last, because subscribeDisplayStatus
     * still needs the previous interface to unsubscribe from.
     */
    private void startDebuggingPort(TimingInterface timingInterface, boolean doTest) {

        Logger.log("AutoTimingConfigWindow", "Starting debugging " + timingInterface.config.portPath + "@" + timingInterface.baudRate + " (interface class: " + timingInterface.getClass().getSimpleName() + ")");

        // Detaching first means rewiring the same interface again doesn't add a duplicate
        // subscription.
        if (lastTimingInterface != null) {
            Logger.log("AutoTimingConfigWindow", "Unsubscribing debug callbacks from lastTimingInterface");
            lastTimingInterface.timesEventBus.unsubscribe(debugTimeCallback);
            lastTimingInterface.messagesEventBus.unsubscribe(debugEventCallback);
        }

        cleanupTest();

        debugEvents.clear();

        Logger.log("AutoTimingConfigWindow", "Subscribing debug callbacks to new interface");
        timingInterface.timesEventBus.subscribe(debugTimeCallback);
        timingInterface.messagesEventBus.subscribe(debugEventCallback);
        Logger.log("AutoTimingConfigWindow", "After debug subscription, timesEventBus has " + timingInterface.timesEventBus.size() + " subscribers");

        subscribeDisplayStatus(timingInterface);
        // Asked after the status subscription is in place so the answers reach
        // displayStatusCallback.
        timingInterface.queryDeviceStatus();

        // Trigger async device list / UI for this interface
        if (timingInterface.config.hasCustomUI()) {
            // getConfigUI answers asynchronously, so the form is placed on the FX thread; a null
            // form means the device list failed and an error dialog is shown.
            timingInterface.getConfigUI(form -> Platform.runLater(() -> {
                additionalConfigBox.getChildren().clear();
                if (form != null) {
                    additionalConfigBox.getChildren().add(form);
                } else {
                    ErrorDialog.showAndWait("Failed to Get Devices", "Error", "Sorry, but we were unable to show the devices list. Please try again later.");
                }
            }));
        } else {
            additionalConfigBox.getChildren().clear();
        }

        // connect, and only run the test dialog if requested
        listenAndConfirm(timingInterface, doTest);
        lastTimingInterface = timingInterface;
    }

    /**
     * Subscribed to timesEventBus; each event is added as its readable text.
     */
    private void addDebugTime(TimingEvent event) {
        Logger.log("AutoTimingConfigWindow", "addDebugTime called: type=" + event.type + ", ms=" + event.ms);
        debugEvents.add(event.toReadable());
    }

    /**
     * Subscribed to messagesEventBus; device messages are shown unchanged.
     */
    private void addDebugEvent(String message) {
        Logger.log("AutoTimingConfigWindow", "addDebugEvent called: " + message);
        debugEvents.add(message);
    }


    /**
     * Test state is non-null only while a test dialog is open; cleanupTest resets all four fields
     * together.
     */
    private Alert testDialog;
    private TimingInterface testInterface;
    private Callback<TimingEvent> testCB;
    private Callback<Boolean> testConnectionCB;

    /**
     * Connects, and when doTest is set replaces any running test with a dialog that advances on
     * connection and succeeds on the first FINISH event.
     */
    private void listenAndConfirm(TimingInterface timingInterface, boolean doTest) {
        Logger.log("AutoTimingConfigWindow", "listenAndConfirm called, doTest=" + doTest);
        // connect to timer.

        timingInterface.connect();
        if (!doTest) return;

        cleanupTest();
        this.testInterface = timingInterface;

        testDialog = AlertHelper.createAlert(Alert.AlertType.INFORMATION, stage);
        testDialog.setTitle("Timing Device");
        testDialog.setHeaderText("Connecting…");
        testDialog.setContentText("Connecting to the timing device. This continues automatically when the device is ready.\nYou can close this at any time.");
        testDialog.getButtonTypes().setAll(ButtonType.CANCEL);
        // Closing the dialog by Cancel or otherwise runs cleanupTest, which detaches both test
        // callbacks.
        testDialog.setOnHidden(ignored -> cleanupTest());
        testDialog.show();

        // Update text as soon as the interface reports a connection
        testConnectionCB = connected -> {
            // Boolean.TRUE.equals also handles null; the testDialog check skips updates after the
            // test has already been cleaned up.
            if (Boolean.TRUE.equals(connected) && testDialog != null) {
                testDialog.setHeaderText("Trigger to Test");
                testDialog.setContentText("We've connected to the timing device or its adapter.\nTo continue, please trigger a time to verify.");
            }
        };
        timingInterface.connectionEventBus.subscribe(testConnectionCB);

        testCB = event -> {
            // Only FINISH events complete the test; other event types leave the dialog open.
            if (event.type == TimingEvent.TimingEventType.FINISH) {
                cleanupTest();
                AlertHelper.showInfo("Timing Verified", "Timing Verified", "Success! The timing connection was verified.", stage);
            }
        };
        timingInterface.timesEventBus.subscribe(testCB);
    }

    /**
     * Can be called repeatedly and re-entrantly: the field is cleared before close, so the
     * onHidden handler that close triggers calls back in, finds no dialog and only clears the
     * already-detached callbacks.
     */
    private void cleanupTest() {
        var dialog = testDialog;
        testDialog = null;
        if (dialog != null) dialog.close();

        // Unsubscribes from the interface the test subscribed to, which may differ from the
        // current one.
        if (testInterface != null) {
            if (testCB != null)           testInterface.timesEventBus.unsubscribe(testCB);
            if (testConnectionCB != null) testInterface.connectionEventBus.unsubscribe(testConnectionCB);
        }
        testCB = null;
        testConnectionCB = null;
        testInterface = null;
    }

    /**
     * Centering is deferred with runLater so it runs after the shown stage has been laid out.
     */
    public void show() {
        stage.show();
        stage.toFront();
        Platform.runLater(stage::centerOnScreen);
    }
}
