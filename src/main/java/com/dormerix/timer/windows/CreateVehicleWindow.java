/*
 * A small window collects color, year, make and model for a new vehicle and hands a UIVehicle with
 * a local ID to the caller's callback. Typing in the year field is filtered to digits. Both the
 * Add button and Enter run save, which parses the year or leaves it null when blank. A parse
 * failure shows an error and keeps the window open; on success the stage closes before the
 * callback runs.
 */
package com.dormerix.timer.windows;

import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.timer.Callback;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class CreateVehicleWindow {

	private final Stage stage;
	private final TextField colorField;
	private final TextField makeField;
	private final TextField modelField;
	private final TextField yearField;
	/**
	 * The callback is invoked only by a successful save. Cancel closes the window without calling
	 * it.
	 */
	private final Callback<UIVehicle> cb;

	public CreateVehicleWindow(Callback<UIVehicle> cb) {
		this.cb = cb;
		stage = new Stage();
		HBox buttons = new HBox(10);
		Button addButton = new Button("Add");
		Button cancelButton = new Button("Cancel");
		buttons.getChildren().addAll(addButton, cancelButton);

		VBox vbox = new VBox(10);
		Label colorLabel = new Label("Color:");
		colorField = new TextField();
		vbox.getChildren().addAll(colorLabel, colorField);

		Label yearLabel = new Label("Year:");
		yearField = new TextField();
		// The filter checks only the text being inserted, so a whole paste like "20a4" is
		// rejected. Deletions have empty text, which matches \d* and is allowed.
		UnaryOperator<TextFormatter.Change> filter = change -> {
			String newText = change.getText();
			if (newText.matches("\\d*")) {
				return change;
			}
			return null;
		};
		yearField.setTextFormatter(new TextFormatter<>(filter));
		vbox.getChildren().addAll(yearLabel, yearField);

		Label makeLabel = new Label("Make:");
		makeField = new TextField();
		vbox.getChildren().addAll(makeLabel, makeField);

		Label modelLabel = new Label("Model:");
		modelField = new TextField();
		vbox.getChildren().addAll(modelLabel, modelField);
		vbox.getChildren().addAll(buttons);
		BorderPane panel = new BorderPane();
		panel.setCenter(vbox);
		panel.setPadding(new Insets(10));
		Scene scene = new Scene(panel, 400, 300);
		ShortcutManager shortcuts = new ShortcutManager(scene);
		// Enter saves from whichever field has focus, the same as clicking Add.
		shortcuts.add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ENTER), "Save", this::save));
		addButton.setOnAction(e -> save());
		cancelButton.setOnAction(e -> StageCloseManager.close(stage));
		stage.setTitle("Create Vehicle");
		stage.setScene(scene);
	}

	private void save() {
		CreateVehicleSchema createObject = new CreateVehicleSchema();
		createObject.color(colorField.getText());
		createObject.make(makeField.getText());
		createObject.model(modelField.getText());

		// Validate year field
		Integer year = null;
		// A blank year stays null. A digits-only value can still overflow int, such as
		// "99999999999", and that lands in the catch below.
		if (!yearField.getText().isEmpty()) {
			try {
				year = Integer.parseInt(yearField.getText());
			} catch (NumberFormatException e) {
				showErrorDialog("Invalid Vehicle Year",
						"Please enter a valid year (e.g., 2024).\nThe value '" +
								yearField.getText() + "' is not a valid number.");
				yearField.requestFocus();
				return;
			}
		}
		createObject.year(year);

		// The vehicle gets a locally created ID rather than one supplied by the caller.
		UIVehicle vehicle = new UIVehicle(createObject, ID.createLocal());
		// The stage is closed first, so the callback runs after this window has gone.
		StageCloseManager.close(stage);
		cb.call(vehicle);
	}

	private void showErrorDialog(String title, String message) {
		// The alert is shown with a null header, so the message carries all the detail.
		AlertHelper.showError(title, null, message);
	}

	public void showWindow() {
		stage.show();
		// toFront raises the stage above other windows, and centering is deferred until after show
		// returns.
		stage.toFront();
		Platform.runLater(() -> stage.centerOnScreen());
	}

}
