package com.dormerix.timer.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure parsing logic for markdown. No JavaFX UI components - just data structures and static methods.
 */
public class MarkdownParser {

    // Pre-compiled patterns for table separator validation
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("^\\|?(\\s*:?-{2,}:?\\s*\\|)+\\s*:?-{2,}:?\\s*\\|?$");

    /**
     * Represents a block-level element in markdown
     */
    public enum BlockType {
        PARAGRAPH,
        HEADING,      // h1, h2, h3 based on level
        CODE_BLOCK,
        TABLE,
        LIST          // Both ordered and unordered lists
    }

    /**
     * Represents an inline-level span in markdown
     */
    public enum SpanType {
        PLAIN,
        BOLD,
        ITALIC,
        CODE
    }

    /**
     * Represents a parsed block element
     */
    public record Block(BlockType type, String content, int level) {}

    /**
     * Represents an inline span with its type and text
     */
    public record Span(SpanType type, String text) {}

    /**
     * Represents table data with headers and rows
     */
    public record TableData(List<String> headers, List<List<String>> rows) {}

    /**
     * Parse markdown text into a list of blocks.
     * This identifies block-level elements like paragraphs, headings, code blocks, tables, and lists.
     */
    public static List<Block> parseBlocks(String markdown) {
        List<Block> blocks = new ArrayList<>();
        // Limit -1 keeps trailing empty lines, so line indexes match the input exactly.
        String[] lines = markdown.split("\n", -1);
        int i = 0;

        while (i < lines.length) {
            String line = lines[i].trim();

            // Code block
            if (line.startsWith("```")) {
                StringBuilder codeContent = new StringBuilder();
                i++;
                while (i < lines.length && !lines[i].trim().startsWith("```")) {
                    if (!codeContent.isEmpty()) {
                        codeContent.append("\n");
                    }
                    codeContent.append(lines[i]);
                    i++;
                }
                // Skip the closing fence only if one exists, so the index never passes the end.
                if (i < lines.length) {
                    i++; // Skip closing ```
                }
                blocks.add(new Block(BlockType.CODE_BLOCK, codeContent.toString(), 0));
                continue;
            }

            // Table
            if (isTableStart(lines, i)) {
                StringBuilder tableContent = new StringBuilder();
                // The table runs until the first line with no pipe, so any piped line right after
                // it joins the table.
                while (i < lines.length && lines[i].trim().contains("|")) {
                    if (!tableContent.isEmpty()) {
                        tableContent.append("\n");
                    }
                    tableContent.append(lines[i].trim());
                    i++;
                }
                blocks.add(new Block(BlockType.TABLE, tableContent.toString(), 0));
                continue;
            }

            // Headings
            if (line.startsWith("### ")) {
                blocks.add(new Block(BlockType.HEADING, line.substring(4).trim(), 3));
                i++;
                continue;
            }
            if (line.startsWith("## ")) {
                blocks.add(new Block(BlockType.HEADING, line.substring(3).trim(), 2));
                i++;
                continue;
            }
            if (line.startsWith("# ")) {
                blocks.add(new Block(BlockType.HEADING, line.substring(2).trim(), 1));
                i++;
                continue;
            }

            // List items
            if (isListItem(line)) {
                StringBuilder listContent = new StringBuilder();
                while (i < lines.length && isListItem(lines[i].trim())) {
                    if (!listContent.isEmpty()) {
                        listContent.append("\n");
                    }
                    listContent.append(lines[i].trim());
                    i++;
                }
                blocks.add(new Block(BlockType.LIST, listContent.toString(), 0));
                continue;
            }

            // Empty line - skip
            if (line.isEmpty()) {
                i++;
                continue;
            }

            // Regular paragraph
            StringBuilder paragraphContent = new StringBuilder(line);
            i++;
            while (i < lines.length) {
                String nextLine = lines[i].trim();
                // A line starting with "#" ends a paragraph even when it would not form a heading.
                if (nextLine.isEmpty() ||
                        nextLine.startsWith("#") ||
                        nextLine.startsWith("```") ||
                        isTableStart(lines, i) ||
                        isListItem(nextLine)) {
                    break;
                }
                // Continuation lines join with a single space, so line breaks within a paragraph
                // are lost.
                paragraphContent.append(" ").append(nextLine);
                i++;
            }
            blocks.add(new Block(BlockType.PARAGRAPH, paragraphContent.toString(), 0));
        }

        return blocks;
    }

