/*
 * Runs a chat window that sends questions about one event to a backend AI endpoint and shows the
 * streamed server-sent-event reply as it arrives. Enter or the Send button adds a user bubble,
 * sets the loading state and posts a request. A daemon thread reads the response line by line and
 * posts every UI change back to the JavaFX thread with Platform.runLater. Each reply lives in one
 * StreamingState bubble: first animated dots, then raw text, finally markdown. Approval, error and
 * disconnect events end the read loop and hand control to a dialog, error text or a retry button,
 * while the session id ties the rounds together until New Chat replaces it.
 */
package com.dormerix.timer.windows;

import com.google.gson.Gson;
import com.dormerix.timer.StageCloseManager;
import com.dormerix.timer.StageProvider;
import com.dormerix.timer.objects.chat.ChatApprovalToolCall;
import com.dormerix.timer.objects.chat.ChatRequestDto;
import com.dormerix.timer.objects.chat.ChatSseEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.VersionProvider;
import com.dormerix.timer.ui.ChatMarkdownRenderer;
import com.dormerix.timer.ui.ShortcutManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

/**
 * Holds one window, one session id and at most one live reply bubble. View state such as
 * activeStream, loading, the labels and the containers is changed on the JavaFX thread; the reader
 * thread reaches it only through runLater.
 */
public class ChatWindow {

    /**
     * Shared by every StreamingState bubble; user bubbles get their own blue style in
     * addUserMessage.
     */
    private static final String BUBBLE_STYLE = "-fx-background-color: #f5f5f5; -fx-padding: 8; -fx-background-radius: 8;";

    private final Gson gson = new Gson();
    private final EventState eventState;

    private final Stage stage;
    private final VBox messagesContainer;
    private final ScrollPane scrollPane;
    private final TextArea inputArea;
    private final Button sendButton;
    private final Label toolCallLabel;
    private final Label thinkingLabel;
    private final javafx.scene.layout.VBox bottomBox;
    private final HttpClient httpClient;

    /**
     * Random for each window and replaced by clearChat; sent with every chat request and used to
     * delete the session on New Chat.
     */
    private String sessionId = UUID.randomUUID().toString();
    /**
     * The bubble receiving the current reply, or null when none is streaming. Code that wants a
     * bubble to stay visible must null this before setLoading(false), because setLoading then
     * calls endStream, which removes the bubble of any non-null activeStream.
     */
    private StreamingState activeStream;
    private javafx.animation.Timeline thinkingTimer;
    private long thinkingStartMs;
    /**
     * True from a send until the reply finishes, fails or is cancelled; while true, sendMessage
     * and clearChat return at once, so a second round cannot start and the session cannot be
     * swapped mid-stream.
     */
    private boolean loading = false;

