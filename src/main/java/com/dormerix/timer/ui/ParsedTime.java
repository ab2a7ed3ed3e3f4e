/*
 * Parses typed race times such as "3:34.567", "1m3s" or "1:8:56.7" into whole milliseconds, plus
 * an optional trailing note. parse() first splits the input into runs of same-kind characters,
 * then walks those tokens. For each number, getTokenUnit looks ahead for the unit that applies,
 * and the scaled value is added to timeMS. The separatorCount field, filled while tokenizing, lets
 * getTokenUnit tell whether a colon position means hours, minutes or seconds. Results are read
 * through the getters and humanize() after parse() returns.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIPenalty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ParsedTime {
    private final String input;
    private Integer timeMS;
    private String note;
    private boolean isValid;
    private boolean isDNF;

    public ParsedTime(String input) {
        this.input = input;
    }

    /**
     * Counts every ':' character in the input, including adjacent ones, which share one token.
     */
    private int separatorCount = 0;

    private static class Token {
        final TokenType type;
        final String value;

        private Token(TokenType type, String value) {
            this.type = type;
            this.value = value;
        }
    }
    private enum TokenType {
        // digits and '.'
        NUMBER,
        STRING,
        SPACE,
        SEPARATOR,
    }
    /**
     * Milliseconds per unit; an hour is 3,600,000, well within int range.
     */
    private enum TokenUnit {
        HR(3600*1000),
        MIN(60*1000),
        SEC(1000);
        public final int ms;
        TokenUnit(int ms) {
            this.ms = ms;
        }
    }

    /**
     *  Examples
     *  3:34.567     - 3 minutes and 34.567 seconds
     *  3.34         - 3.34 seconds
     *  1m3s         - 1 minute and 3 seconds
     *  1:8:56.7     - 1 hour and 8 minutes and 56.7 seconds
     *  An empty input or "DNF" marks the time as DNF.
     */

    private static TokenType getTokenType(char c) {

        // A '.' counts as part of a number, so a decimal like "34.567" stays one token.
        if (c == '.') {
            return TokenType.NUMBER;
        } else if (c == ':') {
            return TokenType.SEPARATOR;
        } else if (c == ' ') {
            return TokenType.SPACE;
        } else if (Character.isDigit(c)) {
            return TokenType.NUMBER;
        } else {
            return TokenType.STRING;
        }

    }

    private static class DetermineTokenUnitResponse {
        final TokenUnit unit;
        final int index;
        private DetermineTokenUnitResponse(TokenUnit unit, int index) {
            this.unit = unit;
            this.index = index;
        }
    }
    public static class InvalidFormatException extends Exception {
        public InvalidFormatException() {
        }
    }
    /*
        Human readable format parser for time durations.
        Parser breaks the string into tokens. Each token is then processed to determine the
        actual time values.
    */
    public ParsedTime parse() {
        isValid = true;
        timeMS = null;
        note = null;

        // Input must be non-null. An empty string or "DNF" in any case sets isDNF and leaves
        // timeMS null, while isValid stays true.
        if (input.length() == 0 || input.equalsIgnoreCase("DNF")) {
            isDNF = true;
            return this;
        }

        timeMS = 0;
        TokenUnit tokenUnit = null;

        String currentValue = null;
        TokenType currentType = null;
        List<Token> tokens = new ArrayList<>();

        // Break up the supplied string into tokens. Tokens are grouped into
        // broad types
        for (char c : input.toCharArray()) {
            TokenType ct = getTokenType(c);

            if (ct == TokenType.SEPARATOR) {
                separatorCount++;
            }
            if (currentValue == null) {
                // Start building
                currentValue = String.valueOf(c);
                currentType = ct;
                continue;
            }
            // A character of the same kind extends the current token, and a change of kind closes
            // it, so "1m3s" yields 1, m, 3, s.
            if (ct == currentType) {
                currentValue += c;
                continue;
            } else {
                tokens.add(new Token(currentType, currentValue));
                currentValue = String.valueOf(c);
                currentType = ct;
            }
        }
        if (currentValue != null) {
            tokens.add(new Token(currentType, currentValue));
        }

        // Number of separators passed so far while processing the tokens
        int separatorsSeen = 0;
        DetermineTokenUnitResponse r;
        for (int i=0; i<tokens.size(); i++) {
            Token token = tokens.get(i);
            switch (token.type) {
                case NUMBER:
                    try {
                        r = getTokenUnit(tokens, token, i, separatorsSeen);
                    } catch (InvalidFormatException e) {
                        isValid = false;
                        return this;
                    }

                    BigDecimal value;
                    try {
                        // A number token with two dots, such as "1.2.3", fails here and marks the
                        // time invalid.
                        value = new BigDecimal(token.value);
                    } catch (NumberFormatException e) {
                        isValid = false;
                        return this;
                    }
                    BigDecimal result = value.multiply(new BigDecimal(r.unit.ms));
                    // The fraction of a millisecond is dropped: "1.2345" seconds adds 1234.
                    timeMS += result.toBigInteger().intValue();
                    tokenUnit = r.unit;
                    // getTokenUnit may return a separator's index. Because the loop then jumps
                    // past that separator, it is counted here instead of in the SEPARATOR case.
                    if (r.index < tokens.size() && tokens.get(r.index).type == TokenType.SEPARATOR) {
                        separatorsSeen++;
                    }
                    i = r.index;
                    break;
                case STRING:
                case SPACE:
                    // Text is kept as the note only after a seconds unit: "5 seconds fast" gives
                    // 5000 ms and the note " fast", leading space included.
                    if (tokenUnit == TokenUnit.SEC) {
                        if (note == null) {
                            note = token.value;
                        } else {
                            note += token.value;
                        }
                    }
                    break;
                case SEPARATOR:
                    separatorsSeen ++;
                    break;
            }

        }
        // Text with no number, e.g. "abc", gives no time.
        if (tokenUnit == null) {
            isValid = false;
        }

        return this;
    }

    /**
     * Scans forward from the number at index i and returns the first unit found, with that token's
     * index. The unit can be a unit word, a colon interpreted by its position, or the number
     * itself when it is the final token. Spaces and unknown words are passed over. Reaching the
     * end without a unit throws, so "3 4" or "3.34 warmup" is invalid.
     */
    private DetermineTokenUnitResponse getTokenUnit(List<Token> tokens, Token token, int i, int separatorsSeen) throws InvalidFormatException {

        for (int x=i; x<tokens.size(); x++) {
            Token xToken = tokens.get(x);
            switch (xToken.type) {
                case NUMBER:
                    if (x == tokens.size()-1 && xToken == token) {
                        // Numbers at the end are always assumed to be seconds
                        return new DetermineTokenUnitResponse(TokenUnit.SEC, x);
                    }
                    break;
                case STRING: {
                    String s = xToken.value.toLowerCase().trim();
                    // Unit words are "h", "hr" or any word starting "hour"; "m", "min" or any word
                    // starting "minute"; and "s" or any word starting "sec". Other words such as
                    // "mins" are not units.
                    if (s.equals("h") || s.equals("hr") || s.startsWith("hour")) {
                        return new DetermineTokenUnitResponse(TokenUnit.HR, x);
                    }
                    if (s.equals("m") || s.equals("min") || s.startsWith("minute")) {
                        return new DetermineTokenUnitResponse(TokenUnit.MIN, x);
                    }
                    if (s.equals("s") || s.startsWith("sec")) {
                        return new DetermineTokenUnitResponse(TokenUnit.SEC, x);
                    }
                    break;
                }
                case SEPARATOR:
                    // With one colon, the part before it is minutes, so "3:34.567" gives 180000 +
                    // 34567 = 214567 ms.
                    if (separatorCount == 1) {
                        if (separatorsSeen == 0) {
                            return new DetermineTokenUnitResponse(TokenUnit.MIN, x);
                        } else {
                            return new DetermineTokenUnitResponse(TokenUnit.SEC, x);
                        }
                    }
                    // With two colons, the parts are hours, minutes and seconds: "1:8:56.7" gives
                    // 3600000 + 480000 + 56700 = 4136700 ms.
                    if (separatorCount == 2) {
                        if (separatorsSeen == 0) {
                            return new DetermineTokenUnitResponse(TokenUnit.HR, x);
                        } else if (separatorsSeen == 1) {
                            return new DetermineTokenUnitResponse(TokenUnit.MIN, x);
                        } else {
                            return new DetermineTokenUnitResponse(TokenUnit.SEC, x);
                        }
                    }
                    // Three or more colons make the input invalid.
                    throw new InvalidFormatException();
            }
        }
        throw new InvalidFormatException();
    }

    public Integer getTimeMS() {
        return timeMS;
    }

    public String getNote() {
        return note;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isDNF() {
        return isDNF;
    }

    /**
     * Returns "Invalid time!" or "DNF" first. Otherwise returns the time in hours, minutes and
     * seconds form, followed by the penalties' text from UIPenalty.
     */
    public String humanize(List<UIPenalty> penalties) {
        if (!isValid) {
            return "Invalid time!";
        }

        if (isDNF) {
            return "DNF";
        }
        return Durations.humanReadableFormat(timeMS, Durations.Format.HMS) + UIPenalty.humanReadableFormat(penalties);
    }
}
