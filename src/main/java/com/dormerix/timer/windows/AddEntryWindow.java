package com.dormerix.timer.windows;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.PrevEntryInfoSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.mainwindow_components.cells.TextIntegerFieldCellFactory;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.CompClassOptionsProvider;
import com.dormerix.timer.ui.PaymentOptionsProvider;
import com.dormerix.timer.ui.ShortcutManager;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;

public class AddEntryWindow {
	private static AddEntryWindow mostRecentInstance;
	private final Stage stage;

	private final TextField entryNumberField;
	private final TextField driverNameField;
	private final TextField coDriverNameField;
	private final ComboBox<String> classSelectionComboBox;
	private final TextField vehicleColorField;
	private final TextField vehicleYearField;
	private final TextField vehicleMakeField;
	private final TextField vehicleModelField;
	private final ComboBox<String> paymentOptionSelectionComboBox;
	private final CheckBox paidCheckBox;
	private final TextArea noteField;
	private final EventState eventState;
	private final Callback<AddEntryResult> cb;
	private final UIEventEntry newEventEntry;
	private final CompClassOptionsProvider compClassOptionsProvider;
	private final PaymentOptionsProvider paymentOptionsProvider;

	// For autofill
	private final ListView<String> competitorNamesList;
	private final Popup competitorNamesPopup;
	private final ListView<String> coDriverNamesList;
	private final Popup coDriverNamesPopup;

	// Vehicle selection
	private final ComboBox<UIVehicle> vehicleSelectionComboBox;
	private final VBox vehicleFormFields;
	private final VBox vehicleSection;
	private CheckBox addNewVehicleCheckBox;
	private CheckBox globalVehicleCheckBox;
	private UIVehicle lastSelectedVehicle;

	// Tracks the competitor selected via the autocomplete dropdown. Set when a
	// driver name is selected from the suggestions list. Used at save time to
	// resolve a vehicle against that specific user's owned vehicles.
	private UICompetitor selectedDriver;

	private Button saveButton;
	private FormField classFormField;

	// Payment option to preselect when the window opens.
	private final Long preSelectedPaymentOptionId;

	public static class AddEntryResult {
		public UIEventEntry newEntry;
		public UIVehicle newVehicle;
		public boolean isNewVehicle;
		public String paymentLinkEmail;
		public String paymentLinkPhone;

		public AddEntryResult(UIEventEntry newEntry, UIVehicle newVehicle, boolean isNewVehicle) {
			this.newEntry = newEntry;
			this.newVehicle = newVehicle;
			this.isNewVehicle = isNewVehicle;
		}

		/**
		 * True when either contact was given in the payment link prompt; both are null on every
		 * other save path.
		 */
		public boolean hasPaymentLink() {
			return paymentLinkEmail != null || paymentLinkPhone != null;
		}
	}

	public AddEntryWindow(EventState eventState, Callback<AddEntryResult> cb) {
		this(eventState, null, cb);
	}

