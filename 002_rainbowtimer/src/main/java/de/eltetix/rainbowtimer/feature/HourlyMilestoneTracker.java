/*
 * On each update, checks whether the elapsed timer time crossed a milestone since the previous
 * call. If it did, that milestone is reported for 3.5 seconds of wall-clock time. Candidates are
 * multiples of the recurring interval and the custom milestone times. observedMillis remembers the
 * last elapsed value, so each crossing fires once. currentMessage returns the text of the
 * milestone being shown.
 */
package de.eltetix.rainbowtimer.feature;

import java.util.List;

/**
 * Thread-safe tracker for the subtle, customizable milestone notification.
 */
public final class HourlyMilestoneTracker {

    public static final long NO_MILESTONE = -1L;
    public static final long MINUTE_MILLIS = 60_000L;
    public static final long HOUR_MILLIS = 3_600_000L;
    public static final long DISPLAY_MILLIS = 3_500L;

    private boolean initialized;
    private long observedMillis;
    private long displayUntilMillis;
    /**
     * Milestone being shown, or NO_MILESTONE. displayUntilMillis and displayMessage belong to it.
     */
    private long displayMilestoneMillis = NO_MILESTONE;
    private String displayMessage = "";

    public synchronized long update(
            long elapsedMillis,
            boolean timerRunning,
            boolean milestonesEnabled,
            long intervalMillis,
            long nowMillis
    ) {
        // Short form: recurring milestones on, no custom ones.
        return update(elapsedMillis, timerRunning, milestonesEnabled, true, intervalMillis, List.of(), nowMillis);
    }

    public synchronized long update(
            long elapsedMillis,
            boolean timerRunning,
            boolean milestonesEnabled,
            boolean recurringEnabled,
            long intervalMillis,
            List<CustomMilestone> customMilestones,
            long nowMillis
    ) {
        long safeElapsed = Math.max(0L, elapsedMillis);
        if (!milestonesEnabled) {
            reset(safeElapsed);
            return NO_MILESTONE;
        }
        // The first call, or a drop in elapsed time such as a reset timer, only rebases the
        // tracker, so time already passed never fires.
        if (!initialized || safeElapsed < observedMillis) {
            initialized = true;
            observedMillis = safeElapsed;
            displayUntilMillis = 0L;
            displayMilestoneMillis = NO_MILESTONE;
            displayMessage = "";
            return NO_MILESTONE;
        }

        // While the timer is stopped nothing new is chosen, but a shown milestone can still
        // expire.
        if (timerRunning) {
            long chosen = NO_MILESTONE;
            String chosenMessage = "";

            if (recurringEnabled && intervalMillis > 0L) {
                // For example, interval 60 000, observed 119 000 and elapsed 121 000 give steps 1
                // and 2, choosing 120 000. A jump over several steps reports only the latest.
                long previousStep = observedMillis / intervalMillis;
                long currentStep = safeElapsed / intervalMillis;
                if (currentStep > previousStep && currentStep > 0L) chosen = currentStep * intervalMillis;
            }

            if (customMilestones != null) {
                for (CustomMilestone milestone : customMilestones) {
                    if (milestone == null) continue;
                    // The >= test lets a custom milestone at the same or a later time replace the
                    // interval one and carry its message. Among customs in the window the latest
                    // time wins, and on a tie the later list entry wins.
                    if (milestone.timeMillis() > observedMillis && milestone.timeMillis() <= safeElapsed
                            && milestone.timeMillis() >= chosen) {
                        chosen = milestone.timeMillis();
                        chosenMessage = milestone.message();
                    }
                }
            }

            if (chosen != NO_MILESTONE) {
                displayMilestoneMillis = chosen;
                displayMessage = chosenMessage;
                // Saturated so a very large now cannot wrap to a negative deadline.
                displayUntilMillis = saturatedAdd(nowMillis, DISPLAY_MILLIS);
            }
        }

        // Advanced even when the timer is stopped, so nothing crossed earlier fires later.
        observedMillis = safeElapsed;
        if (displayMilestoneMillis != NO_MILESTONE && nowMillis < displayUntilMillis) return displayMilestoneMillis;

        displayMilestoneMillis = NO_MILESTONE;
        displayMessage = "";
        displayUntilMillis = 0L;
        return NO_MILESTONE;
    }

    public synchronized String currentMessage(long nowMillis) {
        // Null when nothing is shown, the display has expired, or the milestone has a blank
        // message.
        if (displayMilestoneMillis == NO_MILESTONE || nowMillis >= displayUntilMillis || displayMessage.isBlank()) return null;
        return displayMessage;
    }

    /**
     * Rebases to the given elapsed time and clears any display. update calls this while milestones
     * are switched off.
     */
    public synchronized void reset(long elapsedMillis) {
        initialized = true;
        observedMillis = Math.max(0L, elapsedMillis);
        displayUntilMillis = 0L;
        displayMilestoneMillis = NO_MILESTONE;
        displayMessage = "";
    }

    private static long saturatedAdd(long left, long right) {
        if (right > Long.MAX_VALUE - left) return Long.MAX_VALUE;
        return left + right;
    }
}
