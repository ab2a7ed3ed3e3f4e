package com.dormerix.timing_core.lib;

public class DateUtils {
    /**
     * Parses an ISO datetime string and returns just the date part (yyyy-MM-dd)
     *
     * @param isoDateTimeString ISO datetime string like "2024-06-29T08:15:00.000-07:00"
     * @return Date string in yyyy-MM-dd format like "2024-06-29"
     */
    public static String isoDateTimeToDayString(String isoDateTimeString) {
        // Keeps the text before the first 'T'. Without a 'T', the whole string comes back.
        return isoDateTimeString.split("T")[0];
    }

    public static ParsedDate parseISODateTimeString(String isoDateTimeString) {
        return parseDateTimeString(isoDateTimeToDayString(isoDateTimeString));
    }

    /**
     * Expects "yyyy-MM-dd". Fewer than three parts throws an array index exception, and non-digit
     * text throws NumberFormatException.
     */
    public static ParsedDate parseDateTimeString(String dayString) {
        ParsedDate parsedDate = new ParsedDate();
        String[] dateParts = dayString.split("-");
        parsedDate.year = Integer.parseInt(dateParts[0]);
        parsedDate.month = Integer.parseInt(dateParts[1]);
        parsedDate.day = Integer.parseInt(dateParts[2]);
        return parsedDate;
    }

    /**
     * Converts an ISO datetime string to a sortable long value.
     * The long value preserves chronological ordering so that numeric comparisons
     * give correct date/time sorting without timezone conversion.
     */
    public static long isoDateTimeToSortableKey(String isoDateTimeString) {
        // Split into date and time parts
        String[] parts = isoDateTimeString.split("T");
        ParsedDate date = parseDateTimeString(parts[0]);

        // Parse time components if present
        int hour = 0, minute = 0, second = 0;
        if (parts.length > 1) {
            String timepart = parts[1];
            // Handle formats like "08:15:00.000-07:00" or "08:15:00Z" or "08:15:00"
            int zIndex = timepart.indexOf('Z');
            if (zIndex >= 0) {
                timepart = timepart.substring(0, zIndex);
            } else {
                // Remove timezone offset like -07:00 or +05:00
                for (int i = 0; i < timepart.length(); i++) {
                    char c = timepart.charAt(i);
                    if (c == '+' || c == '-') {
                        timepart = timepart.substring(0, i);
                        break;
                    }
                }
            }

            // Remove milliseconds if present
            int dotIndex = timepart.indexOf('.');
            if (dotIndex >= 0) {
                timepart = timepart.substring(0, dotIndex);
            }

            String[] timeComponents = timepart.split(":");
            if (timeComponents.length > 0 && !timeComponents[0].isEmpty()) {
                hour = Integer.parseInt(timeComponents[0]);
            }
            if (timeComponents.length > 1) {
                minute = Integer.parseInt(timeComponents[1]);
            }
            if (timeComponents.length > 2) {
                second = Integer.parseInt(timeComponents[2]);
            }
        }

        // Create a sortable number by using a large multiplier approach
        long sortKey = date.year;
        sortKey = sortKey * 13 + date.month;
        sortKey = sortKey * 32 + date.day;
        sortKey = sortKey * 24 + hour;
        sortKey = sortKey * 60 + minute;
        sortKey = sortKey * 60 + second;

        return sortKey;
    }

    public static class ParsedDate {

        public int year;
        public int month;
        public int day;

        /**
         * Midnight UTC of this date. The time of day is not part of ParsedDate.
         */
        public long toEpochMillis() {
            long dayDividedBySecond = daysSinceEpoch() * 24L * 60 * 60 * 1000;

            return dayDividedBySecond;
        }

        /**
         * Counts only years from 1970 forward, so dates before 1970 give the day offset within
         * their own year and no negative value.
         */
        private int daysSinceEpoch() {

            int[] days_in_month = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

            if (isLeapYear(year)) {
                days_in_month[1] = 29;
            }

            int days = 0;
            for (int y = 1970; y < year; y++) {
                days += isLeapYear(y) ? 366 : 365;
            }

            for (int m = 0; m < month - 1; m++) {
                days += days_in_month[m];
            }

            days += day - 1; // day minus one because if it is jan 1 and that's the first day of the year we
            // still want 0 days since the epoch

            return days;


        }

        /**
         * Gregorian rule: 2000 is a leap year and 1900 is not.
         */
        private static boolean isLeapYear(int year) {
            return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
        }
    }
}
