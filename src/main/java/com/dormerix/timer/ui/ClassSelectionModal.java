/*
 * Builds the whole Stage in the constructor. show() only displays it and does not wait, so the
 * result arrives later through onConfirm. checkBoxes is filled in the same order as classes, and
 * the OK handler relies on that shared index to map each box back to its class. A box starts
 * ticked when selectedIds contains that class's id.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompClass;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Modal picker with a checkbox per class. OK reports the checked class ids, in class order, as a
 * new list; Cancel or closing reports nothing.
 */
public class ClassSelectionModal {
    private final Stage stage = new Stage();

    public ClassSelectionModal(Stage owner, List<UICompClass> classes, List<ID> selectedIds, Callback<List<ID>> onConfirm) {
        // Without an owner the stage is neither owned nor window-modal, so other windows stay
        // usable while it is open.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }

        List<CheckBox> checkBoxes = new ArrayList<>(classes.size());
        VBox list = new VBox(5);
        list.setPadding(new Insets(10));
        for (UICompClass compClass : classes) {
            CheckBox checkBox = new CheckBox(compClass.toString());
            checkBox.setSelected(selectedIds.contains(compClass.getId()));
            checkBoxes.add(checkBox);
            list.getChildren().add(checkBox);
        }

        Button selectAll = new Button("Select All");
        selectAll.setOnAction(e -> checkBoxes.forEach(c -> c.setSelected(true)));
        Button selectNone = new Button("Select None");
        selectNone.setOnAction(e -> checkBoxes.forEach(c -> c.setSelected(false)));
        HBox selectButtons = new HBox(10, selectAll, selectNone);

        Button ok = new Button("OK");
        // Enter fires OK and Escape fires Cancel, through the default and cancel button flags.
        ok.setDefaultButton(true);
        ok.setOnAction(e -> {
            List<ID> result = new ArrayList<>();
            // Index i is the box created for classes.get(i). For example, boxes ticked at 0 and 2
            // of three classes give those two ids in that order.
            for (int i = 0; i < classes.size(); i++) {
                if (checkBoxes.get(i).isSelected()) {
                    result.add(classes.get(i).getId());
                }
            }
            // The stage closes before onConfirm runs. A fresh list is built on each press, so
            // later changes to the boxes never reach an earlier result.
            stage.close();
            onConfirm.call(result);
        });
        Button cancel = new Button("Cancel");
        cancel.setCancelButton(true);
        cancel.setOnAction(e -> stage.close());
        HBox buttons = new HBox(10, ok, cancel);
        buttons.setAlignment(Pos.CENTER);

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        root.setTop(selectButtons);
        // The list scrolls when there are more classes than fit in the 350x450 scene.
        root.setCenter(new ScrollPane(list));
        root.setBottom(buttons);
        BorderPane.setMargin(buttons, new Insets(10, 0, 0, 0));

        stage.setTitle("Select Classes");
        stage.setScene(new Scene(root, 350, 450));
    }

    public void show() {
        stage.show();
    }
}
