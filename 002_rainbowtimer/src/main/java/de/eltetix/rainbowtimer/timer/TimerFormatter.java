/*
 * Renders elapsed milliseconds as text in a style chosen by TimerDisplayFormat: unit labels with
 * German or English suffixes, or zero-padded digital fields. Milestone values use their own
 * digital layout without a days field. Negative input shows as zero and partial seconds are
 * dropped.
 */
package de.eltetix.rainbowtimer.timer;

import de.eltetix.rainbowtimer.config.TimerDisplayFormat;
import de.eltetix.rainbowtimer.i18n.LanguageText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TimerFormatter {
    private static final long SECOND = 1L;
    private static final long MINUTE = 60L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;
    private static final long WEEK = 7L * DAY;

    private TimerFormatter() {
    }

    public static String format(long millis) {
        return format(millis, TimerDisplayFormat.UNITS);
    }

    /**
     * Any value other than DIGITAL, null included, falls back to unit labels.
     */
    public static String format(long millis, TimerDisplayFormat displayFormat) {
        if (displayFormat == TimerDisplayFormat.DIGITAL) {
            return formatDigital(millis);
        }

        return formatUnits(millis);
    }

    public static String formatMilestone(long millis, TimerDisplayFormat displayFormat) {
        if (displayFormat == TimerDisplayFormat.DIGITAL) {
            return formatMilestoneDigital(millis);
        }

        return formatUnits(millis);
    }

    private static String formatUnits(long millis) {
        // Zero units are left out, so 90061000 ms, which is 90061 s, prints as "1d 1h 1min 1s" in
        // English, and 3600000 ms as just "1h".
        long totalSeconds = Math.max(0L, millis / 1000L);

        if (totalSeconds == 0L) {
            // Handled apart because leaving out every zero part would otherwise yield an empty
            // string.
            return LanguageText.tr("00sek", "00s");
        }

        long weeks = totalSeconds / WEEK;
        totalSeconds %= WEEK;

        long days = totalSeconds / DAY;
        totalSeconds %= DAY;

        long hours = totalSeconds / HOUR;
        totalSeconds %= HOUR;

        long minutes = totalSeconds / MINUTE;
        totalSeconds %= MINUTE;

        long seconds = totalSeconds;

        List<String> parts = new ArrayList<>();
        add(parts, weeks, "w");
        add(parts, days, LanguageText.tr("t", "d"));
        add(parts, hours, LanguageText.tr("st", "h"));
        add(parts, minutes, "min");
        add(parts, seconds, LanguageText.tr("sek", "s"));

        return String.join(" ", parts);
    }

    private static String formatDigital(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);

        // Weeks fold into days and the day field can pass two digits; 90061000 ms gives
        // "01:01:01:01".
        long days = totalSeconds / DAY;
        totalSeconds %= DAY;

        long hours = totalSeconds / HOUR;
        totalSeconds %= HOUR;

        long minutes = totalSeconds / MINUTE;
        long seconds = totalSeconds % MINUTE;

        return String.format(Locale.ROOT, "%02d:%02d:%02d:%02d", days, hours, minutes, seconds);
    }

    private static String formatMilestoneDigital(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);

        // Hours are not capped at 24 here, so 90061000 ms gives "25:01:01".
        long hours = totalSeconds / HOUR;
        totalSeconds %= HOUR;

        long minutes = totalSeconds / MINUTE;
        long seconds = totalSeconds % MINUTE;

        return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
    }

    private static void add(List<String> parts, long amount, String unit) {
        if (amount > 0L) {
            parts.add(amount + unit);
        }
    }
}
