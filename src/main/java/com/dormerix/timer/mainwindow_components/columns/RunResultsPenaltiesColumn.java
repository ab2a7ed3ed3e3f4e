/*
 * Table column for a run result's penalties that shows readable text beside an Edit button and,
 * when the event type enables cone scoring, buttons that remove or add one cone. Each change
 * builds a new penalty list, from the penalty window or from a fresh PenaltyManager. It then
 * redraws the cell, reports the result through resultAddedOrModified and registers an undo with
 * PenaltyManager.addUndoableChanges. The undo callback redraws and reports again, and when its
 * first flag is set it sends a message to undoCallback. Sorting compares total penalty duration.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.Callback;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.PenaltyManager;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

public class RunResultsPenaltiesColumn extends TableColumn<UIRunResult, List<UIPenalty>> {

    private final EventState eventState;

    public RunResultsPenaltiesColumn(EventState eventState, PenaltyWindowManager penaltyWindowManager, Callback<String> undoCallback, Callback<UIRunResult> resultAddedOrModified) {
        super("Penalties");
        this.eventState = eventState;

        // Keeps space/enter from triggering the cone buttons
        final EventHandler<KeyEvent> keyFilter = event -> {
            // Consuming the key press leaves mouse clicks as the only way to fire the cone
            // buttons.
            if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.ENTER) {
                event.consume();
            }
        };

        setCellFactory(c -> {

            return new TableCell<>() {
                private final HBox hbox;
                private final Label label;
                // Width recorded after each change and restored on every redraw or cancel.
                private Double lastPrefWidth = null;

                {
                    hbox = new HBox(5);
                    label = new Label();
                    Button button = new Button("Edit");
                    button.setOnAction(__ -> {
                        // The row is looked up by index when the button is clicked, so a reused
                        // cell acts on its current row.
                        UIRunResult runResult = getTableView().getItems().get(getIndex());
                        // Captured before the window opens so that the undo can restore the list
                        // as it was.
                        List<UIPenalty> originalPenalties = runResult.getPenalties(eventState);
                        penaltyWindowManager.open(RunResultsPenaltiesColumn.this.eventState, runResult, finalPenalties -> {
                            if (finalPenalties != null) {
                                commitEdit(finalPenalties);
                                lastPrefWidth = getPrefWidth();
                                resultAddedOrModified.call(runResult);
                                // An undo is registered only for a committed change; a cancelled
                                // window adds none.
                                PenaltyManager.addUndoableChanges(eventState, originalPenalties, finalPenalties, (undoneValues, first) -> {
                                    updateItem(undoneValues, undoneValues.isEmpty());
                                    resultAddedOrModified.call(runResult);
                                    if (first) {
                                        undoCallback.call("Undid penalties change for " + runResult.toReadable(eventState));
                                    }
                                });
                            } else {
                                cancelEdit();
                            }
                        });
                    });

                    hbox.getChildren().addAll(label, button);

                    // The cone buttons are decided once, when the cell is created, from the event
                    // type at that moment.
                    Boolean enableCones = eventState.event.getType().getScoringEnableCones();
                    if (enableCones != null && enableCones) {
                        Button coneMinus = new Button("-C");
                        Button conePlus = new Button("+C");

                        hbox.getChildren().addAll(coneMinus, conePlus);

                        // Both cone buttons share this 10 ms pause. Each click replaces its finish
                        // action and restarts it, so clicks less than 10 ms apart collapse into
                        // the last one; for example, +C then -C within 10 ms only removes a cone.
                        PauseTransition filter = new PauseTransition(Duration.millis(10));

                        coneMinus.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
                        coneMinus.setOnAction(__ -> {
                            UIRunResult entry = getTableView().getItems().get(getIndex());
                            filter.setOnFinished(event -> {
                                Platform.runLater(() -> {
                                    List<UIPenalty> originalPenalties = entry.getPenalties(eventState);
                                    // A new manager is built from the penalties current when the
                                    // action runs, so each click changes the list by one cone from
                                    // that state.
                                    PenaltyManager penaltyManager = getPenaltyManager(entry);
                                    penaltyManager.removeCone();
                                    penaltyManager.apply();
                                    List<UIPenalty> finalPenalties = penaltyManager.getFinalPenalties();
                                    // An empty result is passed as an empty cell, but the label
                                    // and buttons are still shown because updateItem redraws the
                                    // box for any non-null list.
                                    updateItem(finalPenalties, finalPenalties.isEmpty());
                                    lastPrefWidth = getPrefWidth();
                                    resultAddedOrModified.call(entry);
                                    PenaltyManager.addUndoableChanges(eventState, originalPenalties, finalPenalties, (undoneValues, first) -> {
                                        updateItem(undoneValues, undoneValues.isEmpty());
                                        resultAddedOrModified.call(entry);
                                        if (first) {
                                            undoCallback.call("Added cone back to " + entry.toReadable(eventState));
                                        }
                                    });
                                });
                            });
                            filter.playFromStart();
                        });

                        conePlus.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
                        conePlus.setOnAction(__ -> {
                            UIRunResult entry = getTableView().getItems().get(getIndex());
                            filter.setOnFinished(event -> {
                                Platform.runLater(() -> {
                                    List<UIPenalty> originalPenalties = entry.getPenalties(eventState);
                                    // Same steps as the minus button, except that a cone is added
                                    // and the undo message reflects that.
                                    PenaltyManager penaltyManager = getPenaltyManager(entry);
                                    penaltyManager.addCone();
                                    penaltyManager.apply();
                                    List<UIPenalty> finalPenalties = penaltyManager.getFinalPenalties();
                                    updateItem(finalPenalties, finalPenalties.isEmpty());
                                    lastPrefWidth = getPrefWidth();
                                    resultAddedOrModified.call(entry);
                                    PenaltyManager.addUndoableChanges(eventState, originalPenalties, finalPenalties, (undoneValues, first) -> {
                                        updateItem(undoneValues, undoneValues.isEmpty());
                                        resultAddedOrModified.call(entry);
                                        if (first) {
                                            undoCallback.call("Removed cone from " + entry.toReadable(eventState));
                                        }
                                    });
                                });
                            });
                            filter.playFromStart();
                        });
                    }

                    hbox.setAlignment(Pos.CENTER_RIGHT);

                    setGraphic(hbox);
                }

                // Built from the result's entry id, the result itself and its current penalties.
                private PenaltyManager getPenaltyManager(UIRunResult entry) {
                    return new PenaltyManager(RunResultsPenaltiesColumn.this.eventState, false, entry.getEntryId(), entry, entry.getPenalties(eventState));
                }

                private String getDisplay(List<UIPenalty> item) {
                    // A null list, as on an empty row, shows no text.
                    if (item == null) {
                        return "";
                    }
                    return UIPenalty.humanReadableFormat(item);
                }

                @Override
                public void cancelEdit() {
                    super.cancelEdit();
                    label.setText(getDisplay(getItem()));
                    setGraphic(hbox);
                    if (lastPrefWidth != null) {
                        setPrefWidth(lastPrefWidth);
                    }
                    setAlignment(Pos.CENTER_LEFT);
                }

                @Override
                public void updateItem(List<UIPenalty> item, boolean empty) {
                    super.updateItem(item, empty);
                    label.setText(getDisplay(item));
                    // Only a row that is empty and has no list loses the controls.
                    setGraphic(empty && item == null ? null : hbox);
                    if (lastPrefWidth != null) {
                        setPrefWidth(lastPrefWidth);
                    }
                    setAlignment(Pos.CENTER_LEFT);
                }

                @Override
                public void commitEdit(List<UIPenalty> item) {
                    super.commitEdit(item);
                    label.setText(getDisplay(item));
                    setGraphic(hbox);
                    setAlignment(Pos.CENTER_LEFT);
                }
            };

        });
        // A missing row result gives no observable value at all.
        setCellValueFactory(param -> {
            UIRunResult result = param.getValue();
            if (result == null) {
                return null;
            } else {
                return new SimpleObjectProperty<>(result.getPenalties(eventState));
            }
        });
        // Sums the non-null durations of each list, with a null list counting as 0, and gives no
        // type any extra weight; 1000 and 2000 ms (3000) therefore sort after a single 2500 ms
        // penalty.
        setComparator((p1, p2) -> {
            int delta1 = 0;
            int delta2 = 0;
            if (p1 != null) {
                for (UIPenalty penalty : p1) {
                    if (penalty.getDurationMS() != null) {
                        delta1 += penalty.getDurationMS();
                    }
                }
            }
            if (p2 != null) {
                for (UIPenalty penalty : p2) {
                    if (penalty.getDurationMS() != null) {
                        delta2 += penalty.getDurationMS();
                    }
                }
            }
            return Integer.compare(delta1, delta2);
        });
    }
}
