/*
 * The constructor builds and shows a window for a running OnSiteServer. It shows the server's URL
 * in a read-only field sized to that text, and a live list of the server's log lines. A Close
 * button closes the stage through StageCloseManager.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.server.OnSiteServer;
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
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ServerStatusWindow {
    public ServerStatusWindow(OnSiteServer server) {
        Stage stage = StageProvider.createStage();
        BorderPane parent = new BorderPane();
        Label label = new Label("The server is now running. You can share the below URL to access timing on your local network.");
        parent.setTop(label);
        List<FormField> fields = new ArrayList<>(1);
        String url = server.getURL();
        TextField serverUrl = new TextField(url);
        serverUrl.setEditable(false);
        // An off-screen Text set in the field's font measures the URL; the field's width is that
        // measurement plus 20 pixels, so the URL is not cut off.
        Text text = new Text(url);
        text.setFont(serverUrl.getFont());
        text.applyCss();
        serverUrl.setPrefWidth(text.getLayoutBounds().getWidth() + 20);
        fields.add(new FormField("Server URL", serverUrl, null));
        SimpleForm serverurlForm = new SimpleForm(fields);
        ListView<String> logs = new ListView<>();
        // setItems uses the server's observable list itself, so lines the server adds appear in
        // the view without any refresh here.
        logs.setItems(server.logs);
        
        // The URL form sits 10 pixels above a labelled log list; the label and the list are 5
        // pixels apart.
        VBox centerContainer = new VBox(10, new Node[]{serverurlForm, new VBox(5, new Node[]{new Label("Logs"), logs})});
        parent.setCenter(centerContainer);
        Button close = new Button("Close");
        close.setOnAction((e) -> {
            StageCloseManager.close(stage);
        });
        HBox bottomPanel = new HBox(10, new Node[]{close});
        // Top padding separates the Close button from the log list above it.
        bottomPanel.setPadding(new Insets(10, 0, 0, 0));
        parent.setBottom(bottomPanel);
        parent.setPadding(new Insets(10));
        Scene scene = new Scene(parent);
        stage.setTitle("Server Started");
        stage.setScene(scene);
        stage.show();
        Platform.runLater(stage::centerOnScreen);
    }
}