	/**
	 * A payment option ID that has no text in the provider is ignored and nothing is preselected.
	 */
	public AddEntryWindow(EventState eventState, Long preSelectedPaymentOptionId, Callback<AddEntryResult> cb) {
		this.eventState = eventState;
		this.preSelectedPaymentOptionId = preSelectedPaymentOptionId;

		this.stage = new Stage();
		this.cb = cb;

		final BorderPane td = new BorderPane();
		final HBox buttonBar = new HBox(10);

		final VBox statusBar = new VBox(10);
		final VBox allContent = new VBox(20);

		buttonBar.setAlignment(Pos.CENTER);

		statusBar.getChildren().add(buttonBar);

		td.setCenter(allContent);
		td.setBottom(statusBar);

		td.setPadding(new Insets(10));

		final Scene scene = new Scene(td, 730, 550);

		newEventEntry = UIEventEntry.createNew(eventState);

		final ShortcutManager shortcutManager = new ShortcutManager(scene);
		shortcutManager.setAllowHandleInTextInputs(true);

		final List<FormField> formElements = new ArrayList<>();

		entryNumberField = new TextField();
		driverNameField = new TextField();
		coDriverNameField = new TextField();
		classSelectionComboBox = new ComboBox<>();
		vehicleColorField = new TextField();
		vehicleYearField = new TextField();
		vehicleMakeField = new TextField();
		vehicleModelField = new TextField();
		paymentOptionSelectionComboBox = new ComboBox<>();
		paidCheckBox = new CheckBox();
		noteField = new TextArea();
		
		// Initialize autofill components
		competitorNamesList = new ListView<>();
		competitorNamesList.setPrefWidth(300);
		competitorNamesList.setPrefHeight(200);
		
		competitorNamesPopup = new Popup();
		competitorNamesPopup.setAutoHide(true);
		competitorNamesPopup.getContent().add(competitorNamesList);
		
		// Handle key events on the dropdown list
		competitorNamesList.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				String selected = competitorNamesList.getSelectionModel().getSelectedItem();
				if (selected != null) {
					handleDriverNameSelection(selected);
					entryNumberField.requestFocus();
				}
				event.consume();
			} else if (event.getCode() == KeyCode.TAB) {
				// Allow Tab to work normally - let the popup close and move focus
				competitorNamesPopup.hide();
				entryNumberField.requestFocus();
				event.consume();
			}
		});
		
		// Co-Driver autocomplete components
		coDriverNamesList = new ListView<>();
		coDriverNamesList.setPrefWidth(300);
		coDriverNamesList.setPrefHeight(200);
		
		coDriverNamesPopup = new Popup();
		coDriverNamesPopup.setAutoHide(true);
		coDriverNamesPopup.getContent().add(coDriverNamesList);
		
		// Handle key events on the co-driver dropdown list
		coDriverNamesList.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				String selected = coDriverNamesList.getSelectionModel().getSelectedItem();
				if (selected != null) {
					handleCoDriverNameSelection(selected);
					classSelectionComboBox.requestFocus();
				}
				event.consume();
			} else if (event.getCode() == KeyCode.TAB) {
				// Allow Tab to work normally - let the popup close and move focus
				coDriverNamesPopup.hide();
				classSelectionComboBox.requestFocus();
				event.consume();
			}
		});
		
		// Set up autofill listeners
		setupDriverNameAutocomplete();
		
		// Set up co-driver autofill listeners (if co-driver is allowed)
		if (Boolean.TRUE.equals(eventState.event.getType().getAllowsCoDriver())) {
			setupCoDriverNameAutocomplete();
		}

		compClassOptionsProvider = new CompClassOptionsProvider(eventState);
		classSelectionComboBox.setItems(compClassOptionsProvider.compClassesList);

		paymentOptionsProvider = new PaymentOptionsProvider(eventState.event);
		paymentOptionSelectionComboBox.setItems(paymentOptionsProvider.paymentOptions);

		// Pre-select payment option if one was specified
		if (preSelectedPaymentOptionId != null) {
			String paymentOptionText = paymentOptionsProvider.paymentOptionText.get(preSelectedPaymentOptionId);
			if (paymentOptionText != null) {
				paymentOptionSelectionComboBox.getSelectionModel().select(paymentOptionText);
			}
		}

		saveButton = shortcutManager.createButton(
			new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN), 
			"Save & Close", 
			() -> {
				if (saveCurrent()) {
					StageCloseManager.close(stage);
				}
			}
		);
		
		// Add "Save and add another" as an extra shortcut (not a button)
		shortcutManager.add(new ShortcutManager.Shortcut(
			new KeyCodeCombination(KeyCode.ENTER, KeyCombination.ALT_DOWN),
			"Save & Add Another",
			() -> {
				if (saveCurrent()) {
					StageCloseManager.close(stage);
					// The new window becomes the most recent instance through its own constructor.
					new AddEntryWindow(eventState, cb);
				}
			}
		));

		formElements.add(new FormField("Name", driverNameField, null));
		formElements.add(new FormField("Number", entryNumberField, null));

		// Co-Driver field - only shown when allowed
		if (Boolean.TRUE.equals(eventState.event.getType().getAllowsCoDriver())) {
			formElements.add(new FormField("Co-Driver Name", coDriverNameField, null));
		}

		classFormField = new FormField("Class", classSelectionComboBox, null);
		formElements.add(classFormField);

		vehicleColorField.setTooltip(new Tooltip("Vehicle Color"));
		vehicleYearField.setTooltip(new Tooltip("Vehicle Year"));
		vehicleMakeField.setTooltip(new Tooltip("Vehicle Make"));
		vehicleModelField.setTooltip(new Tooltip("Vehicle Model"));

		vehicleColorField.setPrefWidth(75);
		vehicleYearField.setPrefWidth(75);
		vehicleMakeField.setPrefWidth(100);
		vehicleModelField.setPrefWidth(100);

		var allVehicleFormFields = new HBox(10, 
			new VBox(5, new Label("Color"), vehicleColorField),
			new VBox(5, new Label("Year"), vehicleYearField),
			new VBox(5, new Label("Make"), vehicleMakeField),
			new VBox(5, new Label("Model"), vehicleModelField)
		);
		vehicleFormFields = new VBox(5, allVehicleFormFields);

		// Vehicle selection combo box
		vehicleSelectionComboBox = new ComboBox<>();
		vehicleSelectionComboBox.setPromptText("Select existing vehicle");
		vehicleSelectionComboBox.setPrefWidth(300);

		// Set up cell factories for section-aware rendering
		vehicleSelectionComboBox.setCellFactory(param -> new ListCell<UIVehicle>() {
			@Override
			protected void updateItem(UIVehicle item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setDisable(false);
					setMouseTransparent(false);
					setStyle("");
				} else if (item.isSectionHeader()) {
					setText(item.toString());
					setDisable(true);
					setMouseTransparent(true);
					setStyle("-fx-font-weight: bold; -fx-text-fill: gray;");
				} else {
					setText(item.toString());
					setDisable(false);
					setMouseTransparent(false);
					setStyle("");
				}
			}
		});

		// Button cell too (what shows when combo box is collapsed)
		vehicleSelectionComboBox.setButtonCell(new ListCell<UIVehicle>() {
			@Override
			protected void updateItem(UIVehicle item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null || item.isSectionHeader()) {
					setText(null);
				} else {
					setText(item.toString());
				}
			}
		});
		
		// Listen for vehicle selection changes with skip-over and auto-fill
		vehicleSelectionComboBox.setOnAction(e -> {
			UIVehicle selected = vehicleSelectionComboBox.getValue();
			
			// Guard: if section header selected, prevent and restore
			if (selected != null && selected.isSectionHeader()) {
				// Deferred because changing the value inside its own action handler would
				// retrigger the handler mid-event; the previous real vehicle (or null) is
				// restored.
				Platform.runLater(() -> vehicleSelectionComboBox.setValue(lastSelectedVehicle));
				return;
			}
			
			// Track last selection
			lastSelectedVehicle = selected;
			
			// Auto-fill fields when vehicle is selected
			if (selected != null) {
				populateVehicleFields(selected);
			}
		});
		
		// Add vehicle controls
		addNewVehicleCheckBox = new CheckBox("Add new vehicle");
		globalVehicleCheckBox = new CheckBox("Global Vehicle (not tied to competitor)");
		globalVehicleCheckBox.setTooltip(new javafx.scene.control.Tooltip(
			"Unchecked: the new vehicle is added to the selected competitor's account."));
		// Starts locked because add-new mode is off; updateGlobalVehicleCheckboxState decides the
		// state after that.
		globalVehicleCheckBox.setDisable(true); // locked until an existing competitor drives the selection
		
		addNewVehicleCheckBox.setOnAction(e -> {
			boolean isNewMode = addNewVehicleCheckBox.isSelected();
			// Form fields and dropdown are always in opposite enabled states after this toggle.
			vehicleFormFields.setDisable(!isNewMode);
			vehicleSelectionComboBox.setDisable(isNewMode);
			updateGlobalVehicleCheckboxState();
			
			// Clear fields when switching to new mode; if toggled back off, rebuild dropdown for current driver
			if (isNewMode) {
				clearVehicleFields();
			} else if (selectedDriver != null) {
				updateVehicleDropdown(selectedDriver);
			}
		});

		// Initialize vehicle section with combo box and form fields node
		vehicleSection = new VBox(5);
		vehicleSection.getChildren().addAll(
			vehicleSelectionComboBox,
			new HBox(10, addNewVehicleCheckBox, globalVehicleCheckBox),
			vehicleFormFields
		);
		
		// Start with the vehicle fields disabled
		vehicleFormFields.setDisable(true);
		
		// Load all global vehicles at startup so they're available for selection. Use the sectioned
		// builder because the combo's initial load happens before a driver is typed (per-driver
		// vehicles unknown yet). Section headers render bold + non-clickable via cell factory.
		vehicleSelectionComboBox.setItems(
			FXCollections.observableArrayList(UIVehicle.buildSectionedList(null, eventState.globalVehicles))
		);

		formElements.add(new FormField("Vehicle", vehicleSection, "Select existing or add new vehicle."));

		formElements.add(new FormField("Payment", paymentOptionSelectionComboBox, null));
		formElements.add(new FormField("Paid", paidCheckBox, null));
		formElements.add(new FormField("Note", noteField, null));

		final SimpleForm simpleForm = new SimpleForm(formElements);

		classSelectionComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
			// Clears only the red label from a failed save; an empty selection leaves it as is.
			if (newValue != null && !newValue.isEmpty()) {
				classFormField.getLabel().setStyle("");
			}
		});

		// Add all content to allContent
		allContent.getChildren().add(simpleForm);

		// Add buttons
		final Button cancelButton = shortcutManager.createButton(
			new KeyCodeCombination(KeyCode.ESCAPE), 
			"Cancel", 
			() -> {
				// Cancel reports a null result, which callers can tell apart from a saved entry.
				StageCloseManager.close(stage);
				cb.call(null);
			},
			false
		);

		buttonBar.getChildren().addAll(saveButton, cancelButton);

		// Add shortcut status bar
		statusBar.getChildren().add(shortcutManager.createStatusBar("Tip: Up/Down arrows to select in dropdowns."));

		stage.setTitle(String.format("Add Entry for %s", eventState.event.toString()));
		stage.setScene(scene);

		// Set before show so code reacting to the stage appearing already sees this instance.
		mostRecentInstance = this;
		stage.show();

		// Centering is deferred until the stage has been laid out and sized.
		Platform.runLater(() -> {
			stage.centerOnScreen();
		});
		driverNameField.requestFocus();
	}

	private void setupDriverNameAutocomplete() {
		// Listen for driver name field changes
		driverNameField.textProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue == null || newValue.trim().isEmpty()) {
				competitorNamesPopup.hide();
				return;
			}

			// Update the dropdown list with matching names
			updateCompetitorNamesList(newValue);

			// Only show popup if we have matches AND the driver name field still has focus
			if (!competitorNamesList.getItems().isEmpty() && driverNameField.isFocused()) {
				showCompetitorNamesPopup();
			} else {
				competitorNamesPopup.hide();
			}
		});

		// Handle clicking on a dropdown item
		competitorNamesList.setOnMouseClicked(event -> {
			String selected = competitorNamesList.getSelectionModel().getSelectedItem();
			if (selected != null) {
				handleDriverNameSelection(selected);
				entryNumberField.requestFocus();
			}
		});

		// Handle keyboard navigation on name field
		driverNameField.setOnKeyPressed(event -> {
			// Arrow, Enter and Escape only steer the list while the popup shows; otherwise the
			// field keeps its normal key handling.
			if (!competitorNamesPopup.isShowing()) {
				return;
			}

			switch (event.getCode()) {
				case DOWN:
					// Move to next item in dropdown
					int currentIndex = competitorNamesList.getSelectionModel().getSelectedIndex();
					// Stops at the last item instead of wrapping; with nothing selected the index
					// is -1, so Down selects item 0.
					if (currentIndex < competitorNamesList.getItems().size() - 1) {
						competitorNamesList.getSelectionModel().select(currentIndex + 1);
						competitorNamesList.scrollTo(currentIndex + 1);
					}
					event.consume();
					break;
				case UP:
					// Move to previous item in dropdown
					currentIndex = competitorNamesList.getSelectionModel().getSelectedIndex();
					// Up never moves above item 0 and does nothing when nothing is selected.
					if (currentIndex > 0) {
						competitorNamesList.getSelectionModel().select(currentIndex - 1);
						competitorNamesList.scrollTo(currentIndex - 1);
					}
					event.consume();
					break;
				case ENTER:
					// Select the currently highlighted item
					String selected = competitorNamesList.getSelectionModel().getSelectedItem();
					if (selected != null) {
						handleDriverNameSelection(selected);
						entryNumberField.requestFocus();
						event.consume();
					}
					break;
				case TAB:
					// Allow Tab to work normally - just close the dropdown and let focus move
					competitorNamesPopup.hide();
					// Don't consume the event - let the default Tab behavior occur
					break;
				case ESCAPE:
					// Close dropdown
					competitorNamesPopup.hide();
					event.consume();
					break;
			}
		});

		// Listen for focus changes on the name field
		driverNameField.focusedProperty().addListener((obs, oldValue, newValue) -> {
			if (!newValue) {
				// Focus was lost - hide popup after a brief delay to allow list interaction
				new Thread(() -> {
					try {
						Thread.sleep(200);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
					Platform.runLater(() -> {
						// Only hide if focus is still not on the list
						if (!competitorNamesList.isFocused()) {
							competitorNamesPopup.hide();
						}
					});
				}).start();
			} else if (!driverNameField.getText().trim().isEmpty()) {
				// Focus gained - update and show the list
				updateCompetitorNamesList(driverNameField.getText());
				if (!competitorNamesList.getItems().isEmpty()) {
					showCompetitorNamesPopup();
				}
			}
		});
	}

	private void updateCompetitorNamesList(String filterText) {
		ObservableList<String> uniqueNames = FXCollections.observableArrayList();
		String lowerCaseFilter = filterText.toLowerCase();

		// Collect names of all competitors that contain the filter text
		for (UICompetitor competitor : eventState.competitorsById.values()) {
			String name = competitor.getName();
			// Substring match ignoring case, e.g. "ann" matches "Joanne"; competitors with equal
			// names give repeated rows, one per competitor.
			if (name != null && name.toLowerCase().contains(lowerCaseFilter)) {
				uniqueNames.add(name);
			}
		}

		competitorNamesList.setItems(uniqueNames);
		
		// Auto-select the first item for faster keyboard navigation
		if (!uniqueNames.isEmpty()) {
			// Preselecting row 0 lets Enter accept the top match without pressing Down first.
			competitorNamesList.getSelectionModel().select(0);
		}
	}

	/**
	 * With several competitors of the same name, whichever the map yields first is taken; an empty
	 * name always returns null.
	 */
	private UICompetitor findCompetitorByName(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		// Find the first competitor with this name
		for (UICompetitor competitor : eventState.competitorsById.values()) {
			if (name.equals(competitor.getName())) {
				return competitor;
			}
		}
		return null;
	}

	private void autoFillFromCompetitor(UICompetitor competitor) {
		if (competitor == null) {
			return;
		}

		// First, try to use previous entry info
		PrevEntryInfoSchema prevInfo = competitor.getPreviousEntryInfo();
		// Previous entry info wins outright; when present, this event's entries and the
		// competitor's vehicles are never consulted.
		if (prevInfo != null) {
			// Fill in entry number
			Integer vehicleNumber = prevInfo.getVehicleNumber();
			if (vehicleNumber != null) {
				entryNumberField.setText(vehicleNumber.toString());
			}

			// Fill in class
			Long classId = prevInfo.getClassId();
			if (classId != null) {
				// Find the class by ID
				for (UICompClass compClass : eventState.compClasses) {
					// Compare IDs properly using Objects.equals
					if (Objects.equals(compClass.getId().id, classId)) {
						classSelectionComboBox.getSelectionModel().select(compClass.toString());
						break;
					}
				}
			}
		} else {
			// No previous entry info, fall back to the first entry in this event by this competitor
			UIEventEntry mostRecentEntry = null;
			// Takes the first matching entry in list order, matched by exact name.
			for (UIEventEntry entry : eventState.entries) {
				String driverName = entry.getDriverName(eventState);
				if (driverName != null && driverName.equals(competitor.getName())) {
					mostRecentEntry = entry;
					break;
				}
			}

			if (mostRecentEntry != null) {
				Integer vehicleNumber = mostRecentEntry.getVehicleNumber();
				if (vehicleNumber != null) {
					entryNumberField.setText(vehicleNumber.toString());
				}
				
				// Also try to select the same class from that entry
				if (mostRecentEntry.getCompClassId() != null) {
					UICompClass compClass = mostRecentEntry.getCompClass(eventState);
					if (compClass != null) {
						classSelectionComboBox.getSelectionModel().select(compClass.toString());
					}
				}
			} else {
				// Fall back to first available vehicle number from competitor's vehicles
				List<UIVehicle> vehicles = competitor.getVehicles(eventState);
				if (vehicles != null && !vehicles.isEmpty()) {
					// Uses only the first vehicle's number; the class is left untouched on this
					// path.
					Integer vehicleNumber = vehicles.get(0).getNumber();
					if (vehicleNumber != null) {
						entryNumberField.setText(vehicleNumber.toString());
					}
				}
			}
		}
	}

	private void showCompetitorNamesPopup() {
		// Get the absolute position of the driver name field
		double x = driverNameField.localToScreen(0, 0).getX();
		// The popup opens directly below the field, its top at the field's bottom edge in screen
		// coordinates.
		double y = driverNameField.localToScreen(0, 0).getY() + driverNameField.getHeight();
		
		competitorNamesPopup.show(stage, x, y);
	}

	private void setupCoDriverNameAutocomplete() {
		// Listen for co-driver name field changes
		coDriverNameField.textProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue == null || newValue.trim().isEmpty()) {
				coDriverNamesPopup.hide();
				return;
			}

			// Update the dropdown list with matching names
			updateCoDriverNamesList(newValue);

			// Only show popup if we have matches AND the co-driver name field still has focus
			if (!coDriverNamesList.getItems().isEmpty() && coDriverNameField.isFocused()) {
				showCoDriverNamesPopup();
			} else {
				coDriverNamesPopup.hide();
			}
		});

		// Handle clicking on a dropdown item
		coDriverNamesList.setOnMouseClicked(event -> {
			String selected = coDriverNamesList.getSelectionModel().getSelectedItem();
			if (selected != null) {
				handleCoDriverNameSelection(selected);
				classSelectionComboBox.requestFocus();
			}
		});

		// Handle keyboard navigation on co-driver name field
		coDriverNameField.setOnKeyPressed(event -> {
			if (!coDriverNamesPopup.isShowing()) {
				return;
			}

			switch (event.getCode()) {
				case DOWN:
					// Move to next item in dropdown
					int currentIndex = coDriverNamesList.getSelectionModel().getSelectedIndex();
					if (currentIndex < coDriverNamesList.getItems().size() - 1) {
						coDriverNamesList.getSelectionModel().select(currentIndex + 1);
						coDriverNamesList.scrollTo(currentIndex + 1);
					}
					event.consume();
					break;
				case UP:
					// Move to previous item in dropdown
					currentIndex = coDriverNamesList.getSelectionModel().getSelectedIndex();
					if (currentIndex > 0) {
						coDriverNamesList.getSelectionModel().select(currentIndex - 1);
						coDriverNamesList.scrollTo(currentIndex - 1);
					}
					event.consume();
					break;
				case ENTER:
					// Select the currently highlighted item
					String selected = coDriverNamesList.getSelectionModel().getSelectedItem();
					if (selected != null) {
						handleCoDriverNameSelection(selected);
						classSelectionComboBox.requestFocus();
						event.consume();
					}
					break;
				case TAB:
					// Allow Tab to work normally - just close the dropdown and let focus move
					coDriverNamesPopup.hide();
					// Don't consume the event - let the default Tab behavior occur
					break;
				case ESCAPE:
					// Close dropdown
					coDriverNamesPopup.hide();
					event.consume();
					break;
			}
		});

		// Listen for focus changes on the co-driver name field
		coDriverNameField.focusedProperty().addListener((obs, oldValue, newValue) -> {
			if (!newValue) {
				// Focus was lost - hide popup after a brief delay to allow list interaction
				new Thread(() -> {
					try {
						Thread.sleep(200);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
					Platform.runLater(() -> {
						// Only hide if focus is still not on the list
						if (!coDriverNamesList.isFocused()) {
							coDriverNamesPopup.hide();
						}
					});
				}).start();
			} else if (!coDriverNameField.getText().trim().isEmpty()) {
				// Focus gained - update and show the list
				updateCoDriverNamesList(coDriverNameField.getText());
				if (!coDriverNamesList.getItems().isEmpty()) {
					showCoDriverNamesPopup();
				}
			}
		});
	}

	private void updateCoDriverNamesList(String filterText) {
		ObservableList<String> uniqueNames = FXCollections.observableArrayList();
		String lowerCaseFilter = filterText.toLowerCase();

		// Collect names of all competitors that contain the filter text
		for (UICompetitor competitor : eventState.competitorsById.values()) {
			String name = competitor.getName();
			if (name != null && name.toLowerCase().contains(lowerCaseFilter)) {
				uniqueNames.add(name);
			}
		}

		coDriverNamesList.setItems(uniqueNames);
		
		// Auto-select the first item for faster keyboard navigation
		if (!uniqueNames.isEmpty()) {
			coDriverNamesList.getSelectionModel().select(0);
		}
	}
	
	private void autoFillFromCoDriverCompetitor(UICompetitor competitor) {
		// Co-drivers are just names; no further autofill.
	}

	private void handleDriverNameSelection(String selectedName) {
		driverNameField.setText(selectedName);
		competitorNamesPopup.hide();
		UICompetitor driver = findCompetitorByName(selectedName);
		// Set even when no competitor matches, which clears a previous pick and makes a new
		// vehicle global.
		selectedDriver = driver;
		autoFillFromCompetitor(driver);
		// Picking a real driver from the autocomplete ties a new vehicle to that driver
		// by default, so Global Vehicle is unchecked.
		if (driver != null) {
			globalVehicleCheckBox.setSelected(false);
		}
		updateGlobalVehicleCheckboxState();
		// Runs after the checkbox update so add-new mode keeps the dropdown disabled while the
		// list is rebuilt.
		updateVehicleDropdown(driver);
	}

	/** Recompute the enabled state of the Global Vehicle checkbox based on whether "add new" is on
	 *  and whether a driver is currently selected. */
	private void updateGlobalVehicleCheckboxState() {
		if (!addNewVehicleCheckBox.isSelected()) {
			globalVehicleCheckBox.setDisable(true);
			return;
		}
		// Add-new mode: locked-on only when no driver was picked (free-text typed). Once a real
		// driver is selected, the user can choose one end or the other.
		if (selectedDriver == null) {
			// With no picked driver a new vehicle can only be global, so the box is forced on and
			// locked.
			globalVehicleCheckBox.setSelected(true);
			globalVehicleCheckBox.setDisable(true);
		} else {
			globalVehicleCheckBox.setDisable(false);
		}
	}

	private void updateVehicleDropdown(UICompetitor driver) {
		List<UIVehicle> driverVehicles = driver != null ? driver.getVehicles(eventState) : null;
		// Build sectioned list: My Vehicles (when present) + Existing Vehicles
		List<UIVehicle> sectioned = UIVehicle.buildSectionedList(driverVehicles, eventState.globalVehicles);
		javafx.collections.ObservableList<UIVehicle> vehiclesList =
			FXCollections.observableArrayList(sectioned);
		vehicleSelectionComboBox.setItems(vehiclesList);
		
		// In add-new mode, keep dropdown disabled; otherwise enable it when vehicles exist
		if (addNewVehicleCheckBox.isSelected()) {
			vehicleSelectionComboBox.setDisable(true);
			return;
		}
		
		// Preselect first actual vehicle (skip headers)
		UIVehicle firstVehicle = vehiclesList.stream()
			.filter(v -> !v.isSectionHeader())
			.findFirst()
			.orElse(null);
		if (firstVehicle != null) {
			vehicleSelectionComboBox.setDisable(false);
			// Setting the value fires the action handler, which fills the vehicle fields from this
			// vehicle.
			vehicleSelectionComboBox.setValue(firstVehicle);
		} else {
			// No vehicles; force add-new mode UI
			vehicleSelectionComboBox.getSelectionModel().clearSelection();
			lastSelectedVehicle = null;
			vehicleSelectionComboBox.setDisable(true);
			vehicleFormFields.setDisable(false);
		}
	}
	
	private void populateVehicleFields(UIVehicle vehicle) {
		// Auto-fill color, year, make, model from selected vehicle
		if (vehicle != null) {
			vehicleColorField.setText(vehicle.getColor() != null ? vehicle.getColor() : "");
			vehicleYearField.setText(vehicle.getYear() != null ? vehicle.getYear().toString() : "");
			vehicleMakeField.setText(vehicle.getMake() != null ? vehicle.getMake() : "");
			vehicleModelField.setText(vehicle.getModel() != null ? vehicle.getModel() : "");
		}
	}
	
	private void clearVehicleFields() {
		// Clear vehicle field inputs
		vehicleColorField.clear();
		vehicleYearField.clear();
		vehicleMakeField.clear();
		vehicleModelField.clear();
	}

	private void handleCoDriverNameSelection(String selectedName) {
		coDriverNameField.setText(selectedName);
		coDriverNamesPopup.hide();
		UICompetitor coDriver = findCompetitorByName(selectedName);
		autoFillFromCoDriverCompetitor(coDriver);
	}

	private void showCoDriverNamesPopup() {
		// Get the absolute position of the co-driver name field
		double x = coDriverNameField.localToScreen(0, 0).getX();
		double y = coDriverNameField.localToScreen(0, 0).getY() + coDriverNameField.getHeight();
		
		coDriverNamesPopup.show(stage, x, y);
	}

	/**
	 * Validates and saves the current entry.
	 * @return true if save was successful, false if validation failed, the user cancelled,
	 *         or a payment link prompt was opened
	 */
	private boolean saveCurrent() {
		// Validate that a class is selected (required)
		String compClassName = classSelectionComboBox.getSelectionModel().getSelectedItem();
		if (compClassName == null || compClassName.isEmpty()) {
			showErrorDialog("Class Required", 
				"Please select a class for this entry.");
			classFormField.getLabel().setStyle("-fx-text-fill: red;");
			classSelectionComboBox.requestFocus();
			return false;
		}

		// The raw text is kept alongside the parsed number and both are stored on the entry.
		String vehicleNumberText = TextIntegerFieldCellFactory.prepareRawValue(entryNumberField.getText());
		Integer vehicleNumber = TextIntegerFieldCellFactory.getValue(vehicleNumberText);

		// Validate that a number is entered (required)
		if (vehicleNumber == null) {
			showErrorDialog("Number Required", 
				"Please enter a valid entry number.");
			entryNumberField.requestFocus();
			return false;
		}

		// Check for duplicate driver name + number combination
		String driverName = driverNameField.getText();
		
		// Every matching earlier entry brings its own prompt, so two prior duplicates ask twice;
		// declining any one aborts the save before the entry is changed.
		for (UIEventEntry prevEntry : eventState.entries) {
			String prevName = prevEntry.getDriverName(eventState);
			if (prevName != null) {
				prevName = prevName.toLowerCase();
			}
			// Only warn if BOTH number and name match
			if (Objects.equals(prevEntry.getVehicleNumber(), vehicleNumber) && 
				Objects.equals(prevName, driverName.toLowerCase())) {
				boolean proceed = AlertHelper.confirm(
					"Confirm Duplicate Entry",
					String.format("Duplicate For #%s %s", vehicleNumber, driverName),
					String.format("There is already an entry with the number %s and name %s.\nContinue and add another with the same name and number?",
						vehicleNumber, driverName),
					stage
				);

				if (!proceed) {
					return false;
				}
			}
		}

		// The entry object is built once per window and set in place, so a save that fails later
		// (bad year, payment prompt) has already written these fields onto it.
		newEventEntry.setVehicleNumber(vehicleNumberText, vehicleNumber);
		newEventEntry.setDriverName(driverName);
		// Persist the competitor ID if the user picked an existing competitor from the dropdown.
		// Otherwise driverId stays null.
		if (this.selectedDriver != null) {
			// The driver ID is only ever set, never cleared here, so it follows the last picked
			// suggestion even if the name text was edited afterward.
			newEventEntry.setDriverId(this.selectedDriver.getId());
		}
		if (Boolean.TRUE.equals(eventState.event.getType().getAllowsCoDriver())) {
			newEventEntry.setCoDriverName(coDriverNameField.getText());
		}
		ID classId = compClassOptionsProvider.getIdFromText(classSelectionComboBox.getSelectionModel().getSelectedItem());
		newEventEntry.setCompClassId(classId);
		
		// Handle vehicle selection/creation
		UIVehicle vehicleToUse = null;
		boolean isNewVehicle = false;
		
		UIVehicle selectedVehicle = vehicleSelectionComboBox.getValue();
		// The dropdown value counts only while the form fields are disabled; once add-new mode or
		// the no-vehicles path enables them, the fields win even if a combo value is still set.
		if (selectedVehicle != null && vehicleFormFields.isDisabled()) {
			// Use selected vehicle from dropdown (fields are disabled, vehicle is selected)
			vehicleToUse = selectedVehicle;
			newEventEntry.setVehicleId(selectedVehicle.getId());
			isNewVehicle = false;
		} else {
			// Create new vehicle from form fields (add new checkbox is checked or fields enabled)
			if (!vehicleColorField.getText().isBlank() || 
				!vehicleMakeField.getText().isBlank() || 
				!vehicleModelField.getText().isBlank() || 
				!vehicleYearField.getText().isBlank()) {
				
				// Build the create request. competitorId is set from the autocomplete selection only when
				// a driver was picked AND Global Vehicle isn't ticked. Otherwise competitorId stays null
				// and the vehicle is global.
				CreateVehicleSchema schema = new CreateVehicleSchema();
				schema.color(vehicleColorField.getText());
				schema.make(vehicleMakeField.getText());
				schema.model(vehicleModelField.getText());
				Integer year = null;
				// Only an empty year skips parsing; a year of spaces reaches parseInt and fails,
				// so the whole save is aborted with focus on the year field.
				if (!vehicleYearField.getText().isEmpty()) {
					try {
						year = Integer.parseInt(vehicleYearField.getText());
					} catch (NumberFormatException ex) {
						showErrorDialog("Invalid Vehicle Year", 
							"Please enter a valid year (e.g., 2024).\nThe value '" + vehicleYearField.getText() + "' is not a valid number.");
						vehicleYearField.requestFocus();
						return false;
					}
				}
				schema.year(year);

				// The new vehicle is tied to a competitor only when a driver was picked from the
				// suggestions and Global Vehicle is unchecked; typed names that match no pick
				// always give a global vehicle.
				Long resolvedCompetitorId = (!globalVehicleCheckBox.isSelected() && this.selectedDriver != null)
					? this.selectedDriver.getId().id
					: null;
				if (resolvedCompetitorId != null) {
					schema.competitorId(resolvedCompetitorId);

					// Reuse an existing vehicle of this driver with matching fields instead of
					// creating a near-duplicate.
					UIVehicle existingTwin = eventState.findDuplicateForCompetitor(this.selectedDriver.getId(), schema);
					if (existingTwin != null) {
						vehicleToUse = existingTwin;
						newEventEntry.setVehicleId(existingTwin.getId());
						isNewVehicle = false;
					}
				}

				// Reached when the vehicle is global, or when no twin was found for the selected
				// driver.
				if (vehicleToUse == null) {
					// A local ID marks a vehicle not yet known to the event; the callback sees
					// isNewVehicle true for it.
					vehicleToUse = new UIVehicle(schema, ID.createLocal());
					newEventEntry.setVehicleId(vehicleToUse.getId());
					isNewVehicle = true;
				}
			}
		}

		// Handle payment
		String paymentOptionText = paymentOptionSelectionComboBox.getSelectionModel().getSelectedItem();
		Long paymentOptionId = paymentOptionsProvider.getIdFromText(paymentOptionText);
		newEventEntry.setPaymentOptionId(paymentOptionId);

		newEventEntry.setIsPaid(paidCheckBox.isSelected());
		
		if (!noteField.getText().isEmpty()) {
			newEventEntry.setNote(noteField.getText());
		}

		AddEntryResult result = new AddEntryResult(newEventEntry, vehicleToUse, isNewVehicle);

		// Online payment options prompt for a payment link first
		if (paymentOptionsProvider.isOnlinePaymentById(paymentOptionId)) {
			showPaymentLinkPrompt(result);
			return false; // Don't close the form yet
		}

		// Normal save without payment link
		cb.call(result);
		return true;
	}

	private void showPaymentLinkPrompt(AddEntryResult result) {
		// Create a simple dialog to get email/phone for payment link
		Stage promptStage = StageProvider.createStage();
		StageProvider.configureAsModal(promptStage);
		promptStage.setTitle("Send Payment Link");

		VBox content = new VBox(10);
		content.setPadding(new Insets(15));

		Label label = new Label("Enter the driver's email or phone number\n(at least one required):");
		
		TextField emailField = new TextField();
		emailField.setPromptText("Email");
		
		TextField phoneField = new TextField();
		phoneField.setPromptText("Phone");

		HBox buttons = new HBox(10);
		buttons.setAlignment(Pos.CENTER);

		Button sendButton = new Button("Send");
		Button skipButton = new Button("Skip");

		sendButton.setOnAction(e -> {
			// Blank or all-space input counts as absent; at least one of email or phone must
			// remain.
			String email = emailField.getText().trim().isEmpty() ? null : emailField.getText().trim();
			String phone = phoneField.getText().trim().isEmpty() ? null : phoneField.getText().trim();

			if (email == null && phone == null) {
				AlertHelper.showError(
					"Validation",
					null,
					"Please enter at least an email or phone number.",
					promptStage
				);
				return;
			}

			result.paymentLinkEmail = email;
			result.paymentLinkPhone = phone;

			// The callback runs before this window closes, so a failing callback leaves the entry
			// form open.
			StageCloseManager.close(promptStage);
			cb.call(result);
			StageCloseManager.close(stage);
		});

		skipButton.setOnAction(e -> {
			StageCloseManager.close(promptStage);
			// Skip saves the entry with both link fields null, so hasPaymentLink is false.
			cb.call(result); // Save without sending payment link
			StageCloseManager.close(stage);
		});

		buttons.getChildren().addAll(sendButton, skipButton);
		content.getChildren().addAll(label, new Label("Email:"), emailField, new Label("Phone:"), phoneField, buttons);

		Scene scene = new Scene(content, 350, 250);
		promptStage.setScene(scene);
		promptStage.show();
		
		Platform.runLater(() -> {
			promptStage.centerOnScreen();
			emailField.requestFocus();
		});
	}

	private void showErrorDialog(String title, String message) {
		AlertHelper.showError(title, null, message, stage);
	}

	// Accessors
	public Stage getStage() { return stage; }
	public TextField getDriverNameField() { return driverNameField; }
	public TextField getEntryNumberField() { return entryNumberField; }
	public ComboBox<String> getClassSelectionComboBox() { return classSelectionComboBox; }
	public ComboBox<UIVehicle> getVehicleSelectionComboBox() { return vehicleSelectionComboBox; }
	public CheckBox getPaidCheckBox() { return paidCheckBox; }
	public ComboBox<String> getPaymentOptionSelectionComboBox() { return paymentOptionSelectionComboBox; }
	public Button getSaveButton() { return saveButton; }
	public TextField getVehicleColorField() { return vehicleColorField; }
	public TextField getVehicleYearField() { return vehicleYearField; }
	public TextField getVehicleMakeField() { return vehicleMakeField; }
	public TextField getVehicleModelField() { return vehicleModelField; }
	
	// Most recently opened instance
	public static AddEntryWindow getMostRecentInstance() { return mostRecentInstance; }
	
	// Whether the window is showing
	public boolean isShowing() { return stage != null && stage.isShowing(); }
	
	// Method to enable new vehicle mode for testing
	public void enableNewVehicleModeForTesting() {
		vehicleFormFields.setDisable(false);
		vehicleSelectionComboBox.setDisable(true);
	}
}
