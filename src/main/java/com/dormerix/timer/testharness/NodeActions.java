/*
 * Performs one named UI action on an element located by NodeFinder and returns a short text
 * describing what was done. execute routes menu items and nodes to separate switches. Menu items
 * support only click, while nodes support clicking button-like controls, setting or clearing text,
 * selecting in combo boxes, lists and tables, checking checkboxes, scrolling tables, focusing,
 * saving a PNG snapshot and simulated typing. Each action checks the node's type and throws
 * IllegalArgumentException when the action or the type does not fit, so callers face one exception
 * type for an unusable request. Actions drive controls through direct calls or dispatched events,
 * so any handlers the application attached run as they would for a user.
 */
package com.dormerix.timer.testharness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.imageio.ImageIO;

/**
 * Executes actions on JavaFX nodes via direct calls and event dispatch.
 * Must be called on the FX Application Thread.
 */
public final class NodeActions {

    /**
     * Private so the class is used only through its static methods.
     */
    private NodeActions() {
    }

    /**
     * Execute an action on a found element.
     *
     * @param element the found element (Node or MenuItem)
     * @param action  the action name (click, setText, etc.)
     * @param value   optional value for text/select/snapshot actions
     * @return a description of what was done
     * @throws IllegalArgumentException if the action is not supported on this node type
     */
    public static String execute(NodeFinder.FoundElement element, String action, String value) {
        // Anything that is not a menu item takes the node path, so getNode is expected to be
        // non-null there.
        if (element.isMenuItem()) {
            return executeOnMenuItem(element.getMenuItem(), action);
        } else {
            return executeOnNode(element.getNode(), action, value);
        }
    }

    /**
     * Menu items accept only click; the value argument is not used on this path.
     */
    private static String executeOnMenuItem(MenuItem item, String action) {
        return switch (action) {
            case "click" -> {
                // fire runs the item's action handler directly, with no menu being opened.
                item.fire();
                yield "Fired MenuItem: " + item.getText();
            }
            default -> throw new IllegalArgumentException(
                "Unsupported action '" + action + "' for MenuItem");
        };
    }

