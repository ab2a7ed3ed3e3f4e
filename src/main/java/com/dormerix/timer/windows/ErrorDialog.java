package com.dormerix.timer.windows;

import com.dormerix.timer.ui.AlertHelper;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;

/**
 * ErrorDialog presents a message to the user in a small window with an OK button, and the input text in the content.
 */
public class ErrorDialog
{
    /**
     * Only the most recent alert is tracked; hideLast closes it.
     */
    private static Alert errorAlert;

    public static void showAndWait(String title, String headerText, String input)
    {
        // An earlier alert still showing stays open: hiding it from under its showAndWait while
        // this one waits stops the program from responding.
        errorAlert = AlertHelper.createAlert(Alert.AlertType.ERROR);
        errorAlert.setTitle(title);
        errorAlert.setHeaderText(headerText);
        
        Label label = new Label(input);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        errorAlert.getDialogPane().setContent(label);

        // Blocks until the user closes the alert; toFront runs only after that. The alert is held
        // here, since hideLast may clear the field while it waits.
        Alert alert = errorAlert;
        alert.showAndWait();
        alert.getDialogPane().toFront();
    }

    public static void hideLast()
    {
        if (errorAlert != null)
        {
            errorAlert.hide();
            errorAlert = null;
        }
    }
}
