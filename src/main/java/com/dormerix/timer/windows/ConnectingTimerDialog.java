package com.dormerix.timer.windows;

import com.dormerix.timer.ui.AlertHelper;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class ConnectingTimerDialog {

	/**
	 * How long to wait without a connection before the "connecting" notice
	 * is shown.
	 */
	private static final long SHOW_AFTER_MS = 700;

	/**
	 * Once connected, how long the "Connected" confirmation stays up before
	 * closing on its own. Only relevant when the dialog was actually shown.
	 */
	private static final long CLOSE_AFTER_CONNECT_MS = 1200;

	/** Daemon timer used purely for scheduling. */
	private final Timer timer = new Timer(true);

	/**
	 * All of these fields are read and written only inside Platform.runLater callbacks or
	 * onStatus, so they assume onStatus is also called on the FX thread.
	 */
	private Alert alert;
	private boolean connected;
	private boolean dismissed;

	public ConnectingTimerDialog() {
		// A connection that arrives within SHOW_AFTER_MS sets connected or dismissed first, so the
		// notice never appears.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(() -> {
					if (!connected && !dismissed && alert == null) {
						showAlert();
					}
				});
			}
		}, SHOW_AFTER_MS);
	}

	/** Called on every connection-status change - connects AND drops. */
	public void onStatus(boolean nowConnected) {
		connected = nowConnected;
		// A drop after a connection leaves dismissed as it is. If the notice never appeared,
		// dismissed is already true, so a later drop cannot bring it back.
		if (!nowConnected) {
			// Disconnects never touch this dialog.
			return;
		}
		if (alert != null) {
			alert.setHeaderText("Connected to Timer");
			alert.setContentText("Your timing device is connected.");
			scheduleAutoClose();
		} else {
			// Never shown - nothing to close; just keep it from being
			// shown later.
			dismissed = true;
		}
	}

	private void showAlert() {
		alert = AlertHelper
				.createAlert(Alert.AlertType.INFORMATION);
		alert.setTitle("Timing Hardware");
		alert.setHeaderText("Connecting to Timer…");
		alert.setContentText(
				"Trying to connect to your timing device. "
				+ "It will connect automatically when the device is ready - "
				+ "you can close this and keep working.");
		// Once hidden, the dialog is not shown again.
		alert.setOnHidden(event -> {
			dismissed = true;
			// Hiding by hand or by the auto-close timer clears alert, so later status changes do
			// not touch a closed dialog.
			alert = null;
		});
		alert.show();
	}

	private void scheduleAutoClose() {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(() -> {
					if (alert != null) {
						alert.hide();
						alert = null;
					}
					dismissed = true;
				});
			}
		}, CLOSE_AFTER_CONNECT_MS);
	}
}
