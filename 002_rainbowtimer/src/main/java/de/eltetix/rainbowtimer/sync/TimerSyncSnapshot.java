/*
 * Holds one immutable snapshot of timer, stopwatch and countdown state, with every value forced
 * into range when it is built.
 */
package de.eltetix.rainbowtimer.sync;

public record TimerSyncSnapshot(
    long timerMillis,
    int timerStateId,
    long stopwatchMillis,
    boolean stopwatchRunning,
    boolean stopwatchVisible,
    long countdownDurationMillis,
    long countdownRemainingMillis,
    boolean countdownRunning,
    boolean countdownVisible
) {
    /**
     * Values are clamped, not rejected: a negative time becomes 0, a state outside 0 to 2 becomes
     * 0, and remaining 5000 with duration 3000 becomes 3000.
     */
    public TimerSyncSnapshot {
        timerMillis = Math.max(0L, timerMillis);
        if (timerStateId < 0 || timerStateId > 2) timerStateId = 0;
        stopwatchMillis = Math.max(0L, stopwatchMillis);
        countdownDurationMillis = Math.max(0L, countdownDurationMillis);
        countdownRemainingMillis = Math.max(
            0L,
            Math.min(countdownDurationMillis, countdownRemainingMillis)
        );
        // A countdown with no duration or nothing left cannot be running.
        if (countdownDurationMillis == 0L || countdownRemainingMillis == 0L) {
            countdownRunning = false;
        }
    }
}
