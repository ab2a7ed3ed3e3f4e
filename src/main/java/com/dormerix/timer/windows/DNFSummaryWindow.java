/*
 * Builds and immediately shows a JavaFX window that stacks one titled table per DNF summary, each
 * row giving an entry's readable text and its DNF count. The constructor does all the work. With
 * adding true the window is a confirmation: "Apply Changes" runs the supplied callback and then
 * closes, and "Cancel" closes without running it. Otherwise it is a read-only report with a single
 * Close button. Escape closes the stage in either mode.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.state.DNFFiller;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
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

public class DNFSummaryWindow {

    public DNFSummaryWindow(EventState eventState, List<DNFFiller.DNFSummary> dnfSummaries) {
        // Report mode: no callback is needed because only the Close button is built.
        this(eventState, dnfSummaries, false, null);
    }
    public DNFSummaryWindow(EventState eventState, List<DNFFiller.DNFSummary> dnfSummaries, boolean adding, Runnable afterAccept) {
        Stage stage = new Stage();

        BorderPane root = new BorderPane();
        VBox vbox = new VBox(10);
        vbox.setAlignment(Pos.CENTER);
        vbox.setPadding(new Insets(20));

        Scene dnfAutoFillWindow = new Scene(root, 600, 400);
        // adding selects future-tense wording because the DNFs have not been applied yet when the
        // window asks for confirmation.
        String sDesc = adding ? "The following DNFs will be added:" : "The following DNFs were automatically added:";
        Text headline = new Text(sDesc);
        headline.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        vbox.getChildren().add(headline);

        // Escape calls stage.close directly, while the buttons below close through
        // StageCloseManager.
        new ShortcutManager(dnfAutoFillWindow)
                .add(new ShortcutManager.Shortcut(new KeyCodeCombination(KeyCode.ESCAPE), "Close", stage::close));

        // Each summary gets its own label and table, appended in list order; an empty list leaves
        // only the headline and the buttons.
        for (DNFFiller.DNFSummary dnfSummary : dnfSummaries) {
            VBox subSummary = new VBox(10);
            subSummary.getChildren().add(new Label(dnfSummary.title));

            TableView<DNFFiller.DNFSummaryForEntry> table = new TableView<>();
            TableColumn<DNFFiller.DNFSummaryForEntry, String> entryCol = new TableColumn<>("Entry");
            // The cell value is an ObservableValueBase that computes its text each time getValue
            // is called and never fires a change event, so a later change to the entry is not
            // pushed to the cell.
            entryCol.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    return cellData.getValue().entry.toReadable(eventState);
                }
            });
            entryCol.setMinWidth(200);
            table.getColumns().add(entryCol);


            // The column header follows the same adding switch as the headline so the count reads
            // as pending or done.
            TableColumn<DNFFiller.DNFSummaryForEntry, String> finalTimeCol = new TableColumn<>(adding ? "DNFs to Add" : "DNFs Added");
            finalTimeCol.setCellValueFactory(cellData -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    return Integer.toString(cellData.getValue().dnfsAdded);
                }
            });
            finalTimeCol.setMinWidth(50);
            table.getColumns().add(finalTimeCol);

            // FXCollections.observableList wraps the summary's own list, so the table shows that
            // list's rows.
            table.setItems(FXCollections.observableList(dnfSummary.summaryForEntries));
            subSummary.getChildren().add(table);
            vbox.getChildren().add(subSummary);
        }

        if (adding) {
            Button accept = new Button("Apply Changes");
            // The callback runs before the stage closes; a null callback just closes the window,
            // the same as Cancel.
            accept.setOnAction(evt -> {
                if (afterAccept != null) {
                    afterAccept.run();
                }
                StageCloseManager.close(stage);
            });

            Button reject = new Button("Cancel");
            reject.setOnAction(evt -> StageCloseManager.close(stage));

            HBox hb = new HBox(10);
            hb.setAlignment(Pos.CENTER);
            hb.getChildren().addAll(accept, reject);


            vbox.getChildren().add(hb);
        } else {
            Button closeButton = new Button("Close");
            closeButton.setOnAction(evt -> StageCloseManager.close(stage));
            vbox.getChildren().add(closeButton);
        }

        root.setCenter(vbox);

        stage.setTitle("DNF Summary For " + eventState.event.toString());
        stage.setScene(dnfAutoFillWindow);
        stage.show();
        // Centering is queued with runLater so it runs after show has returned, instead of during
        // construction.
        Platform.runLater(stage::centerOnScreen);
    }
}
