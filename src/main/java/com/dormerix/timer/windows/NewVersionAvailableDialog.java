package com.dormerix.timer.windows;

import com.dormerix.model.ReleaseSchema;
import com.dormerix.timer.DormeRixApplication;
import com.dormerix.timer.state.VersionProvider;
import com.dormerix.timer.ui.AlertHelper;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;

/**
 * Tells the user that newer releases exist. The release list is newest first, as the release
 * check reads it.
 */
public class NewVersionAvailableDialog {

    /**
     * Shows without waiting, so the release check that posts it is not held up.
     */
    public static void show(DormeRixApplication app, List<ReleaseSchema> releases) {
        // Nothing is shown for an empty list; get(0) below needs at least one release.
        if (releases.isEmpty()) {
            return;
        }
        // Every newer release, newest first, joined with ", ".
        String versions = releases.stream().map(ReleaseSchema::getVersion).collect(Collectors.joining(", "));
        Alert alert = AlertHelper.createAlert(
                Alert.AlertType.INFORMATION,
                "New Version Available",
                String.format("Version %s is available", releases.get(0).getVersion()),
                String.format("You are running version %s.\nNewer releases: %s\n\nPlease update the timer when you get a chance.",
                        VersionProvider.getVersion().trim(), versions));
        alert.show();
    }
}
