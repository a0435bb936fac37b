/*
 * Static text helpers that keep no state. Times and byte amounts are formatted with Locale.US.
 * formatProgress builds each of its two amounts with formatBytes before filling the caller's
 * format.
 */
package com.mivorio.dev86290.app245500;

import java.util.Locale;

/**
 * Text for play positions, durations and download sizes.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on. Negative positions show as 0:00.
     */
    static String formatPosition(int millis) {
        // For example, 3725000 ms is 3725 s, which gives 1:02:05, while 65000 ms gives 1:05.
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    static String formatDuration(int seconds) {
        return formatPosition(seconds * 1000);
    }

    /**
     * The format takes the amount and then its unit, e.g. "%.1f %s" gives "1.5 MB".
     */
    static String formatBytes(long bytes, String format) {
        if (bytes < 1024) {
            // The amount is always passed as a double, so the format needs a floating-point
            // conversion even for plain bytes. With "%.1f %s", 1536 bytes gives "1.5 KB".
            return String.format(Locale.US, format, (double) bytes, "B");
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, format, bytes / 1024.0, "KB");
        }
        return String.format(Locale.US, format, bytes / (1024.0 * 1024.0), "MB");
    }

    /**
     * The format takes the bytes done and the total, each already formatted.
     */
    static String formatProgress(long progress, long total, String format) {
        // For example, with "%s of %s", 1536 and 3145728 give "1.5 KB of 3.0 MB".
        return String.format(format, formatBytes(progress, "%.1f %s"), formatBytes(total, "%.1f %s"));
    }

    static int toKilobytes(long bytes) {
        // Integer division truncates, so 1536 bytes gives 1.
        return (int) (bytes / 1024);
    }
}
