/*
 * Builds a text-entry dialog whose result is the field's text when OK is pressed and null for
 * Cancel or any other close. When the owner stage has a scene, the dialog is owned but not modal,
 * and the owner's size, position and maximized flag, captured at construction, are put back once
 * the dialog hides.
 */
package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

// TextPromptDialog subclasses Dialog<String>.
// Will return the string in the text prompt when OK is pressed.
public class TextPromptDialog extends Dialog<String> {

    public TextPromptDialog(String title, String header, String tfPlaceholder) {
        // Uses the owner stage from StageProvider; if that is null or has no scene yet, the dialog
        // gets no owner, keeps Dialog's default modality and skips geometry restoring.
        this(title, header, tfPlaceholder, StageProvider.getOwnerStage());
    }

    public TextPromptDialog(String title, String header, String tfPlaceholder, Stage ownerStage) {
        this.setTitle(title);
        this.setHeaderText(header);

        // Manage the lifecycle ourselves instead of being modal.
        if (ownerStage != null && ownerStage.getScene() != null) {
            this.initOwner(ownerStage);
            this.initModality(Modality.NONE);

            // Instead of being modal, restore the origin stage state upon close. 
            double origWidth = ownerStage.getWidth();
            double origHeight = ownerStage.getHeight();
            double origX = ownerStage.getX();
            double origY = ownerStage.getY();
            boolean maximized = ownerStage.isMaximized();
            // The geometry is captured when the dialog is constructed, not when it is shown.
            // Restoring is queued with runLater so it runs after the hide has been processed, then
            // the owner is focused and raised.
            this.setOnHidden(event -> {            
                Platform.runLater(() -> {
                    if (maximized) {
                        ownerStage.setMaximized(true);
                    } else {
                        ownerStage.setWidth(origWidth);
                        ownerStage.setHeight(origHeight);
                        ownerStage.setX(origX);
                        ownerStage.setY(origY);
                    }

                    ownerStage.requestFocus();
                    ownerStage.toFront();
                });
            });
        }

        // OK serves as the submit button. The result converter compares against this same constant
        // by identity, so only OK yields the text and Cancel yields null.
        ButtonType loginButtonType = ButtonType.OK;
        this.getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);

        TextField textField = new TextField();
        textField.setPromptText(tfPlaceholder);

        VBox vbox = new VBox();
        ObservableList<Node> children = vbox.getChildren();
        children.add(textField);
        this.getDialogPane().setContent(vbox);
        
        this.setResultConverter(dialogButton -> {
            if (dialogButton == loginButtonType) {
                return textField.getText();
            }
            return null;
        });
        
        // Focus the text field once the dialog is shown
        Platform.runLater(() -> textField.requestFocus());
    }


}
