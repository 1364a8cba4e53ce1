/*
 * Stored stopwatch state; negative elapsed time is clamped to zero.
 */
package de.eltetix.rainbowtimer.feature;

public record SavedStopwatch(long elapsedMillis, boolean running, boolean visible) {
    public SavedStopwatch {
        elapsedMillis = Math.max(0L, elapsedMillis);
    }
}
