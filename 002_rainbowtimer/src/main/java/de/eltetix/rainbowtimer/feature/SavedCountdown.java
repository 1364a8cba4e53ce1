/*
 * Record for a stored countdown whose constructor clamps duration to zero or more and remaining to
 * between zero and duration; zero duration forces running false.
 */
package de.eltetix.rainbowtimer.feature;

public record SavedCountdown(long durationMillis, long remainingMillis, boolean running, boolean visible) {
    public SavedCountdown {
        durationMillis = Math.max(0L, durationMillis);
        remainingMillis = Math.max(0L, Math.min(durationMillis, remainingMillis));
        if (durationMillis == 0L) {
            running = false;
        }
    }
}
