/*
 * Each block from MarkdownParser.parseBlocks becomes one node in the returned list, in the same
 * order. Headings and paragraphs go through renderInline, which makes one styled Text per span.
 * Tables become a GridPane with a bold header row, lists become a padded VBox of inline rows, and
 * a code block becomes a single monospace Text on a grey background. Styles are inline CSS strings
 * joined on each Text, so a span's own style is appended after its block's base style.
 */
package com.dormerix.timer.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Turns a chat message's markdown into JavaFX nodes, one per block found by MarkdownParser:
 * paragraphs, headings, lists, code blocks and tables, with bold, italic and code spans inline.
 */
public class ChatMarkdownRenderer {
    private static final String CODE_FONT = "-fx-font-family: monospace;";

    public static List<Node> render(String markdown) {
        List<Node> nodes = new ArrayList<>();
        for (MarkdownParser.Block block : MarkdownParser.parseBlocks(markdown)) {
            // The switch expression has no default, so it must cover every block type; a new type
            // in MarkdownParser without a case here fails to compile.
            nodes.add(switch (block.type()) {
                case HEADING -> renderHeading(block);
                case CODE_BLOCK -> renderCodeBlock(block.content());
                case TABLE -> renderTable(block.content());
                case LIST -> renderList(block.content());
                case PARAGRAPH -> renderInline(block.content(), "");
            });
        }
        return nodes;
    }

    private static Node renderHeading(MarkdownParser.Block block) {
        // Level 1 gives 20px and level 2 gives 17px; any other level, such as 3 or 6, gets 15px.
        int size = switch (block.level()) {
            case 1 -> 20;
            case 2 -> 17;
            default -> 15;
        };
        return renderInline(block.content(), "-fx-font-weight: bold; -fx-font-size: " + size + "px;");
    }

    private static Node renderCodeBlock(String content) {
        // The code block's content is one Text, so no inline markdown is parsed inside it and its
        // line breaks are kept as they are.
        Text text = new Text(content);
        text.setStyle(CODE_FONT);
        TextFlow flow = new TextFlow(text);
        flow.setPadding(new Insets(6));
        flow.setStyle("-fx-background-color: #f4f4f4; -fx-background-radius: 4;");
        return flow;
    }

    private static Node renderTable(String content) {
        MarkdownParser.TableData table = MarkdownParser.parseTable(content);
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(4);
        // Header cells sit in grid row 0, so body row r goes to grid row r + 1. A body row with
        // more cells than the header just adds columns.
        for (int col = 0; col < table.headers().size(); col++) {
            grid.add(renderInline(table.headers().get(col), "-fx-font-weight: bold;"), col, 0);
        }
        for (int row = 0; row < table.rows().size(); row++) {
            List<String> cells = table.rows().get(row);
            for (int col = 0; col < cells.size(); col++) {
                grid.add(renderInline(cells.get(col), ""), col, row + 1);
            }
        }
        return grid;
    }

    private static Node renderList(String content) {
        VBox list = new VBox(2);
        for (String line : content.split("\n")) {
            String item;
            // For example, "- eggs" becomes "• eggs" and "2.   milk" becomes "2. milk"; any other
            // line passes through unchanged.
            if (line.matches("^[-*]\\s+.*")) {
                // Unordered markers become a bullet; ordered items keep their number.
                item = "\u2022 " + line.replaceFirst("^[-*]\\s+", "");
            } else {
                item = line.replaceFirst("^(\\d+\\.)\\s+", "$1 ");
            }
            list.getChildren().add(renderInline(item, ""));
        }
        list.setPadding(new Insets(0, 0, 0, 8));
        return list;
    }

    /**
     * One Text per inline span; baseStyle is added to every span.
     */
    private static TextFlow renderInline(String content, String baseStyle) {
        TextFlow flow = new TextFlow();
        for (MarkdownParser.Span span : MarkdownParser.parseInlineStyles(content)) {
            Text text = new Text(span.text());
            String style = switch (span.type()) {
                case BOLD -> "-fx-font-weight: bold;";
                case ITALIC -> "-fx-font-style: italic;";
                case CODE -> CODE_FONT;
                case PLAIN -> "";
            };
            // The base style comes first, so a code span inside a level-2 heading gets bold, 17px
            // and the monospace family together.
            text.setStyle(baseStyle + style);
            flow.getChildren().add(text);
        }
        return flow;
    }
}
