/*
 * Turns a typed duration into milliseconds, accepting a bare number of seconds, colon notation
 * (m:s or h:m:s) or amount-unit pairs in German or English, tried in that order. Each rejection is
 * an IllegalArgumentException with a German/English message from LanguageText.tr, and overflow
 * anywhere is reported as too large instead of wrapping.
 */
package de.eltetix.rainbowtimer.timer;

import de.eltetix.rainbowtimer.i18n.LanguageText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeParser {
    /**
     * Alternatives are tried left to right, so longer spellings come before their prefixes;
     * otherwise "30min" would match "30m" and leave "in" as an invalid tail.
     */
    private static final Pattern PART = Pattern.compile(
        "(\\d+)\\s*(wochen?|weeks?|w|tage?|days?|d|t|stunden?|hours?|hrs?|std|st|h|minute[ns]?|mins?|min|m|sekunden?|seconds?|secs?|sek|s)",
        Pattern.CASE_INSENSITIVE
    );

    private TimeParser() {
    }

    public static long parseMillis(String input) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException(LanguageText.tr("Es fehlt eine Zeitangabe.", "A time value is missing."));
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);
        // Digits only means seconds: "90" gives 90000 ms.
        if (normalized.matches("\\d+")) {
            return secondsToMillis(parsePositiveLong(normalized));
        }

        if (normalized.contains(":")) {
            return parseColonTime(normalized);
        }

        return parseUnitTime(normalized);
    }

    private static long parseColonTime(String input) {
        // The -1 limit keeps trailing empty parts, so "1:30:" fails on its empty third part
        // instead of being read as "1:30".
        String[] parts = input.split(":", -1);
        if (parts.length < 2 || parts.length > 3) {
            throw invalidFormat();
        }

        long hours = 0L;
        long minutes;
        long seconds;
        try {
            if (parts.length == 3) {
                hours = parsePositiveLong(parts[0]);
                minutes = parsePositiveLong(parts[1]);
                seconds = parsePositiveLong(parts[2]);
            } else {
                minutes = parsePositiveLong(parts[0]);
                seconds = parsePositiveLong(parts[1]);
            }
        } catch (NumberFormatException exception) {
            throw invalidFormat();
        }

        // Hours have no upper bound, so "25:00:00" passes while "1:60" does not. Example:
        // "01:30:00" is 3600 + 1800 = 5400 s, and "1:30" reads as minutes and seconds, 90 s.
        if (minutes > 59L || seconds > 59L) {
            throw new IllegalArgumentException(LanguageText.tr(
                "Minuten und Sekunden müssen bei der Doppelpunkt-Schreibweise unter 60 sein.",
                "Minutes and seconds must be below 60 when using colon notation."
            ));
        }

        return secondsToMillis(checkedAdd(
            checkedMultiply(hours, 3600L),
            checkedAdd(checkedMultiply(minutes, 60L), seconds)
        ));
    }

    private static long parseUnitTime(String input) {
        Matcher matcher = PART.matcher(input);
        long totalSeconds = 0L;
        int cursor = 0;
        boolean foundAny = false;

        while (matcher.find()) {
            // Text before and between matches may only be blanks, commas or plus signs, so "1h,
            // 30min" and "1h30min" pass but "1h and 30min" fails.
            String gap = input.substring(cursor, matcher.start());
            if (!gap.isBlank() && !gap.matches("[\\s,+]+")) {
                throw invalidFormat();
            }

            long amount = parsePositiveLong(matcher.group(1));
            long multiplier = multiplier(matcher.group(2));
            // Example: "2t 4st" adds 2 × 86400 and 4 × 3600 for 187200 s, which becomes
            // 187_200_000 ms.
            totalSeconds = checkedAdd(totalSeconds, checkedMultiply(amount, multiplier));
            cursor = matcher.end();
            foundAny = true;
        }

        String tail = input.substring(cursor);
        // Rejects input with no unit pair, or trailing text such as "1h foo".
        if (!foundAny || (!tail.isBlank() && !tail.matches("[\\s,+]+"))) {
            throw invalidFormat();
        }

        return secondsToMillis(totalSeconds);
    }

    /**
     * Order matters because units share first letters: "st" and "std" must be taken as hours
     * before the remaining "s" units fall through to seconds.
     */
    private static long multiplier(String unit) {
        String normalized = unit.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("w")) {
            return 604800L;
        }
        if (normalized.startsWith("tag") || normalized.startsWith("day") || normalized.equals("d") || normalized.equals("t")) {
            return 86400L;
        }
        if (normalized.startsWith("st") || normalized.startsWith("h")) {
            return 3600L;
        }
        if (normalized.startsWith("m")) {
            return 60L;
        }
        return 1L;
    }

    private static long parsePositiveLong(String value) {
        long parsed = Long.parseLong(value.trim());
        // A minus sign is no valid time part, e.g. "-1:30"; the caller reports an invalid format.
        if (parsed < 0L) {
            throw new NumberFormatException(value);
        }
        return parsed;
    }

    private static long secondsToMillis(long seconds) {
        return checkedMultiply(seconds, 1000L);
    }

    /**
     * Overflow becomes the localized too-large message, so callers see one exception type.
     */
    private static long checkedMultiply(long left, long right) {
        try {
            return Math.multiplyExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(LanguageText.tr("Die Zeit ist zu groß.", "The time is too large."));
        }
    }

    private static long checkedAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(LanguageText.tr("Die Zeit ist zu groß.", "The time is too large."));
        }
    }

    private static IllegalArgumentException invalidFormat() {
        return new IllegalArgumentException(LanguageText.tr(
            "Ungültige Zeit. Beispiele: 90, 1h 30min, 2t 4st oder 01:30:00",
            "Invalid time. Examples: 90, 1h 30min, 2d 4h or 01:30:00"
        ));
    }
}
