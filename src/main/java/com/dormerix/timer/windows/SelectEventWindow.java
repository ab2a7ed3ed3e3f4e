/*
 * Builds and runs a window where the user picks an event from a server-provided list, downloads it
 * to local storage, and then passes its loaded state to a callback supplied by the caller. The
 * constructor wires up every control, then fills the list. It uses the events already held in
 * GlobalState if there are any; otherwise it calls getEvents, whose success path caches the list,
 * saves GlobalState and refills the combo box through setEvents. Downloading goes through
 * DownloadWindow and records a save time; loading reads the state back from disk, calls the
 * callback and closes the window. Two timestamps, one from the fetch and one from the save, decide
 * which event object the loaded state keeps.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.Logout;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Window for selecting which event to load.
 * 
 * Features:
 * - Displays available events from the server
 * - Allows event selection via dropdown or search
 * - Provides refresh, download, and load functionality
 * - Filters events by search text
 * - Saves event state to disk when downloading
 */
public class SelectEventWindow {
    private final Stage stage;

    /**
     * The combo box is given a FilteredList over items rather than items itself, so search
     * filtering never changes the underlying list.
     */
    private final ComboBox<UIEvent> comboBox = new ComboBox<>();
    /**
     * Backing list that setEvents replaces in full; the combo box only sees it through the filter
     * built in the constructor.
     */
    private final ObservableList<UIEvent> items = FXCollections.observableArrayList();
    private final ProgressIndicator loadingIndicator = new ProgressIndicator();

    /**
     * Epoch milliseconds of the last successful server fetch; it stays 0 while the window uses the
     * cached list from GlobalState.
     */
    private long comboBoxRefreshedAt;
    /**
     * Epoch milliseconds of the last successful download save in this window; it starts at 0 like
     * comboBoxRefreshedAt, and the load handler compares the two.
     */
    private long diskSavedAt;

