/*
 * Saved elapsed time and state; negatives become zero, a null state STOPPED.
 */
package de.eltetix.rainbowtimer.timer;

public record SavedTimer(long elapsedMillis, TimerState state) {
    public SavedTimer(long elapsedMillis, TimerState state) {
        this.elapsedMillis = Math.max(0L, elapsedMillis);
        this.state = state == null ? TimerState.STOPPED : state;
    }
}
