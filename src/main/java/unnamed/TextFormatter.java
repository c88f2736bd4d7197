package unnamed;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TextFormatter {
    private TextFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00". */
    public static String formatTime(long milliseconds) {
        return formatDuration((int) (milliseconds / 1000));
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Fills a format with two placeholders with the sizes done and in all. */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills a format with one placeholder with a size. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