    /**
     * Constructs the event selection window.
     * 
     * If events are already cached in GlobalState, uses them immediately.
     * Otherwise, fetches events from the server.
     * 
     * @param callback Called with the loaded EventState when user clicks "Load Event"
     */
    public SelectEventWindow(Callback<EventState> callback) {
        this.stage = StageProvider.createStage();
        MenuBar menuBar = new MenuBar();
        Menu options = new Menu("Options");
        Menu help = new Menu("Help");
        MenuItem resetAndLogout = new MenuItem("Reset & Logout");
        resetAndLogout.setOnAction((e) -> Logout.resetAndLogout(this.stage));
        options.getItems().addAll(resetAndLogout);
        MenuItem about = new MenuItem("About");
        about.setOnAction((e) -> new AboutWindow());
        help.getItems().add(about);
        menuBar.getMenus().addAll(options, help);

        // Set up the main window
        BorderPane parent = new BorderPane();
        Scene scene = new Scene(parent, 500.0D, 300.0D);
        this.stage.setTitle("Select Event");
        this.stage.setScene(scene);
        this.loadingIndicator.setVisible(false);
        Label title = new Label("Select Event");
        title.setStyle("-fx-font-weight: bold");
        // The predicate starts by accepting every item; the editor listener replaces it as the
        // search text changes.
        FilteredList<UIEvent> filteredEvents = new FilteredList<>(items, (e) -> true);

        String alreadyDownloadedText = " (downloaded)";
        String needsToDownloadText = " (needs download)";

        Button downloadSelectedEventButton = new Button("Download Selected");
        Button loadSelectedEventButton = new Button("Load Event");
        downloadSelectedEventButton.setDisable(true);
        loadSelectedEventButton.setDisable(true);

        // Handle event selection in the dropdown
        comboBox.setOnAction((e) -> {
            Logger.log("EventSelector", "Selected event: " + comboBox.getValue());
            // With nothing chosen there is nothing to download, so only the download button is
            // disabled; the load button keeps its current state.
            if (comboBox.getValue() == null) {
                downloadSelectedEventButton.setDisable(true);
                return;
            }

            downloadSelectedEventButton.setDisable(false);
            // Loading is enabled only once a saved state for this event id exists locally.
            loadSelectedEventButton.setDisable(!EventState.exists((comboBox.getValue()).getId()));
        });

        // Set up the combo box with converter and filtering
        this.comboBox.setEditable(false);
        this.comboBox.setItems(filteredEvents);
        // The converter labels each entry with its download status. The status is checked against
        // disk every time a label is produced, so the suffix follows downloads without rebuilding
        // the list.
        this.comboBox.setConverter(new StringConverter<>() {
            public String toString(UIEvent event) {
                // Append status indicator (downloaded or needs download) to display name
                if (event == null) {
                    return "";
                }

                String displayName = event.toString();
                return EventState.exists(event.getId()) ? (displayName + alreadyDownloadedText)
                    : (displayName + needsToDownloadText);
            }

            public UIEvent fromString(String string) {
                // Parse string back to event (removes status suffix)
                if (GlobalState.getInstance().events == null) {
                    return null;
                } else {
                    // Strips either status suffix, so "Spring Cup (downloaded)" becomes "Spring
                    // Cup". It then returns the first cached event whose toString matches while
                    // ignoring case, or null if none matches.
                    string = string.replace(alreadyDownloadedText, "").replace(needsToDownloadText, "");

                    for (UIEvent event : GlobalState.getInstance().events) {
                        if (event.toString().equalsIgnoreCase(string)) {
                            return event;
                        }
                    }

                    return null;
                }
            }
        });

        // Set up search functionality
        this.comboBox.getEditor().setPromptText("Search events...");
        this.comboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            TextField editor = this.comboBox.getEditor();
            UIEvent selected = this.comboBox.getSelectionModel().getSelectedItem();
            // Lower-cased once here, so every predicate call compares against the same string.
            String text = newValue != null ? newValue.toLowerCase() : null;

            // Filter the list when text is entered
            Platform.runLater(() -> {
                // The list is refiltered unless the editor holds exactly the selected event's
                // toString text; with nothing selected it is always refiltered.
                if (selected == null || !selected.toString().equals(editor.getText())) {
                    filteredEvents.setPredicate((item) -> {
                        // A null item or null text passes every item; otherwise the test is a
                        // case-insensitive substring match, so typing "cup" keeps "Spring Cup".
                        return item != null && newValue != null ? item.toString().toLowerCase().contains(text) : true;
                    });
                }

            });
        });
        Label infoLabel = new Label("Please select an event from the list above. Once an event is loaded, Sideways Data can be used offline.");
        infoLabel.setWrapText(true);
        downloadSelectedEventButton.setStyle("-fx-font-weight: bold");
        downloadSelectedEventButton.setOnAction((e) -> {
            Logger.log("EventSelector", "Will download event: " + comboBox.getValue());
            if (comboBox.getValue() == null) {
                return;
            }

            // Reuses any state already saved for this event, so the download updates it; only when
            // none exists is a fresh state created that carries the selected event.
            EventState rawState = EventState.loadFromDisk((comboBox.getValue()).getId());
            if (rawState == null) {
                rawState = new EventState((comboBox.getValue()).getId());
                rawState.event = comboBox.getValue();
            }

            final EventState state = rawState;
            DownloadWindow window = new DownloadWindow(state);
            window.showWindow();
            // Only a successful download saves the state, stamps diskSavedAt and enables loading;
            // on failure nothing is written here.
            window.download((success) -> {
                if (success) {
                    state.save();
                    diskSavedAt = System.currentTimeMillis();
                    loadSelectedEventButton.setDisable(false);
                }
            }, true);
        });
        loadSelectedEventButton.setStyle("-fx-font-weight: bold");
        loadSelectedEventButton.setOnAction((e) -> {
            // Load event state and call callback
            Logger.log("EventSelector", "Selected event: " + comboBox.getValue());
            if (comboBox.getValue() == null) {
                return;
            }

            // Reads the state as it was saved to disk, not the in-memory object from a download.
            EventState state = EventState.loadFromDisk((comboBox.getValue()).getId());
            // If event was refreshed more recently than disk save, update the event object in state.
            if (this.comboBoxRefreshedAt > this.diskSavedAt) {
                state.event = comboBox.getValue();
            }

            // The callback receives the state before this window is closed.
            callback.call(state);
            StageCloseManager.close(this.stage);
        });

        Button refreshEventsButton = new Button("Refresh List");
        refreshEventsButton.setOnAction((e) -> getEvents());

        HBox buttons = new HBox(5);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPrefWidth(300);
        buttons.getChildren().addAll(refreshEventsButton, downloadSelectedEventButton, loadSelectedEventButton);
        buttons.setPadding(new Insets(0, 10, 10, 10));

        VBox content = new VBox(10, new Node[]{title, comboBox, infoLabel});
        StackPane stackPane = new StackPane(content);
        stackPane.setPadding(new Insets(10));
        // Added after the content, so the indicator is drawn on top of it inside the StackPane.
        stackPane.getChildren().add(loadingIndicator);

        // Assemble the UI
        parent.setTop(menuBar);
        parent.setCenter(stackPane);
        parent.setBottom(buttons);

        // Load events: use cached list if available, otherwise fetch from server
        if (GlobalState.getInstance().events == null || GlobalState.getInstance().events.isEmpty()) {
            getEvents();
        } else {
            setEvents(GlobalState.getInstance().events);
        }
    }

    /**
     * Updates the events list in the combo box.
     * Sorts events by start date (newest first).
     * 
     * @param events Events to set in the dropdown
     */
    private void setEvents(List<UIEvent> events) {
        // Replaces every entry, then sorts in place with o2 compared to o1, so an event that
        // starts later comes before one that starts earlier.
        this.items.setAll(events);
        this.items.sort((o1, o2) -> o2.getStartDateTime().compareTo(o1.getStartDateTime()));
    }

    /**
     * Shows the window and centers it on screen.
     */
    public void showWindow() {
        this.stage.show();
        this.stage.toFront();
        // Centering is queued on the JavaFX thread, so it runs after show and toFront have
        // returned.
        Platform.runLater(this.stage::centerOnScreen);
    }

    /**
     * Fetches events from the server asynchronously.
     * Updates the UI and caches events in GlobalState.
     */
    private void getEvents() {
        try {
            // Shown before the request starts; every outcome below hides it again.
            loadingIndicator.setVisible(true);

            // Both callbacks touch controls only inside Platform.runLater, which puts that work on
            // the JavaFX application thread.
            API.instance.dormerixApiEventApiGetMyEventsAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, true, new ApiCallback<>() {
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> headers) {
                    Platform.runLater(() -> {
                        loadingIndicator.setVisible(false);
                        ErrorDialog.showAndWait("Error", "Request Failed", "Failed to get events. Details: " + e.getMessage());
                    });
                }

                public void onSuccess(List<EventSchema> result, int statusCode, Map<String, List<String>> headers) {
                    // Convert schemas to UI objects
                    List<UIEvent> events = new ArrayList<>(result.size());

                    for (EventSchema schema : result) {
                        events.add(new UIEvent(schema));
                    }

                    // Cache events in global state
                    GlobalState.getInstance().events = events;
                    GlobalState.getInstance().save();
                    Platform.runLater(() -> {
                        setEvents(events);
                        // Stamped when the list is replaced, so a load afterwards prefers these
                        // event objects over those saved to disk earlier.
                        comboBoxRefreshedAt = System.currentTimeMillis();
                        loadingIndicator.setVisible(false);
                    });
                }

                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            // Handles a request that fails before it is sent, directly on the calling thread.
            loadingIndicator.setVisible(false);
            ErrorDialog.showAndWait("Error", "Request Failed", "Failed to get events. Details: " + e.getMessage());
        }
    }
}
