package com.dormerix.timer;

import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;

import javafx.stage.Stage;

public class Logout {
    public static void resetAndLogout(Stage stage) {
        if (AlertHelper.confirm("Confirm Reset & Logout", "Reset & Logout", "Logging back in will require a new device code and an internet connection. Continue?")) {
            // Clearing the device code, token, flag and saved event list forces a fresh device-code
            // login and event list (the event data files stay: they may hold unsent changes); the
            // state is saved and awaited before the new login window opens so the reset is on disk
            // first.
            GlobalState.getInstance().deviceCode = null;
            GlobalState.getInstance().token = null;
            GlobalState.getInstance().isAuthenticated = false;
            GlobalState.getInstance().events = null;
            GlobalState.getInstance().saveAndWait();
            DormeRixApplication.doLogin();
            // The login window is opened before this stage closes, so the managed stage set never
            // becomes empty and the all-closed callback does not exit.
            StageCloseManager.close(stage);
        }
    }
}