    public ChatWindow(EventState eventState) {
        this.eventState = eventState;
        // The 10 s connect timeout applies to both the streaming POST and the session DELETE.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();

        stage = StageProvider.createStage();
        stage.setTitle("AI Assistant - " + eventState.event.getName());

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));

        // Messages area
        messagesContainer = new VBox(8);
        messagesContainer.setPadding(new Insets(10));
        scrollPane = new ScrollPane(messagesContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        // Auto-scroll to bottom when content changes
        messagesContainer.heightProperty().addListener((obs, oldVal, newVal) ->
                scrollPane.setVvalue(1.0));

        // Input area
        inputArea = new TextArea();
        inputArea.setPromptText("Ask about your event...");
        inputArea.setPrefRowCount(3);
        inputArea.setWrapText(true);
        inputArea.setOnKeyPressed(event ->
        {
            // Plain Enter sends, and consuming it keeps the TextArea from also inserting a
            // newline; Shift+Enter is not consumed and reaches the TextArea.
            if (event.getCode() == KeyCode.ENTER && !event.isShiftDown()) {
                event.consume();
                sendMessage();
            }
        });

        sendButton = new Button("Send");
        sendButton.setOnAction(event -> sendMessage());
        sendButton.setMinWidth(70);
        sendButton.setMaxHeight(Double.MAX_VALUE);

        Button newChatButton = new Button("New Chat");
        newChatButton.setOnAction(event -> clearChat());
        newChatButton.setFocusTraversable(false);

        // Status labels: tool calls + elapsed time
        String labelStyle = "-fx-text-fill: #555; -fx-font-size: 13px; -fx-font-style: italic;";
        toolCallLabel = new Label();
        toolCallLabel.setStyle(labelStyle);
        thinkingLabel = new Label();
        thinkingLabel.setStyle(labelStyle);
        HBox statusRow = new HBox(8, toolCallLabel, thinkingLabel);
        statusRow.setPadding(new Insets(0, 8, 0, 8));

        // Bottom: input row + status row above
        HBox inputRow = new HBox(8);
        inputRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(inputArea, Priority.ALWAYS);
        inputRow.getChildren().addAll(inputArea, sendButton);

        HBox topBar = new HBox(newChatButton);
        topBar.setAlignment(Pos.CENTER_RIGHT);

        bottomBox = new javafx.scene.layout.VBox(1, statusRow, inputRow);

        root.setTop(topBar);
        root.setCenter(scrollPane);
        root.setBottom(bottomBox);
        BorderPane.setMargin(topBar, new Insets(0, 0, 4, 0));
        BorderPane.setMargin(bottomBox, new Insets(4, 0, 0, 0));

        Scene scene = new Scene(root, 600, 700);
        ShortcutManager shortcutManager = new ShortcutManager(scene);
        shortcutManager.setAllowHandleInTextInputs(true);
        shortcutManager.add(new ShortcutManager.Shortcut(
                new KeyCodeCombination(KeyCode.ESCAPE),
                "Close",
                () -> StageCloseManager.close(stage)
        ));
        stage.setScene(scene);

        stage.show();
        // Centering and focusing are queued so they run after show() has returned.
        Platform.runLater(() ->
        {
            stage.centerOnScreen();
            inputArea.requestFocus();
        });
    }

    private static String getChatHost() {
        return VersionProvider.isProd()
                ? "https://v2.timer-backend.example"
                : "http://localhost:8080";
    }

    /**
     * Ignored while loading. Otherwise the old session is deleted in the background, a new id is
     * taken, all bubbles and any live stream are dropped, and input is re-enabled, which also
     * lifts the lock set after a context-length error.
     */
    private void clearChat() {
        if (loading) {
            return;
        }
        // Must run before the id is replaced, since it captures the old id.
        deleteSessionOnServer(sessionId);
        sessionId = UUID.randomUUID().toString();
        messagesContainer.getChildren().clear();
        endStream();
        inputArea.setDisable(false);
        sendButton.setDisable(false);
        inputArea.requestFocus();
    }

    private void deleteSessionOnServer(String targetSessionId) {
        if (targetSessionId == null || targetSessionId.isBlank()) {
            return;
        }
        // The session id goes in the path, and device code, token and event id go in the query
        // string of the DELETE.
        String url = getChatHost() + "/api/ai/session/" + targetSessionId
                + "?deviceCode=" + GlobalState.getInstance().deviceCode
                + "&token=" + GlobalState.getInstance().token
                + "&eventId=" + eventState.eventId;

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .DELETE()
                .build();

        // Fire and forget - don't block UI if deletion fails
        new Thread(() ->
        {
            try {
                httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (Exception e) {
                // Ignore cleanup errors
            }
        }, "chat-session-delete").start();
    }

    /**
     * Whitespace-only input, or any input while loading, does nothing. The user bubble is added
     * and the input cleared before loading is set; passing null ids makes this a fresh round
     * rather than a continuation.
     */
    private void sendMessage() {
        String text = inputArea.getText().trim();
        if (text.isEmpty() || loading) {
            return;
        }

        addUserMessage(text);
        inputArea.clear();
        setLoading(true);
        startStreamingRequest(text, null);
    }

    /**
     * Drops any leftover bubble outright through endStream, then adds a fresh dots bubble and
     * restarts the thinking clock.
     */
    private void beginStream() {
        endStream(); // end any previous stream
        activeStream = new StreamingState();
        messagesContainer.getChildren().add(activeStream.wrapper);
        startThinking();
    }

    /**
     * Used after an approval: unlike beginStream, it keeps the text streamed before the tool call,
     * then opens a new bubble for the rest of the reply.
     */
    private void beginContinuationStream() {
        // Finalize the pre-tool-call text as a normal message bubble
        freezeActiveStream();

        activeStream = new StreamingState();
        messagesContainer.getChildren().add(activeStream.wrapper);
        startThinking();
    }

    /**
     * Ends the live bubble but keeps it only if it received non-blank text, re-rendered as
     * markdown; a bubble still showing dots or only whitespace is removed. Thinking stops in every
     * case.
     */
    private void freezeActiveStream() {
        if (activeStream == null) {
            stopThinking();
            return;
        }
        // streamingText is null before the first chunk and after stop(), so both flags are
        // checked, and the text is captured before stop() clears the reference.
        boolean hasContent = activeStream.receivedFirstChunk && activeStream.streamingText != null;
        String accumulated = hasContent ? activeStream.streamingText.getText() : "";
        activeStream.stop();
        if (hasContent && !accumulated.isBlank()) {
            // Leave as a normal message bubble
            activeStream.renderFinal(accumulated);
        } else {
            // Remove empty bubble
            messagesContainer.getChildren().remove(activeStream.wrapper);
        }
        activeStream = null;
        stopThinking();
    }

    /**
     * Removes the live bubble whatever it holds; used when the reply must not remain, as on New
     * Chat, a new round, or setLoading(false) while activeStream is still set.
     */
    private void endStream() {
        if (activeStream != null) {
            activeStream.stop();
            messagesContainer.getChildren().remove(activeStream.wrapper);
            activeStream = null;
        }
        stopThinking();
    }

    /**
     * Resets the clock and both labels, replaces any running timer, then rewrites the label once a
     * second, e.g. "Thinking... 7s".
     */
    private void startThinking() {
        thinkingStartMs = System.currentTimeMillis();
        toolCallLabel.setText("");
        thinkingLabel.setText("Thinking...");

        if (thinkingTimer != null) {
            thinkingTimer.stop();
        }
        thinkingTimer = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1), e ->
                        thinkingLabel.setText("Thinking... " + formatElapsed())));
        thinkingTimer.setCycleCount(Animation.INDEFINITE);
        thinkingTimer.play();
    }

    private void showToolStatus(String displayName) {
        // Underscores become spaces, so list_tasks shows as "Calling list tasks...".
        toolCallLabel.setText("Calling " + displayName.replace('_', ' ') + "...");
    }

    /**
     * Elapsed whole seconds decide the label: 1999 ms gives 1 and clears it, 2500 ms gives 2 and
     * shows "Thought for 2s". The tool label is always cleared.
     */
    private void stopThinking() {
        if (thinkingTimer != null) {
            thinkingTimer.stop();
            thinkingTimer = null;
        }
        long elapsed = (System.currentTimeMillis() - thinkingStartMs) / 1000;
        if (elapsed >= 2) {
            thinkingLabel.setText("Thought for " + formatElapsed());
        } else {
            thinkingLabel.setText("");
        }
        toolCallLabel.setText("");
    }

    /**
     * Whole seconds since thinkingStartMs: under a minute gives "45s", otherwise minutes plus
     * remainder, so 125 s gives "2m5s".
     */
    private String formatElapsed() {
        long elapsed = (System.currentTimeMillis() - thinkingStartMs) / 1000;
        if (elapsed < 60) {
            return String.format("%ds", elapsed);
        }
        return String.format("%dm%ds", elapsed / 60, elapsed % 60);
    }

    /**
     * Starts one round: message is the user's text for a new question and null after approval. A
     * non-null, non-empty approvedToolCallIds list marks a continuation.
     */
    private void startStreamingRequest(String message, List<String> approvedToolCallIds) {
        String url = getChatHost() + "/api/ai/chat";

        ChatRequestDto body = new ChatRequestDto(
                sessionId,
                message,
                GlobalState.getInstance().deviceCode,
                GlobalState.getInstance().token,
                eventState.eventId,
                approvedToolCallIds);

        String json = gson.toJson(body);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream")
                .timeout(Duration.ofSeconds(120))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        // Show a fresh bubble for this round of the stream.
        // If we are continuing after approval, freeze the prior bubble as a normal message first.
        boolean isContinuation = approvedToolCallIds != null && !approvedToolCallIds.isEmpty();
        // The bubble setup is posted before the reader thread starts, and runLater runs runnables
        // in the order they were posted, so the setup runs ahead of every chunk.
        if (isContinuation) {
            Platform.runLater(this::beginContinuationStream);
        } else {
            Platform.runLater(this::beginStream);
        }

        // Blocks on the HTTP call and the line reads and keeps its own copy of the reply in
        // fullText; as a daemon it does not keep the JVM alive on exit.
        Thread streamThread = new Thread(() ->
        {
            StringBuilder fullText = new StringBuilder();

            try {
                HttpResponse<InputStream> response = httpClient.send(
                        request, HttpResponse.BodyHandlers.ofInputStream());

                // A non-200 status reads the whole body as UTF-8 and shows it as a non-overflow
                // error; no lines are parsed.
                if (response.statusCode() != 200) {
                    String errorBody = new String(response.body().readAllBytes(), StandardCharsets.UTF_8);
                    Platform.runLater(() -> handleError("Error: " + errorBody, false));
                    return;
                }

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
                    String line;
                    // Only lines starting with "data:" carry a payload; blank separators and other
                    // fields are skipped. The prefix is cut without trimming, so "data: x" yields
                    // " x".
                    while ((line = reader.readLine()) != null) {
                        if (!line.startsWith("data:")) {
                            continue;
                        }
                        String eventData = line.substring("data:".length());
                        if (eventData.isEmpty()) {
                            continue;
                        }

                        // Null for non-JSON or unparseable payloads, which fall through to the
                        // plain-text path below.
                        ChatSseEvent sseEvent = tryParseChatSseEvent(eventData);

                        if (sseEvent != null && sseEvent.type() != null) {
                            // Leaving the loop closes the reader through try-with-resources; the
                            // dialog then runs on the FX thread with loading still true.
                            if ("approval_required".equals(sseEvent.type())) {
                                Platform.runLater(() -> handleApprovalRequired(sseEvent));
                                return; // Stop processing stream
                            }

                            if ("tool_status".equals(sseEvent.type())) {
                                String displayName = sseEvent.displayName() != null
                                        ? sseEvent.displayName() : sseEvent.name();
                                Platform.runLater(() -> showToolStatus(displayName));
                                continue;
                            }

                            // Each chunk goes into fullText and, on the FX thread, into the live
                            // bubble; the null check skips a bubble another path has already
                            // ended.
                            if ("content".equals(sseEvent.type())) {
                                String chunk = sseEvent.content();
                                if (chunk != null) {
                                    fullText.append(chunk);
                                    Platform.runLater(() ->
                                    {
                                        if (activeStream != null) {
                                            activeStream.appendText(chunk);
                                        }
                                    });
                                }
                                continue;
                            }

                            if ("error".equals(sseEvent.type())) {
                                // The context_length_exceeded code makes handleError lock the
                                // input afterwards.
                                boolean isOverflow = "context_length_exceeded".equals(sseEvent.code());
                                String errorMessage = sseEvent.message() != null
                                        ? sseEvent.message() : "An error occurred.";
                                Platform.runLater(() -> handleError(errorMessage, isOverflow));
                                return; // Stop processing stream
                            }

                            // A done event ends the reply. Content it carries replaces the
                            // streamed text as the final rendering; without content the text
                            // streamed so far is kept.
                            if ("done".equals(sseEvent.type())) {
                                String finalText = sseEvent.content() != null ? sseEvent.content() : fullText.toString();
                                Platform.runLater(() -> finishResponse(finalText));
                                return;
                            }
                        }

                        // Untyped or unhandled event - treat as plain streamed text
                        fullText.append(eventData);
                        Platform.runLater(() ->
                        {
                            if (activeStream != null) {
                                activeStream.appendText(eventData);
                            }
                        });
                    }
                }

                // Stream ended without a "done" event
                String completedText = fullText.toString();
                // The end of the stream is handled like a done event without content.
                Platform.runLater(() -> finishResponse(completedText));

            } catch (Exception e) {
                String partialContent = fullText.toString();
                Platform.runLater(() -> handleDisconnect(partialContent, message, approvedToolCallIds));
            }
        });
        streamThread.setDaemon(true);
        streamThread.start();
    }

    /**
     * Render the final accumulated text as markdown in the current stream bubble.
     */
    private void finishResponse(String completedText) {
        // activeStream is nulled before setLoading(false), so the rendered bubble stays instead of
        // being removed by endStream.
        stopThinking();
        if (activeStream != null) {
            activeStream.renderFinal(completedText);
            activeStream.stop(); // timer might still be running
            activeStream = null;
        }
        setLoading(false);
    }

    private ChatSseEvent tryParseChatSseEvent(String data) {
        // Only payloads starting with '{' after trimming reach Gson; any parse exception also
        // yields null.
        if (!data.trim().startsWith("{")) {
            return null;
        }
        try {
            return gson.fromJson(data, ChatSseEvent.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blocks the FX thread in showAndWait. Collects every tool call id and one line per call: its
     * description, or else its display name (or name) followed by ": " and its arguments.
     */
    private void handleApprovalRequired(ChatSseEvent approvalEvent) {
        StringBuilder descriptions = new StringBuilder();
        List<String> approvalToolCallIds = new ArrayList<>();

        for (ChatApprovalToolCall tc : approvalEvent.toolCalls()) {
            approvalToolCallIds.add(tc.id());
            if (tc.description() != null) {
                descriptions.append(tc.description());
            } else {
                descriptions.append(tc.displayName() != null ? tc.displayName() : tc.name())
                        .append(": ").append(tc.arguments());
            }
            descriptions.append("\n");
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(stage);
        alert.setTitle("Approve Action");
        alert.setHeaderText("The AI wants to make changes:");
        alert.setContentText(descriptions.toString());
        alert.getDialogPane().setMinWidth(500);

        Optional<ButtonType> result = alert.showAndWait();

        // OK resends with the approved ids while loading stays true, and beginContinuationStream
        // freezes the earlier text. Any other result, including closing the dialog, cancels.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Re-send the request with the approved tool call ids
            startStreamingRequest(null, approvalToolCallIds);
        } else {
            // User cancelled
            if (activeStream != null) {
                // The note joins whatever the bubble shows; if no chunk had come yet, it replaces
                // the dots.
                activeStream.appendText("(Action cancelled by user)");
                // Let go of the stream so that setLoading keeps the bubble on screen.
                activeStream.stop();
                activeStream = null;
            }
            stopThinking();
            setLoading(false);
        }
    }

    /**
     * Keeps any partial text as a markdown bubble, adds a retry button, and re-enables input by
     * setting loading directly rather than through setLoading, which would remove the bubble.
     */
    private void handleDisconnect(String partialContent, String originalMessage, List<String> approvedIds) {
        if (activeStream != null) {
            activeStream.stop();
        }
        // If we got partial content, show it as final
        if (!partialContent.isEmpty() && activeStream != null) {
            activeStream.renderFinal(partialContent);
        }

        // Show a retry link at the bottom
        Button retryButton = new Button("Connection lost - click to retry");
        retryButton.setStyle("-fx-text-fill: #c00; -fx-cursor: hand;");
        // The click removes the button and restarts the round with the same arguments; non-empty
        // approvedIds make it a continuation again.
        retryButton.setOnAction(event ->
        {
            messagesContainer.getChildren().remove(retryButton);
            setLoading(true);
            startStreamingRequest(originalMessage, approvedIds);
        });
        messagesContainer.getChildren().add(retryButton);
        stopThinking();
        // Cleared before loading is reset, so nothing later removes the bubble kept above.
        activeStream = null;
        loading = false;
        sendButton.setDisable(false);
        inputArea.setDisable(false);
    }

    /**
     * The error text goes into the live bubble, replacing the dots if nothing had arrived. On
     * overflow the input is disabled again after setLoading(false) re-enabled it, until clearChat
     * turns it back on.
     */
    private void handleError(String errorMessage, boolean isContextOverflow) {
        stopThinking();
        if (activeStream != null) {
            activeStream.appendText(errorMessage);
            // Let go of the stream so that setLoading keeps the error bubble on screen.
            activeStream.stop();
            activeStream = null;
        }
        setLoading(false);
        if (isContextOverflow) {
            inputArea.setDisable(true);
            sendButton.setDisable(true);
        }
    }

    /**
     * Right-aligned blue bubble; the 60 px left padding and the 450 px maximum width keep user
     * text to the right.
     */
    private void addUserMessage(String content) {
        TextFlow text = new TextFlow();
        text.setStyle("-fx-background-color: #e3f2fd; -fx-padding: 8; -fx-background-radius: 8;");
        text.setMaxWidth(450);
        text.getChildren().add(new Text(content));

        HBox wrapper = new HBox(text);
        wrapper.setAlignment(Pos.CENTER_RIGHT);
        wrapper.setPadding(new Insets(2, 0, 2, 60));

        messagesContainer.getChildren().add(wrapper);
    }

    /**
     * Turning loading off also removes any still-set activeStream bubble through endStream and
     * returns focus to the input.
     */
    private void setLoading(boolean isLoading) {
        this.loading = isLoading;
        sendButton.setDisable(isLoading);
        inputArea.setDisable(isLoading);
        if (!isLoading) {
            if (activeStream != null) {
                endStream(); // stops timers
            }
            inputArea.requestFocus();
        }
    }

    // --- Inner class to encapsulate per-stream UI state ---

    private static class StreamingState {
        /**
         * bubble's children are swapped from dots to streaming text to markdown; wrapper is the
         * node that is added to and removed from messagesContainer.
         */
        final VBox bubble;
        final HBox wrapper;
        Text streamingText;
        Text dotsText;
        javafx.animation.Timeline dotsAnimation;
        /**
         * Set once by the first appendText; freezeActiveStream uses it to tell a bubble with text
         * from one still showing dots.
         */
        boolean receivedFirstChunk = false;

        StreamingState() {
            bubble = new VBox(4);
            bubble.setStyle(BUBBLE_STYLE);

            HBox.setHgrow(bubble, Priority.ALWAYS);

            dotsText = new Text(".");
            dotsText.setStyle("-fx-fill: #888; -fx-font-size: 36px;");
            TextFlow dotsFlow = new TextFlow(dotsText);
            dotsFlow.setMinHeight(50);
            dotsFlow.setStyle("-fx-text-alignment: center;");
            bubble.getChildren().add(dotsFlow);

            // Animate dots
            int[] dotCount = {1};
            // The counter sits in a one-element array because the lambda cannot reassign a local.
            // Every 400 ms it steps 1→2→3→1, since (3 % 3) + 1 = 1.
            dotsAnimation = new javafx.animation.Timeline(
                    new javafx.animation.KeyFrame(javafx.util.Duration.millis(400), e ->
                    {
                        dotCount[0] = (dotCount[0] % 3) + 1;
                        dotsText.setText(".".repeat(dotCount[0]));
                    }));
            dotsAnimation.setCycleCount(Animation.INDEFINITE);
            dotsAnimation.play();

            wrapper = new HBox();
            wrapper.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(bubble, Priority.ALWAYS);
            wrapper.setPadding(new Insets(2, 0, 2, 0));
            wrapper.getChildren().add(bubble);
        }

        /**
         * The first chunk replaces the dots and stops their animation, putting a single Text in a
         * TextFlow; later chunks are concatenated onto that Text until renderFinal.
         */
        void appendText(String chunk) {
            if (!receivedFirstChunk) {
                receivedFirstChunk = true;
                // Remove dots animation
                if (dotsAnimation != null) {
                    dotsAnimation.stop();
                    dotsAnimation = null;
                }
                dotsText = null;
                bubble.getChildren().clear();
                streamingText = new Text();
                TextFlow textFlow = new TextFlow(streamingText);
                bubble.getChildren().add(textFlow);
            }
            streamingText.setText(streamingText.getText() + chunk);
        }

        /**
         * Replaces whatever the bubble shows with the nodes from ChatMarkdownRenderer.
         */
        void renderFinal(String fullText) {
            bubble.getChildren().clear();
            bubble.getChildren().addAll(ChatMarkdownRenderer.render(fullText));
        }

        /**
         * Stops the dots and drops the text references but leaves the bubble's nodes on screen;
         * removing the wrapper is the caller's job.
         */
        void stop() {
            if (dotsAnimation != null) {
                dotsAnimation.stop();
                dotsAnimation = null;
            }
            dotsText = null;
            streamingText = null;
        }
    }
}
