/*
 * A two-step JavaFX window finds duplicate event entries and removes them. One stage and scene are
 * built once, and the BorderPane center is swapped between a criteria view and a preview view. The
 * preview passes the checkbox choices to DuplicateEntryCleaner.analyzeDuplicates and lists each
 * group's kept and deleted entries in a table. Apply passes that same group list to
 * DuplicateEntryCleaner.applyCleanup and closes the window. The checkbox fields are the state
 * shared between the views, and they are replaced each time the criteria view is built.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.DuplicateEntryCleaner;
import com.dormerix.timer.state.DuplicateEntryCleaner.DuplicateGroup;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class CleanDuplicateEntriesWindow {

	/**
	 * All table cells resolve names, vehicles, classes and run counts through this state when they
	 * are displayed.
	 */
	private final EventState eventState;
	private final Stage stage;
	/**
	 * Both views are installed as the center of this pane, so only one view is visible at a time.
	 */
	private final BorderPane root;
	private final Scene scene;

	// Initial state controls
	private CheckBox matchByNameCheckBox;
	/**
	 * These fields are reassigned on every showAnalysisView call. The preview and the
	 * no-duplicates dialog always read the most recently built set.
	 */
	private CheckBox matchByClassCheckBox;
	private CheckBox matchByVehicleNumberCheckBox;

	/**
	 * The scene size is fixed at 800x600, and the title includes the event's toString. The
	 * criteria view is built before the stage is shown.
	 */
	public CleanDuplicateEntriesWindow(EventState eventState) {
		this.eventState = eventState;
		this.stage = StageProvider.createStage();

		root = new BorderPane();
		scene = new Scene(root, 800, 600);
		stage.setTitle("Clean Duplicate Entries - " + eventState.event.toString());
		stage.setScene(scene);

		// Start with the analysis view
		showAnalysisView();
	}

	/**
	 * Centering is queued with runLater so that it runs after show returns.
	 */
	public void showWindow() {
		stage.show();
		Platform.runLater(() -> stage.centerOnScreen());
	}

	/**
	 * Show the initial analysis view where user selects matching criteria and
	 * triggers the analysis
	 */
	private void showAnalysisView() {
		VBox vbox = new VBox(15);
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.setPadding(new Insets(20));

		// Title
		Text title = new Text("Clean Duplicate Entries");
		title.setFont(Font.font("Arial", FontWeight.BOLD, 16));
		Label description = new Label(
				"This tool finds duplicate entries based on matching selected fields.\n"
				+ "For each group of duplicates, the entry with the most runs will be kept.\n"
				+ "Other duplicate entries and their associated runs and penalties will be deleted.");
		description.setWrapText(true);
		description.setMaxWidth(750);

		// Matching criteria section
		Label criteriaLabel = new Label("Match entries by:");
		criteriaLabel.setFont(Font.font("Arial", FontWeight.BOLD, 12));
		matchByNameCheckBox = new CheckBox("Driver Name");
		// Default criteria are driver name and class, with vehicle number off. Back rebuilds this
		// view, which restores these defaults.
		matchByNameCheckBox.setSelected(true);
		matchByClassCheckBox = new CheckBox("Competition Class");
		matchByClassCheckBox.setSelected(true);
		matchByVehicleNumberCheckBox = new CheckBox("Vehicle Number");
		matchByVehicleNumberCheckBox.setSelected(false);
		VBox criteriaBox = new VBox(5, criteriaLabel, matchByNameCheckBox, matchByClassCheckBox, matchByVehicleNumberCheckBox);
		criteriaBox.setAlignment(Pos.CENTER_LEFT);

		// Buttons
		Button analyzeButton = new Button("Scan for Duplicates");
		// The checkboxes are read only when this is clicked, so the scan always uses the
		// selections current at that moment.
		analyzeButton.setOnAction(e -> showPreviewView());

		Button cancelButton = new Button("Cancel");
		cancelButton.setOnAction(e -> StageCloseManager.close(stage));

		HBox buttonBox = new HBox(10, analyzeButton, cancelButton);
		buttonBox.setAlignment(Pos.CENTER);

		vbox.getChildren().addAll(
				title,
				description,
				new Separator(),
				criteriaBox,
				new Separator(),
				buttonBox
				);

		// Setting the center drops whatever view was there before, including the preview after
		// Back.
		root.setCenter(vbox);

		// Add keyboard shortcut
		ShortcutManager shortcutManager = new ShortcutManager(scene);
		shortcutManager.add(new ShortcutManager.Shortcut(
				new KeyCodeCombination(KeyCode.ESCAPE),
				"Close",
				stage::close
		));
	}

	/**
	 * Show the preview view with analysis results and buttons to apply or go back
	 */
	private void showPreviewView() {
		// The selections are captured once here, so the analysis sees one consistent set of
		// criteria.
		boolean matchByName = matchByNameCheckBox.isSelected();
		boolean matchByClass = matchByClassCheckBox.isSelected();
		boolean matchByVehicleNumber = matchByVehicleNumberCheckBox.isSelected();

		// At least one field is required
		if (!matchByName && !matchByClass && !matchByVehicleNumber) {
			AlertHelper.showWarning("No Fields Selected", "Please select at least one field",
					"You must select at least one field to match entries by.");
			return;
		}

		// Each returned group carries one entryToKeep and its entriesToDelete, and the table and
		// Apply both use these.
		List<DuplicateGroup> duplicateGroups = DuplicateEntryCleaner.analyzeDuplicates(
				eventState,
				matchByName,
				matchByClass,
				matchByVehicleNumber
				);

		// If no duplicates found, show dialog
		if (duplicateGroups.isEmpty()) {
			showNoDuplicatesDialog();
			return;
		}

		// Show preview
		VBox vbox = new VBox(15);
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.setPadding(new Insets(20));

		Text title = new Text("Preview: Duplicate Entries Found");
		title.setFont(Font.font("Arial", FontWeight.BOLD, 14));

		// Summary
		int totalDeleted = duplicateGroups.stream().mapToInt(DuplicateGroup::getTotalEntriesToDelete).sum();
		int totalRuns = duplicateGroups.stream().mapToInt(DuplicateGroup::getTotalRunsToDelete).sum();
		int totalPenalties = duplicateGroups.stream().mapToInt(DuplicateGroup::getTotalPenaltiesToDelete).sum();
		// The warning is appended if at least one group reports payment options that deleting
		// would not carry over.
		boolean anyUntransferredPaymentOptions = duplicateGroups.stream()
				.anyMatch(DuplicateEntryCleaner::hasUntransferredPaymentOptions);

		String summary = String.format(
				"Found %d duplicate groups.\nWill delete %d duplicate entries, %d runs, and %d penalties.\n"
				+ "Review the changes below and click Apply to confirm.",
				duplicateGroups.size(), totalDeleted, totalRuns, totalPenalties
				);
		if (anyUntransferredPaymentOptions) {
			summary += "\nWarning: some duplicates carry payment options the kept entry does not have. "
					+ "Those purchases are NOT transferred by deleting; merge the options into one entry "
					+ "on the organizer dashboard instead.";
		}

		Label summaryLabel = new Label(summary);
		summaryLabel.setWrapText(true);

		TableView<DuplicateEntryRow> tableView = new TableView<>();

		// Columns
		TableColumn<DuplicateEntryRow, String> driverCol = new TableColumn<>("Driver");
		// Each column uses an anonymous ObservableValueBase that computes its text in getValue and
		// fires no change events. Every column returns "" for the separator rows, whose entry is
		// null.
		driverCol.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
			@Override
			public String getValue() {
				DuplicateEntryRow entry = cellData.getValue();
				if (entry.entry == null) {
					return "";
				}
				return entry.entry.getDriverName(eventState);
			}
		});
		driverCol.setMinWidth(150);

		TableColumn<DuplicateEntryRow, String> vehicleCol = new TableColumn<>("Vehicle");
		vehicleCol.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
			@Override
			public String getValue() {
				DuplicateEntryRow entry = cellData.getValue();
				if (entry.entry == null) {
					return "";
				}
				// A missing vehicle shows as an empty cell rather than failing.
				UIVehicle vehicle = entry.entry.getVehicle(eventState);
				return vehicle != null ? vehicle.toString() : "";
			}
		});
		vehicleCol.setMinWidth(150);

		TableColumn<DuplicateEntryRow, String> classCol = new TableColumn<>("Class");
		classCol.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
			@Override
			public String getValue() {
				DuplicateEntryRow entry = cellData.getValue();
				if (entry.entry == null) {
					return "";
				}
				// The class is looked up by id in the event state, and an unknown id shows "".
				UICompClass compClass = eventState.getCompClass(entry.entry.getCompClassId());
				return compClass != null ? compClass.getName() : "";
			}
		});
		classCol.setMinWidth(100);

		TableColumn<DuplicateEntryRow, String> runsCol = new TableColumn<>("Runs");
		runsCol.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
			@Override
			public String getValue() {
				DuplicateEntryRow entry = cellData.getValue();
				if (entry.entry == null) {
					return "";
				}
				return Integer.toString(entry.entry.getRunCount(eventState));
			}
		});
		runsCol.setMinWidth(70);

		TableColumn<DuplicateEntryRow, String> actionCol = new TableColumn<>("Status");
		actionCol.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
			@Override
			public String getValue() {
				DuplicateEntryRow entry = cellData.getValue();
				if (entry.entry == null) {
					return "";
				}
				// This KEEP/DELETE text is matched exactly by the cell factory below to choose the
				// colour.
				return entry.isKeep ? "KEEP" : "DELETE";
			}
		});
		actionCol.setMinWidth(100);
		actionCol.setCellFactory(column -> new TableCell<DuplicateEntryRow, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// Cells are reused while scrolling, so empty cells must clear both text and style
				// or they keep an old colour.
				if (empty || item == null) {
					setText(null);
					setStyle("");
				} else {
					setText(item);
					if ("KEEP".equals(item)) {
						setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
					} else {
						setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
					}
				}
			}
		});

		tableView.getColumns().addAll(driverCol, vehicleCol, classCol, runsCol, actionCol);

		// Populate table with all entries (kept and deleted)
		for (DuplicateGroup group : duplicateGroups) {
			tableView.getItems().add(new DuplicateEntryRow(group.entryToKeep, true));
			for (UIEventEntry deleted : group.entriesToDelete) {
				tableView.getItems().add(new DuplicateEntryRow(deleted, false));
			}
			// Add blank row as separator between groups
			tableView.getItems().add(new DuplicateEntryRow(null, false));
		}
		tableView.setItems(FXCollections.observableList(tableView.getItems()));

		// Buttons
		Button applyButton = new Button("Apply Changes");
		// Apply uses the groups captured by this scan without rescanning, so they describe the
		// data as it was when the preview was built.
		applyButton.setOnAction(e -> {
			DuplicateEntryCleaner.applyCleanup(eventState, duplicateGroups);
			StageCloseManager.close(stage);
		});

		Button backButton = new Button("Back");
		// Going back rebuilds the criteria view with fresh checkboxes, so earlier selections are
		// reset to the defaults.
		backButton.setOnAction(e -> showAnalysisView());

		HBox buttonBox = new HBox(10, applyButton, backButton);
		buttonBox.setAlignment(Pos.CENTER);

		vbox.getChildren().addAll(
				title,
				summaryLabel,
				tableView,
				buttonBox
				);

		// Fit-to-width makes the table and summary follow the window width, while tall content
		// scrolls vertically.
		ScrollPane scrollPane = new ScrollPane(vbox);
		scrollPane.setFitToWidth(true);
		root.setCenter(scrollPane);
	}

	/**
	 * Show a dialog indicating no duplicates were found
	 */
	private void showNoDuplicatesDialog() {
		// The dialog lists the selected fields joined by ", ". For example, name plus vehicle
		// number gives "Driver Name, Vehicle Number".
		StringBuilder fieldList = new StringBuilder();
		if (matchByNameCheckBox.isSelected()) {
			fieldList.append("Driver Name, ");
		}
		if (matchByClassCheckBox.isSelected()) {
			fieldList.append("Competition Class, ");
		}
		if (matchByVehicleNumberCheckBox.isSelected()) {
			fieldList.append("Vehicle Number, ");
		}
		// This only trims when something was appended, so an empty list cannot produce a negative
		// length.
		if (fieldList.length() > 0) {
			fieldList.setLength(fieldList.length() - 2); // Remove trailing ", "
		}

		AlertHelper.showInfo("No Duplicates Found", "No duplicate entries",
				"No duplicate entries were found based on matching: " + fieldList + ".\n" +
						"All entries appear to be unique.");
	}

	/**
	 * Helper class to represent a row in the preview table
	 */
	private static class DuplicateEntryRow {

		/**
		 * A null entry marks a blank separator row between groups.
		 */
		private final UIEventEntry entry;
		/**
		 * This is true only for a group's entryToKeep row.
		 */
		private final boolean isKeep;

		public DuplicateEntryRow(UIEventEntry entry, boolean isKeep) {
			this.entry = entry;
			this.isKeep = isKeep;
		}
	}
}
