/*
 * Builds and shows a fixed About dialog entirely inside the constructor, so creating an instance
 * is what opens the window and no reference needs to be kept. A bold title, a version line read
 * from VersionProvider, a wrapped description, wrapped contact text and a Close button are stacked
 * and centered in one padded VBox inside a 400 by 300 scene.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.VersionProvider;
import com.dormerix.timer.ui.ShortcutManager;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class AboutWindow {
    public AboutWindow() {
        Stage stage = new Stage();
        BorderPane root = new BorderPane();
        VBox vbox = new VBox(10); // 10px spacing between elements
        vbox.setAlignment(Pos.CENTER);
        vbox.setPadding(new Insets(20)); // Add some padding around the content
        Scene scene = new Scene(root, 400, 300);

        Text titleText = new Text("Sideways Data Timer");
        titleText.setFont(Font.font("Arial", FontWeight.BOLD, 20));

        Label versionLabel = new Label(String.format("Version: %s", VersionProvider.getVersion()));

        Label descriptionLabel = new Label("The Sideways Data Timer is a hybrid offline/online system with combined registration and live timing capabilities.");
        // Wrapping lets the long description break across lines inside the padded 400-pixel window
        // instead of being cut short with an ellipsis.
        descriptionLabel.setWrapText(true);

        Label contactLabel = new Label("Contact us at:\n" +
                "Email: support@timing-app.example\n" +
                "Phone: +1 555 010 0199");
        contactLabel.setWrapText(true);

        Button closeButton = new Button("Close");
        // The button closes through StageCloseManager, whereas the Escape shortcut below calls
        // Stage.close directly.
        closeButton.setOnAction(e -> StageCloseManager.close(stage));

        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.add(new ShortcutManager.Shortcut(
                new KeyCodeCombination(KeyCode.ESCAPE),
                "Close",
                stage::close
        ));

        // Add all components to the VBox
        vbox.getChildren().addAll(
                titleText,
                versionLabel,
                descriptionLabel,
                contactLabel,
                closeButton
        );

        // Set the VBox as the center of the BorderPane
        root.setCenter(vbox);

        stage.setTitle("About DormeRix");
        stage.setScene(scene);
        stage.show();
        // Centering is queued with runLater, so it runs on the FX thread only after show() and the
        // rest of the constructor have completed.
        Platform.runLater(stage::centerOnScreen);
    }
}