    /**
     * Check if the current position is the start of a table.
     * A table requires at least 2 lines: header row and separator row.
     */
    public static boolean isTableStart(String[] lines, int index) {
        // A table needs a following separator row, so the last line can never start one.
        if (index + 1 >= lines.length) {
            return false;
        }
        String currentLine = lines[index].trim();
        String nextLine = lines[index + 1].trim();
        return currentLine.contains("|") && isSeparatorRow(nextLine);
    }

    /**
     * Check if a line is a table separator row (contains dashes and possibly pipes).
     */
    public static boolean isSeparatorRow(String line) {
        return SEPARATOR_PATTERN.matcher(line).matches();
    }

    /**
     * Check if a line is a list item (ordered or unordered).
     */
    public static boolean isListItem(String line) {
        // Needs whitespace after the marker: "-item" and "1.x" are not list items.
        return line.matches("^[-*]\\s+.*") || line.matches("^\\d+\\.\\s+.*");
    }

    /**
     * Parse table data from table block content.
     */
    public static TableData parseTable(String tableContent) {
        // The first non-separator line becomes the headers; rows keep their own cell counts and
        // are not padded to the header width.
        String[] lines = tableContent.split("\n");
        List<String> headers = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        boolean headerRow = false;

        for (String line : lines) {
            line = line.trim();

            // Skip the separator row
            if (isSeparatorRow(line)) {
                continue;
            }

            List<String> cells = splitTableRow(line);
            if (!headerRow) {
                headers.addAll(cells);
                headerRow = true;
            } else {
                rows.add(cells);
            }
        }

        return new TableData(headers, rows);
    }

    /**
     * Split a table row into cells, handling leading/trailing pipes.
     */
    public static List<String> splitTableRow(String rowContent) {
        // Only one leading and one trailing pipe are removed, so "||a|" keeps an empty first cell.
        String row = rowContent.trim();

        // Remove leading pipe if present
        if (row.startsWith("|")) {
            row = row.substring(1);
        }

        // Remove trailing pipe if present
        if (row.endsWith("|")) {
            row = row.substring(0, row.length() - 1);
        }

        // Split by pipe, keeping empty cells (limit -1)
        String[] cellArray = row.split("\\|", -1);
        List<String> cells = new ArrayList<>(cellArray.length);
        for (String cell : cellArray) {
            cells.add(cell.trim());
        }
        return cells;
    }

    /**
     * Parse inline styles (bold, italic, code) into spans.
     * This identifies symbol-based formatting and the text between them.
     */
    public static List<Span> parseInlineStyles(String text) {
        List<Span> spans = new ArrayList<>();
        // Code spans are tried first at each position, so asterisks inside backticks stay literal.
        // Single asterisks next to another asterisk are not italic.
        Pattern inlinePattern = Pattern.compile("(`[^`]+`|\\*\\*(.+?)\\*\\*|(?<!\\*)\\*(?!\\*)(.+?)(?<!\\*)\\*(?!\\*))");
        Matcher matcher = inlinePattern.matcher(text);

        int lastEnd = 0;

        while (matcher.find()) {
            // Add plain text before this match
            if (matcher.start() > lastEnd) {
                spans.add(new Span(SpanType.PLAIN, text.substring(lastEnd, matcher.start())));
            }

            String matched = matcher.group();

            // Order matters: "**" must be tested before "*".
            if (matched.startsWith("`")) {
                // Code
                spans.add(new Span(SpanType.CODE, matched.substring(1, matched.length() - 1)));
            } else if (matched.startsWith("**")) {
                // Bold
                spans.add(new Span(SpanType.BOLD, matched.substring(2, matched.length() - 2)));
            } else if (matched.startsWith("*")) {
                // Italic
                spans.add(new Span(SpanType.ITALIC, matched.substring(1, matched.length() - 1)));
            }

            lastEnd = matcher.end();
        }

        // Add any remaining plain text
        if (lastEnd < text.length()) {
            spans.add(new Span(SpanType.PLAIN, text.substring(lastEnd)));
        }

        // If nothing was added, treat entire string as plain text
        if (spans.isEmpty()) {
            spans.add(new Span(SpanType.PLAIN, text));
        }

        return spans;
    }
}
