package com.dormerix.timer.mainwindow_components.cells;

/**
 * Commit callback of TextIntegerFieldCellFactory: the row, the text as typed (trimmed, '#'
 * removed) and its parsed value, or null if it did not parse.
 */
@FunctionalInterface
public interface TextualIntegerSubmitCB<R> {
    /**
     * parsed is null both for empty text and for text that did not parse. Only rawText tells the
     * two apart.
     */
    void call(R row, String rawText, Integer parsed);
}
