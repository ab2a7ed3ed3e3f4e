/*
 * Table column that shows an entry's penalties as readable text and edits them in a separate
 * penalty window instead of in the cell. Starting an edit opens the window for the row's entry.
 * The window's callback commits the returned list, or cancels the edit when it returns null.
 * Sorting puts any list containing a DNF after all others and orders the rest by total penalty
 * duration.
 */
package com.dormerix.timer.mainwindow_components.columns;

import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.windows.PenaltyWindowManager;

import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

public class EventEntryPenaltiesColumn extends TableColumn<UIEventEntry, List<UIPenalty>> {

    private final EventState eventState;

    public EventEntryPenaltiesColumn(EventState eventState, PenaltyWindowManager penaltyWindowManager) {
        super("Penalties");
        this.eventState = eventState;
        setCellFactory(c -> {

            return new TableCell<>() {
                private final Label label;
                // Width recorded when an edit starts and restored whenever the label is redrawn or
                // the edit is cancelled.
                private Double lastPrefWidth = null;

                {
                    label = new Label();

                    setGraphic(label);
                }

                private String getDisplay(List<UIPenalty> item) {
                    return UIPenalty.humanReadableFormat(item);
                }

                @Override
                public void startEdit() {
                    super.startEdit();
                    UIEventEntry entry = getTableView().getItems().get(getIndex());
                    // The commit or cancel happens later, from the window's callback, not within
                    // startEdit.
                    penaltyWindowManager.open(eventState, entry, finalPenalties -> {
                        if (finalPenalties != null) {
                            commitEdit(finalPenalties);
                        } else {
                            cancelEdit();
                        }
                    });
                    lastPrefWidth = getPrefWidth();
                }

                @Override
                public void cancelEdit() {
                    super.cancelEdit();
                    label.setText(getDisplay(getItem()));
                    setGraphic(label);
                    if (lastPrefWidth != null) {
                        setPrefWidth(lastPrefWidth);
                    }
                    setAlignment(Pos.CENTER_LEFT);
                }

                @Override
                public void updateItem(List<UIPenalty> item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        // While the window is open, redraws are left to the commit or cancel path.
                        if (!isEditing()) {
                            label.setText(getDisplay(item));
                            setGraphic(label);
                            if (lastPrefWidth != null) {
                                setPrefWidth(lastPrefWidth);
                            }
                            setAlignment(Pos.CENTER_LEFT);
                        }
                    }
                }

                @Override
                public void commitEdit(List<UIPenalty> item) {
                    super.commitEdit(item);
                    label.setText(getDisplay(item));
                    setGraphic(label);
                    setAlignment(Pos.CENTER_LEFT);
                }
            };

        });
        // Each cell value is a new property that holds the entry's current penalty list.
        setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getPenalties(eventState, true)));
        setComparator((p1, p2) -> Integer.compare(calculatePenaltyValue(p1), calculatePenaltyValue(p2)));
    }

    /**
     * Null or empty lists score 0, and any DNF penalty (case-insensitive) scores
     * Integer.MAX_VALUE. Otherwise the score is the sum of the non-null durations, so 2000 and
     * 3000 ms give 5000, while DNF plus 2000 gives Integer.MAX_VALUE.
     */
    private int calculatePenaltyValue(List<UIPenalty> penalties) {
        if (penalties == null || penalties.isEmpty()) {
            return 0;
        }
        for (UIPenalty penalty : penalties) {
            if ("dnf".equalsIgnoreCase(penalty.getType())) {
                return Integer.MAX_VALUE;
            }
        }
        int total = 0;
        for (UIPenalty penalty : penalties) {
            Integer durationMS = penalty.getDurationMS();
            if (durationMS != null) {
                total += durationMS;
            }
        }
        return total;
    }
}
