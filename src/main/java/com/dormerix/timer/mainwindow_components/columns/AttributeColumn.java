/*
 * Builds a table column that shows and edits one question's answer for each event entry, where an
 * answer is an attribute matched to the question by id. A cell shows the value in a label and
 * swaps in a text field while editing. A commit writes the text into the entry's matching
 * attribute, or creates and appends one, then redraws and reports the change through
 * AppEvent.editEventEntry. For questions of the membership type, a commit also starts a remote
 * membership check, and the cell shows a verifying mark until the result sets the attribute's
 * verified flag and a redraw is queued on the FX thread.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EntryAttributeSchema;
import com.dormerix.model.QuestionSchema;
import com.dormerix.model.ValidateSCCAMembershipResponseSchema;
import com.dormerix.model.ValidateSCCAMembershipSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.NameUtils;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

public class AttributeColumn extends TableColumn<UIEventEntry, String> {

    /**
     * Question type id that turns on the membership check and the status suffix in the label.
     */
    private final String SCCA_MEMBERSHIP_ID = "scca_membership_id";

    private final EventState eventState;

    /**
     * The column header is the question text, and every cell looks up its attribute by this
     * question's id.
     */
    public AttributeColumn(EventState eventState, QuestionSchema question) {
        super(question.getQuestion());
        this.eventState = eventState;

        setMinWidth(100);
        setPrefWidth(180);

        setCellFactory(new Callback<>() {
            @Override
            public TableCell<UIEventEntry, String> call(TableColumn<UIEventEntry, String> data) {
                return new TableCell<>() {

                    private final Label label = new Label();
                    private final TextField textField;
                    // Set when a commit starts a membership check and cleared by that check's
                    // callback; while it is set, the label shows the verifying suffix instead of a
                    // status.
                    private boolean isVerifying = false;
                    // True once Enter or Escape has ended this edit, so the focus loss that follows
                    // neither commits a second time nor saves a cancelled text.
                    private boolean ended = false;

                    {
                        textField = new TextField();
                        // Enter marks the edit as ended before committing, so the focus loss that
                        // follows the commit does not commit again.
                        textField.setOnAction(__ -> {
                            ended = true;
                            commitEdit(textField.getText());
                        });
                        // Escape only marks the edit as ended here; it does not call cancelEdit
                        // itself.
                        textField.setOnKeyPressed(e -> {
                            if (e.getCode() == KeyCode.ESCAPE) ended = true;
                        });
                        // Losing focus without Enter or Escape commits the typed text, so clicking
                        // elsewhere saves the edit instead of dropping it.
                        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                            if (!newValue && !ended) {
                                commitEdit(textField.getText());
                            }
                        });
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();
                        // Reset so that focus loss during this new edit commits again.
                        ended = false;
                        // getItem is the string from the cell value factory, which is "" when the
                        // entry has no attribute, so the field starts empty.
                        textField.setText(getItem());
                        setGraphic(textField);
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        textField.requestFocus();
                        textField.selectAll();
                    }

                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();
                        updateDisplay();
                    }

                    @Override
                    protected void updateItem(final String value, final boolean empty) {
                        super.updateItem(value, empty);
                        // Empty rows, and rows not yet bound to an entry, show nothing.
                        if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // While editing, a refresh only updates the field's text and keeps the
                            // field on screen, so the edit is not swapped back to the label.
                            if (isEditing()) {
                                textField.setText(value);
                                setGraphic(textField);
                                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                            } else {
                                updateDisplay();
                            }
                        }
                    }

                    // Reads the entry from the table by index instead of using getItem, because
                    // the suffix depends on the attribute's verified flag, which is not part of
                    // the cell value. For example, a value of 1234 with the flag true shows "1234
                    // (Verified)", and with the flag null shows "1234 (Undetermined)".
                    private void updateDisplay() {
                        UIEventEntry entry = getTableView().getItems().get(getIndex());
                        EntryAttributeSchema attribute = getAttribute(entry);
                        // A blank value shows nothing, with no status suffix, even for membership
                        // questions.
                        if (attribute == null || attribute.getValue() == null || attribute.getValue().isEmpty()) {
                            label.setText("");
                        } else if (Objects.equals(question.getTypeId(), SCCA_MEMBERSHIP_ID)) {
                            if (isVerifying) {
                                label.setText(attribute.getValue() + " (...verifying...)");
                            } else {
                                Boolean isVerified = attribute.getIsVerified();
                                if (isVerified == null) {
                                    label.setText(attribute.getValue() + " (Undetermined)");
                                } else if (isVerified) {
                                    label.setText(attribute.getValue() + " (Verified)");
                                } else {
                                    label.setText(attribute.getValue() + " (Invalid)");
                                }
                            }
                        } else {
                            label.setText(attribute.getValue());
                        }
                        setGraphic(label);
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    }

                    @Override
                    public void commitEdit(final String value) {
                        super.commitEdit(value);
                        UIEventEntry entry = getTableView().getItems().get(getIndex());
                        // The list is created first so that a new attribute can be appended below.
                        if (entry.getAttributes() == null) {
                            entry.setAttributes(new ArrayList<>());
                        }
                        EntryAttributeSchema attribute = getAttribute(entry);
                        boolean added = false;
                        // No attribute for this question yet, so one is made and keyed by the
                        // question id; it is appended only after its value is set.
                        if (attribute == null) {
                            attribute = new EntryAttributeSchema();
                            attribute.setQuestionId(question.getId());
                            added = true;
                        }
                        attribute.setValue(value);
                        if (Objects.equals(question.getTypeId(), SCCA_MEMBERSHIP_ID)) {
                            // The flag is set before the check starts because the check can call
                            // back at once (for example, when there is no driver name). In that
                            // case the flag is already cleared when the redraw below runs.
                            isVerifying = true;
                            fetchMembershipStatus(entry, value, attribute, result -> {
                                isVerifying = false;
                                // The redraw is queued on the FX thread because this callback can
                                // come from the API's asynchronous call.
                                Platform.runLater(this::updateDisplay);
                            });
                        }
                        if (added) {
                            entry.getAttributes().add(attribute);
                        }
                        // Shows the new value right away, with the verifying suffix if a check is
                        // still running.
                        updateDisplay();
                        AppEvent.editEventEntry(eventState, entry);
                    }

                    // Returns the first attribute whose question id equals this question's id, or
                    // null when there is none or the list is null.
                    private EntryAttributeSchema getAttribute(UIEventEntry entry) {
                        if (entry.getAttributes() != null) {
                            for (EntryAttributeSchema attribute : entry.getAttributes()) {
                                if (question.getId().equals(attribute.getQuestionId())) {
                                    return attribute;
                                }
                            }
                        }
                        return null;
                    }
                };
            }
        });
        // Uses the same lookup as the cells and gives "" when no attribute or no value exists,
        // never null.
        setCellValueFactory(param -> {
            UIEventEntry entry = param.getValue();
            EntryAttributeSchema attr = null;
            if (entry.getAttributes() != null) {
                for (EntryAttributeSchema attribute : entry.getAttributes()) {
                    if (question.getId().equals(attribute.getQuestionId())) {
                        attr = attribute;
                        break;
                    }
                }
            }
            if (attr == null || attr.getValue() == null) {
                return new SimpleStringProperty("");
            } else {
                return new SimpleStringProperty(attr.getValue());
            }
        });
    }

    /**
     * Asks the server whether the membership id matches the driver's first and last name, sends
     * the device code and token from global state, and sets the attribute's verified flag before
     * passing the same value to the callback. The value is true or false for an answer, and null
     * when there is no driver name or the call fails.
     */
    private void fetchMembershipStatus(UIEventEntry entry, String membershipId, EntryAttributeSchema attribute, Consumer<Boolean> callback) {
        try {
            String driverName = entry.getDriverName(eventState);
            // Without a driver name no request is sent, and the status becomes undetermined.
            if (driverName == null || driverName.isEmpty()) {
                attribute.setIsVerified(null);
                callback.accept(null);
                return;
            }
            NameUtils.NameSplit driverNameSplit = NameUtils.splitName(driverName);
            API.instance.dormerixApiSccaApiCheckSccaMembershipStatusAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    new ValidateSCCAMembershipSchema()
                            .membershipId(membershipId)
                            .firstName(driverNameSplit.firstName())
                            .lastName(driverNameSplit.lastName()),
                    new ApiCallback<>() {
                        @Override
                        public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                            attribute.setIsVerified(null);
                            callback.accept(null);
                        }

                        @Override
                        public void onSuccess(ValidateSCCAMembershipResponseSchema validateSCCAMembershipResponseSchema, int i, Map<String, List<String>> map) {
                            // Any status other than "VALID" counts as not verified.
                            Boolean isValid = validateSCCAMembershipResponseSchema.getStatus().equals("VALID");
                            attribute.setIsVerified(isValid);
                            callback.accept(isValid);
                        }

                        @Override
                        public void onUploadProgress(long l, long l1, boolean b) {

                        }

                        @Override
                        public void onDownloadProgress(long l, long l1, boolean b) {

                        }
                    });
        } catch (ApiException e) {
            // An ApiException raised while starting the call is handled like a failed request: the
            // status becomes undetermined.
            e.printStackTrace();
            attribute.setIsVerified(null);
            callback.accept(null);
        }
    }

}
