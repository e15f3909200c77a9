package com.mirator.ThahaAlJunayd;

/**
 * Formats playback times for display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as minutes and seconds, "m:ss" (minutes are not
     * wrapped into hours). Negative times show as "0:00".
     */
    public static String format(int ms) {
        if (ms < 0) {
            ms = 0;
        }

        int totalSeconds = ms / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        StringBuilder builder = new StringBuilder();
        builder.append(minutes).append(':');
        if (seconds < 10) {
            builder.append('0');
        }
        builder.append(seconds);
        return builder.toString();
    }
}
