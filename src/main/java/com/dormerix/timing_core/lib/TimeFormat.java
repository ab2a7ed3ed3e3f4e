/*
 * Formats millisecond durations as text, either as plain seconds or as a clock string in one of
 * three layouts, and builds result strings that combine a score, its penalties and the raw run
 * time. format picks the layout, formatClock splits the units and pads them, and formatWithPenalty
 * calls format for both the score and the raw time.
 */
package com.dormerix.timing_core.lib;

import java.util.Map;

public class TimeFormat {


    public static final String FORMAT_M_SS_MMM = "M_SS_mmm";
    public static final String FORMAT_MM_SS_MMM = "MM_SS_mmm";
    public static final String FORMAT_H_MM_SS_MMM = "H_MM_SS_mmm";

    public static final String FORMAT_RAW = "RAW";

    public static String format(int duration_ms, String timeFormatType, boolean addUnit) {

        // A null, empty or RAW type gives seconds: 1500 ms becomes "1.5", or "1.5s" with the unit.
        if(timeFormatType==null || timeFormatType.isEmpty() || timeFormatType.equals(FORMAT_RAW)) {
            return addUnit
                    ? toSeconds(duration_ms)+"s"
                    : toSeconds(duration_ms);
        }else {
            return formatClock(duration_ms,timeFormatType);
        }
    }


    /**
     * Splits the absolute value into ms, seconds, minutes and hours, and puts a sign in front of
     * negatives: -83456 ms in MM_SS_mmm gives "-01:23.456". Minutes wrap at 60, so only the H
     * layout shows hours. An unknown type string takes the default branch, which matches M_SS_mmm.
     */
    private static String formatClock(int durationMs, String timeFormatType) {

        boolean isNegative = durationMs < 0;
        durationMs = Math.abs(durationMs);

        int ms = durationMs%1000;
        durationMs /= 1000;

        int sec = durationMs%60;
        durationMs /= 60;

        int min = durationMs%60;
        durationMs /= 60;

        int hr = durationMs;

        StringBuilder sb = new StringBuilder();
        if(isNegative) {
            sb.append('-');
        }
        switch (timeFormatType) {
            case FORMAT_M_SS_MMM: {
                sb.append(min).append(':');
                append2(sb,sec).append('.');
                append3(sb,ms);
                break;
            }
            case FORMAT_MM_SS_MMM: {
                append2(sb,min).append(':');
                append2(sb,sec).append('.');
                append3(sb,ms);
                break;
            }
            case FORMAT_H_MM_SS_MMM: {
                sb.append(hr).append(':');
                append2(sb,min).append(':');
                append2(sb,sec).append('.');
                append3(sb,ms);
                break;
            }
            default: {
                sb.append(min).append(':');
                append2(sb,sec).append('.');
                append3(sb,ms);
                break;
            }
        }
        return sb.toString();
    }

    private static StringBuilder append2(StringBuilder sb, int num) {
        if(num < 10) sb.append('0');
        return sb.append(num);
    }
    /**
     * Pads to three digits: 7 becomes 007 and 45 becomes 045.
     */
    private static StringBuilder append3(StringBuilder sb, int num) {
        if(num < 100) sb.append('0');
        if(num < 10) sb.append('0');
        return sb.append(num);
    }


    /**
     * Appends each non-manual penalty as its value followed by its key, so {"c":1} gives "1c".
     * With score 45000, raw 43000 and RAW format, non-compact gives "45.0s +1c (43.0s)" and
     * compact gives "45.0s (1c)".
     */
    public static String formatWithPenalty(String timeFormatType, int score_ms, int raw_time_ms, Map<String,Integer> penalties, boolean compact) {

        StringBuilder sb = new StringBuilder();
        sb.append(TimeFormat.format(score_ms,timeFormatType,true));

        int penaltyCount = 0;
        boolean isRawClean = true;

        StringBuilder penaltySb = new StringBuilder();
        if(penalties!=null) {

            for (Map.Entry<String, Integer> entry : penalties.entrySet()) {
                String key = entry.getKey();

                if(key.equals("manual")) continue;

                isRawClean = false;
                penaltyCount++;
                penaltySb.append(entry.getValue()).append(key);
            }
        }
        boolean hasPenalty = penaltyCount > 0;

        if(hasPenalty) {
            if(compact) {
                sb.append(" (").append(penaltySb.toString()).append(")");
            }else {
                sb.append(" +").append(penaltySb.toString());
            }
        }
        // The raw time is shown only when it is positive and either no penalty map was passed or
        // it exceeds 8000 ms. Compact mode shows it only when no penalty was appended; non-compact
        // mode brackets it only when penalties were appended.
        if(raw_time_ms > 0 && (penalties==null || raw_time_ms > 8000)) {
            if(compact) {
                if(!hasPenalty) {
                    sb.append(" (").append(TimeFormat.format(raw_time_ms, timeFormatType, true)).append(")");
                }
            }else {
                if(!isRawClean) {
                    sb.append(" (");
                }

                sb.append(TimeFormat.format(raw_time_ms, timeFormatType, true));
                if (!isRawClean) {
                    sb.append(")");
                }
            }
        }
        return sb.toString();
    }


    /**
     * Keeps at most three digits after the point of the double's text, so 1234 gives "1.234" and 5
     * gives "0.005".
     */
    public static String toSeconds(int time_ms) {
        String value = String.valueOf((double)time_ms/1000);
        int index = value.indexOf('.');
        if(index != -1) {
            int end = Math.min(index+4,value.length());
            value = value.substring(0,end);
        }
        return value;
    }

}
