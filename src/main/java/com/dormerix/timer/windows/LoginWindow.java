/*
 * Collects a device code and exchanges it for a token through an asynchronous API call. On success
 * it stores the code and token in the global state, closes itself and runs the caller's success
 * callback. The Sign in button and the Enter shortcut both go through login, which disables the
 * button while a request is pending and enables it again on failure. The API callbacks return to
 * the JavaFX thread with Platform.runLater before they touch any controls.
 */
package com.dormerix.timer.windows;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateTokenSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.EmptyCallback;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.AlertHelper;
import com.dormerix.timer.ui.ShortcutManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class LoginWindow {
    private final Button loginButton;
    private final TextField deviceCodeField;
    private final EmptyCallback successCB;

    /**
     * Created at field initialization, before the constructor body runs, so it exists when the
     * body builds the scene.
     */
    public final Stage stage = StageProvider.createStage();

    public LoginWindow(Application app, EmptyCallback successCB) {
        this.successCB = successCB;

        // requireNonNull fails right away if the logo resource is missing. With width 200, height
        // 0 and preserveRatio true, the height follows the image's aspect ratio, and the last flag
        // enables smooth scaling.
        Image imageLogo = new Image(Objects.requireNonNull(
                getClass().getResourceAsStream("/com/dormerix/timer/logov2_1080.png")),
                200,
                0,
                true,
                true);

        ImageView imageViewLogo = new ImageView(imageLogo);
        HBox logoBox = new HBox(imageViewLogo);
        logoBox.setAlignment(Pos.CENTER);

        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(15);
        grid.setVgap(15);
        grid.setPadding(new Insets(10, 0, 0, 0));

        Text welcomeText = new Text("Welcome to Acme Motorsport Timing & Registration");
        grid.add(welcomeText, 0, 0, 2, 1);

        // Device code field, narrower and taller than the default
        grid.add(new Label("Device Code:"), 0, 1);

        deviceCodeField = new TextField();
        deviceCodeField.setPrefWidth(300); // Adjust width
        deviceCodeField.setPrefHeight(35);
        grid.add(deviceCodeField, 1, 1);

        Hyperlink newCodeLink = new Hyperlink("Get a new device code.");
        // Opens the device-code page in the system browser through the application's host
        // services.
        newCodeLink.setOnAction(e -> app.getHostServices().showDocument("https://portal.example/organizer/work?ns=timing_device"));
        grid.add(newCodeLink, 1, 2);

        loginButton = new Button("Sign in");
        loginButton.setOnAction(e -> login());

        HBox hbBtn = new HBox(10);
        hbBtn.setAlignment(Pos.BOTTOM_RIGHT);
        hbBtn.getChildren().add(loginButton);
        grid.add(hbBtn, 1, 4);

        VBox root = new VBox(20, logoBox, grid);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(30, 40, 30, 40));

        Scene scene = new Scene(root);
        stage.setTitle("Login to Acme Motorsport");
        stage.setScene(scene);
        stage.show();
        stage.toFront();

        Platform.runLater(stage::centerOnScreen);

        // Enter runs the same login path as the button, including disabling the button.
        new ShortcutManager(scene)
                .add(new ShortcutManager.Shortcut(
                        new KeyCodeCombination(KeyCode.ENTER),
                        "Login",
                        this::login));
    }

    private void login() {
        // Disabled until the request finishes, so repeated clicks or Enter presses do not send
        // duplicate token requests.
        loginButton.setDisable(true);
        hideError();

        try {
            // Read once and captured, so the code stored on success is the one that was sent, even
            // if the field is edited meanwhile.
            String deviceCode = deviceCodeField.getText();

            API.instance.dormerixApiDeviceApiCreateTokenAsync(deviceCode, new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                    // Called off the JavaFX thread, so the button and error display are handled
                    // inside runLater.
                    e.printStackTrace();
                    // Back to the UI thread before touching controls
                    Platform.runLater(() -> {
                        loginButton.setDisable(false);
                        showError();
                    });
                }

                @Override
                public void onSuccess(CreateTokenSchema createTokenSchema, int i, Map<String, List<String>> map) {
                    GlobalState gs = GlobalState.getInstance();

                    // Persists the code, the token and the authenticated flag together through
                    // save() before the window closes.
                    gs.deviceCode = deviceCode;
                    gs.token = createTokenSchema.getToken();
                    gs.isAuthenticated = true;
                    gs.save();

                    // The window is closed and the info alert shown before successCB runs, all on
                    // the JavaFX thread.
                    Platform.runLater(() -> {
                        stage.close();
                        AlertHelper.showInfo(
                                "Logged In", "You're Logged In", "You're now logged in. You won't have to enter this information again unless you logout.");
                        // Fire the callback back in the main thread
                        successCB.call();
                    });
                }

                @Override
                public void onUploadProgress(long l, long l1, boolean b) {

                }

                @Override
                public void onDownloadProgress(long l, long l1, boolean b) {

                }
            });

        } catch (ApiException ex) {
            // Covers a failure thrown while the request is being started. This runs on the thread
            // that called login, so the controls are updated directly.
            loginButton.setDisable(false);
            ex.printStackTrace();
            showError();
        }
    }

    private void hideError() {
        ErrorDialog.hideLast();
    }

    private void showError() {
        ErrorDialog.showAndWait("Error", "Login Failure", "You failed to login. Check that your code is correct, hasn't been used before, and that you're online.");
    }
}
