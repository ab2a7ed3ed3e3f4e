/*
 * The constructor builds and shows a window with the given server URL in a read-only field laid
 * out by SimpleForm, plus a Close button that closes the stage through StageCloseManager.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ServerStartedWindow {
    public ServerStartedWindow(String url) {
        Stage stage = StageProvider.createStage();
        BorderPane parent = new BorderPane();
        Label label = new Label("The server is now running. You can share the below URL to access timing on your local network.");
        parent.setTop(label);
        List<FormField> fields = new ArrayList<>(1);
        TextField serverUrl = new TextField(url);
        serverUrl.setEditable(false);
        // An off-screen Text set in the field's font measures the URL, so the field can be sized
        // to fit the whole URL. The extra 20 pixels leave room around the text inside the field.
        Text text = new Text(url);
        text.setFont(serverUrl.getFont());
        text.applyCss();
        serverUrl.setPrefWidth(text.getLayoutBounds().getWidth() + 20);
        fields.add(new FormField("Server URL", serverUrl, null));
        SimpleForm serverurlForm = new SimpleForm(fields);
        parent.setCenter(serverurlForm);
        Button close = new Button("Close");
        close.setOnAction((e) -> {
            StageCloseManager.close(stage);
        });
        // The Close button sits alone in the bottom row, 10 pixels spacing applying only if more
        // buttons are added.
        HBox hBox = new HBox(10, new Node[]{close});
        parent.setBottom(hBox);
        parent.setPadding(new Insets(10));
        Scene scene = new Scene(parent);
        stage.setTitle("Server Started");
        stage.setScene(scene);
        stage.show();
        // Centering is queued to run after show has returned.
        Platform.runLater(stage::centerOnScreen);
    }
}
