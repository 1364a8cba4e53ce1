/*
 * Reads an online-time chat line given as days, hours, minutes and seconds, turns it into
 * milliseconds and overwrites the local timer with that value. handle first rejects null inputs
 * and messages without the keyword, then matches the pattern. It sums each unit that is present,
 * clamping at Long.MAX_VALUE instead of wrapping. On success it sets, starts and saves the timer
 * and returns true.
 */
package de.eltetix.rainbowtimer.integration;

import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OpsuchtOnlineTimeSync {
    /**
     * Each unit group is optional and takes digits with dot or comma separators, and unit words
     * match in singular or plural, case-insensitively.
     */
    private static final Pattern ONLINE_TIME = Pattern.compile("(?iu)\\bonlinezeit\\s*:\\s*"
        + "(?:(\\d[\\d.,]*)\\s*tage?\\s*)?"
        + "(?:(\\d[\\d.,]*)\\s*stunden?\\s*)?"
        + "(?:(\\d[\\d.,]*)\\s*minuten?\\s*)?"
        + "(?:(\\d[\\d.,]*)\\s*sekunden?\\s*)?");

    private OpsuchtOnlineTimeSync() {}

    public static boolean handle(String message, LocalTimer timer, TimerStorage storage) {
        // The lowercase substring test lets most chat lines skip the regex.
        if (message == null || timer == null || storage == null
                || !message.toLowerCase(Locale.ROOT).contains("onlinezeit")) return false;

        Matcher matcher = ONLINE_TIME.matcher(message);
        if (!matcher.find()) return false;

        long millis = 0;
        boolean foundUnit = false;
        // Days, hours, minutes, seconds in the order of the pattern groups
        long[] multipliers = {24L * 60 * 60 * 1000, 60L * 60 * 1000, 60L * 1000, 1000L};
        for (int unit = 1; unit <= 4; unit++) {
            String raw = matcher.group(unit);
            if (raw == null || raw.isBlank()) continue;
            foundUnit = true;
            long value;
            // Separators are removed, so "1.234" reads as 1234. A number too large for a long
            // returns false and leaves the timer untouched.
            try { value = Long.parseLong(raw.replace(".", "").replace(",", "")); }
            catch (NumberFormatException ignored) { return false; }
            // For "Onlinezeit: 1 Tag 2 Stunden" this gives 86,400,000 + 7,200,000 = 93,600,000 ms.
            millis = saturatingAdd(millis, saturatingMultiply(value, multipliers[unit - 1]));
        }
        // Every group is optional, so a bare "Onlinezeit:" still matches, but without a number the
        // timer is not changed.
        if (!foundUnit) return false;

        timer.setElapsedMillis(millis); timer.start(); storage.save(timer.snapshot());
        return true;
    }

    private static long saturatingMultiply(long left, long right) {
        // Non-positive factors give zero, and the parsed values here are never negative.
        if (left <= 0 || right <= 0) return 0;
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    private static long saturatingAdd(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }
}
