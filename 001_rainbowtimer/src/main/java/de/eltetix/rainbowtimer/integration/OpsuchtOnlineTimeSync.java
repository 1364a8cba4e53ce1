/*
 * Watches incoming game chat for an online-time line, converts the day, hour, minute and second
 * counts in it to milliseconds, and writes that total into the mod's main timer. Messages go from
 * the game-message event into onGameMessage, which parses the counts and sums them with saturating
 * arithmetic. applyToMainTimer then reaches the client entrypoint's timer and storage by
 * reflection, starts the timer and saves it. A failed reflective update is reported on stderr once
 * per run.
 */
package de.eltetix.rainbowtimer.integration;

import de.eltetix.rainbowtimer.client.RainbowTimerClient;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;

public final class OpsuchtOnlineTimeSync implements ClientModInitializer {
    /**
     * Every unit group is optional and case-insensitive, and numbers may contain dots or commas;
     * "Onlinezeit: 1 Tag 2 Stunden" fills groups 1 and 2 and leaves groups 3 and 4 null.
     */
    private static final Pattern ONLINE_TIME = Pattern.compile("(?iu)\\bonlinezeit\\s*:\\s*(?:(\\d[\\d.,]*)\\s*tage?\\s*)?(?:(\\d[\\d.,]*)\\s*stunden?\\s*)?(?:(\\d[\\d.,]*)\\s*minuten?\\s*)?(?:(\\d[\\d.,]*)\\s*sekunden?\\s*)?");
    /**
     * Set at the first failure so that later failures stay silent; it is never cleared.
     */
    private static volatile boolean unavailableLogged;

    @Override public void onInitializeClient() { ClientReceiveMessageEvents.GAME.register(OpsuchtOnlineTimeSync::onGameMessage); }
    private static void onGameMessage(Component message, boolean overlay) {
        // Overlay messages are skipped, so only regular chat lines are parsed.
        if (message == null || overlay) return;
        String text = message.getString();
        // A cheap case-insensitive substring test keeps the regex away from most chat lines.
        if (text == null || !text.toLowerCase(Locale.ROOT).contains("onlinezeit")) return;
        Matcher matcher = ONLINE_TIME.matcher(text);
        if (!matcher.find()) return;
        long millis = 0L;
        boolean valueFound = false;
        // Groups 1 to 4 are days, hours, minutes and seconds; 1 day and 2 hours give 86,400,000 +
        // 7,200,000 = 93,600,000 ms.
        for (int group = 1; group <= 4; group++) {
            String dottedValue = matcher.group(group);
            if (dottedValue == null || dottedValue.isBlank()) continue;
            valueFound = true;
            long value;
            // Separators are stripped, so "1.234" becomes 1234; only ASCII digits remain, so
            // parsing fails only on a count too long for a long, and then the whole message is
            // dropped.
            try { value = Long.parseLong(dottedValue.replace(".", "").replace(",", "")); }
            catch (NumberFormatException ignored) { return; }
            long unit = switch (group) {
                case 1 -> 86_400_000L; case 2 -> 3_600_000L; case 3 -> 60_000L; case 4 -> 1_000L; default -> 0L;
            };
            millis = saturatedAdd(millis, saturatedMultiply(value, unit));
        }
        // The label alone still matches because every group is optional; with no count present
        // nothing is applied, so the timer is not reset to zero.
        if (!valueFound) return;
        applyToMainTimer(millis);
    }
    private static void applyToMainTimer(long millis) {
        try {
            // The main timer and its storage are private statics of the client entrypoint
            Field timerField = RainbowTimerClient.class.getDeclaredField("timer");
            Field storageField = RainbowTimerClient.class.getDeclaredField("storage");
            timerField.setAccessible(true); storageField.setAccessible(true);
            LocalTimer timer = (LocalTimer) timerField.get(null);
            TimerStorage storage = (TimerStorage) storageField.get(null);
            if (timer == null || storage == null) return;
            // The elapsed time is set before start, and the snapshot is taken last, so the saved
            // state holds both the new time and the running state.
            timer.setElapsedMillis(millis); timer.start(); storage.save(timer.snapshot());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!unavailableLogged) { unavailableLogged = true; System.err.println("[RainbowTimer] OPSUCHT-Onlinezeit konnte nicht übernommen werden: " + exception.getClass().getSimpleName()); }
        }
    }
    /**
     * Parsed counts are never negative; non-positive input yields 0, and a product past
     * Long.MAX_VALUE is clamped to it.
     */
    private static long saturatedMultiply(long a, long b) { if (a <= 0 || b <= 0) return 0L; if (a > Long.MAX_VALUE / b) return Long.MAX_VALUE; return a * b; }
    /**
     * Clamps at Long.MAX_VALUE and relies on both operands being non-negative, as they are at the
     * only call site.
     */
    private static long saturatedAdd(long a, long b) { if (b > Long.MAX_VALUE - a) return Long.MAX_VALUE; return a + b; }
}
