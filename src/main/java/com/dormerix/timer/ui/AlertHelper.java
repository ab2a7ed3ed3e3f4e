/*
 * Every public method ends in one of the two createAlert forms, then fill sets the title, header
 * and content, and the show and confirm methods block in showAndWait until the box is closed. The
 * shorter overloads pass null for the header, the owner or both. A null owner sends the alert
 * through StageProvider.configureDialog, and a given owner only gets initOwner.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.StageProvider;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * Creates alerts that open over the current owner stage (see StageProvider) and shows the common
 * confirm, info, warning and error boxes. A null header leaves the alert without a header.
 */
public class AlertHelper {

    public static Alert createAlert(Alert.AlertType type) {
        Alert alert = new Alert(type);
        // StageProvider sets the alert up before it is returned, which gives the owner-less forms
        // their owner stage.
        StageProvider.configureDialog(alert);
        return alert;
    }

    /**
     * Opens over the given stage; a null stage falls back to the current owner stage.
     */
    public static Alert createAlert(Alert.AlertType type, Stage owner) {
        if (owner == null) {
            return createAlert(type);
        }
        // This branch skips StageProvider.configureDialog, so an explicit owner gets initOwner and
        // nothing else from StageProvider.
        Alert alert = new Alert(type);
        alert.initOwner(owner);
        return alert;
    }

    public static Alert createAlert(Alert.AlertType type, String title, String header, String content) {
        return fill(createAlert(type), title, header, content);
    }

    /**
     * Shared by every show and confirm method. It returns the same alert, so a call can chain
     * straight into showAndWait.
     */
    private static Alert fill(Alert alert, String title, String header, String content) {
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        return alert;
    }

    /**
     * Shows an OK/Cancel confirmation and waits for it.
     * @return true only when OK was clicked
     */
    public static boolean confirm(String title, String header, String content, Stage owner) {
        Optional<ButtonType> result = fill(createAlert(Alert.AlertType.CONFIRMATION, owner), title, header, content).showAndWait();
        // Any result other than OK, including an empty Optional when no button result is set,
        // gives false.
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    public static boolean confirm(String title, String header, String content) {
        return confirm(title, header, content, null);
    }

    public static boolean confirm(String title, String content) {
        // The two-string forms pass a null header, so the box shows only the title and the content
        // text.
        return confirm(title, null, content, null);
    }

    public static void showInfo(String title, String header, String content, Stage owner) {
        fill(createAlert(Alert.AlertType.INFORMATION, owner), title, header, content).showAndWait();
    }

    public static void showInfo(String title, String header, String content) {
        showInfo(title, header, content, null);
    }

    public static void showInfo(String title, String content) {
        showInfo(title, null, content, null);
    }

    public static void showWarning(String title, String header, String content, Stage owner) {
        fill(createAlert(Alert.AlertType.WARNING, owner), title, header, content).showAndWait();
    }

    public static void showWarning(String title, String header, String content) {
        showWarning(title, header, content, null);
    }

    /**
     * Unlike the other two-string forms, this one keeps an owner and only drops the header.
     */
    public static void showWarning(String title, String content, Stage owner) {
        showWarning(title, null, content, owner);
    }

    public static void showError(String title, String header, String content, Stage owner) {
        fill(createAlert(Alert.AlertType.ERROR, owner), title, header, content).showAndWait();
    }

    public static void showError(String title, String header, String content) {
        showError(title, header, content, null);
    }

    public static void showError(String title, String content) {
        showError(title, null, content, null);
    }
}