    private static String executeOnNode(Node node, String action, String value) {
        return switch (action) {
            case "click" -> {
                // fire triggers the control's action directly, without synthesizing any mouse
                // events.
                if (node instanceof ButtonBase btn) {
                    btn.fire();
                    yield "Fired button: " + btn.getText();
                } else if (node instanceof Hyperlink link) {
                    link.fire();
                    yield "Fired hyperlink: " + link.getText();
                } else {
                    throw new IllegalArgumentException(
                        "Cannot click node of type " + node.getClass().getSimpleName());
                }
            }

            case "setText" -> {
                if (node instanceof TextInputControl tic) {
                    // setText replaces the whole content at once without key events, so
                    // text-property listeners run but key handlers do not.
                    tic.setText(value);
                    // fire ActionEvent on Enter-like behavior
                    if (node instanceof TextField tf && tf.getOnAction() != null) {
                        // The handler is invoked directly rather than dispatched as an event; text
                        // controls that are not TextFields, or TextFields with no handler, get no
                        // action call.
                        tf.getOnAction().handle(new ActionEvent(tf, tf));
                    }
                    yield "Set text to: " + value;
                } else {
                    throw new IllegalArgumentException(
                        "Cannot setText on node of type " + node.getClass().getSimpleName());
                }
            }

            case "clear" -> {
                if (node instanceof TextInputControl tic) {
                    tic.clear();
                    yield "Cleared text field";
                } else {
                    throw new IllegalArgumentException(
                        "Cannot clear node of type " + node.getClass().getSimpleName());
                }
            }

            case "select" -> {
                if (node instanceof ComboBox<?> combo) {
                    // find item by string representation
                    Object found = null;
                    // Items match by exact toString equality, and the first match wins; for
                    // example, value "Open" picks the first item whose toString is "Open". Null
                    // items are skipped.
                    for (Object item : combo.getItems()) {
                        if (item != null && item.toString().equals(value)) {
                            found = item;
                            break;
                        }
                    }
                    // The unchecked cast is needed to pass an Object into a ComboBox<?> selection
                    // model; found came from the combo's own items, so its type fits.
                    if (found != null) {
                        ((ComboBox<Object>) combo).getSelectionModel().select(found);
                        yield "Selected ComboBox item: " + value;
                    } else {
                        throw new IllegalArgumentException(
                            "ComboBox item not found: " + value);
                    }
                } else if (node instanceof ListView<?> listView) {
                    // For lists and tables, value is a zero-based index. parseInt throws
                    // NumberFormatException, a subclass of IllegalArgumentException, for
                    // non-numeric text, so callers still see the same exception type.
                    int index = Integer.parseInt(value);
                    listView.getSelectionModel().select(index);
                    yield "Selected ListView index: " + index;
                } else if (node instanceof TableView<?> tableView) {
                    int index = Integer.parseInt(value);
                    tableView.getSelectionModel().select(index);
                    yield "Selected TableView row: " + index;
                } else {
                    throw new IllegalArgumentException(
                        "Cannot select on node of type " + node.getClass().getSimpleName());
                }
            }

            case "check" -> {
                if (node instanceof CheckBox cb) {
                    // setSelected changes the state directly, so unlike a click it does not run
                    // the checkbox's onAction handler.
                    cb.setSelected(true);
                    yield "Checked checkbox";
                } else {
                    throw new IllegalArgumentException(
                        "Cannot check node of type " + node.getClass().getSimpleName());
                }
            }

            case "uncheck" -> {
                if (node instanceof CheckBox cb) {
                    cb.setSelected(false);
                    yield "Unchecked checkbox";
                } else {
                    throw new IllegalArgumentException(
                        "Cannot uncheck node of type " + node.getClass().getSimpleName());
                }
            }

            case "scrollTo" -> {
                if (node instanceof TableView<?> tableView) {
                    // value is the zero-based row index to bring into view; the selection is not
                    // changed.
                    int index = Integer.parseInt(value);
                    tableView.scrollTo(index);
                    yield "Scrolled to row: " + index;
                } else {
                    throw new IllegalArgumentException(
                        "Cannot scrollTo on node of type " + node.getClass().getSimpleName());
                }
            }

            case "focus" -> {
                // Works on any node type; whether focus is actually granted is left to JavaFX.
                node.requestFocus();
                yield "Focused node of type " + node.getClass().getSimpleName();
            }

            case "snapshot" -> {
                // Null parameters and a null target image make JavaFX use default snapshot
                // settings and allocate an image sized to the node's bounds.
                WritableImage image = node.snapshot(null, null);
                // Image sizes are doubles, so they are rounded to the integer pixel size the AWT
                // image needs; for example, 120.0 by 30.0 gives 120x30.
                int width = (int) Math.round(image.getWidth());
                int height = (int) Math.round(image.getHeight());
                BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                PixelReader pixelReader = image.getPixelReader();
                // Pixels are copied one by one into an ARGB BufferedImage because ImageIO encodes
                // AWT images, not JavaFX images.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        buffered.setRGB(x, y, pixelReader.getArgb(x, y));
                    }
                }
                try {
                    File outputFile = new File(value);
                    File parentDir = outputFile.getParentFile();
                    // A bare file name has no parent directory, so mkdirs runs only when the path
                    // names one, creating any missing directories.
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }
                    ImageIO.write(buffered, "png", outputFile);
                } catch (IOException e) {
                    // The IOException is rethrown as IllegalArgumentException, so every failed
                    // action reaches callers as the same exception type.
                    throw new IllegalArgumentException("Failed to write snapshot to " + value + ": " + e.getMessage());
                }
                yield "Wrote snapshot (" + width + "x" + height + ") to " + value;
            }

            case "type" -> {
                // value must be non-null here, since its characters are iterated.
                for (char ch : value.toCharArray()) {
                    // fire key press/type/release sequence
                    KeyCode keyCode;
                    if (ch == ' ') {
                        keyCode = KeyCode.SPACE;
                    } else {
                        // Key codes are looked up by the upper-cased character's name; for
                        // example, 'a' and 'A' both map to KeyCode.A, with shift true only for
                        // 'A'. A character with no key of that name yields null and sends no
                        // events.
                        keyCode = KeyCode.getKeyCode(String.valueOf(Character.toUpperCase(ch)));
                    }
                    if (keyCode != null) {
                        boolean shift = Character.isUpperCase(ch);
                        // Each character gets pressed, typed and released events in that order.
                        // The typed event carries KeyCode.UNDEFINED because it describes the
                        // character rather than the key.
                        node.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED,
                            String.valueOf(ch), String.valueOf(ch), keyCode, shift, false, false, false));
                        node.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED,
                            String.valueOf(ch), String.valueOf(ch), KeyCode.UNDEFINED, shift, false, false, false));
                        node.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED,
                            String.valueOf(ch), String.valueOf(ch), keyCode, shift, false, false, false));
                    }
                }
                // The returned text echoes the whole value, even if some characters were skipped.
                yield "Typed: " + value;
            }

            default -> throw new IllegalArgumentException("Unknown action: " + action);
        };
    }
}
