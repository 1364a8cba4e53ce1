/*
 * Counts down a duration using System.nanoTime, folding elapsed time into storedRemainingMillis
 * lazily whenever state is read. On reaching zero it stops, stays visible and raises a one-shot
 * completion flag. start, restart and stopAndHide do nothing while GlobalSyncMode.canMutate() is
 * false. State moves in and out through SavedCountdown, and every public method synchronizes on
 * the instance.
 */
package de.eltetix.rainbowtimer.feature;

import de.eltetix.rainbowtimer.sync.GlobalSyncMode;

public final class LocalCountdown {

    private long durationMillis;
    private long storedRemainingMillis;
    /**
     * Nano time from which the time not yet subtracted is measured; 0 when not running.
     */
    private long runningSinceNanos;
    private boolean running;
    private boolean visible;
    /**
     * Raised on reaching zero. Cleared by consumeCompletionEvent, restore, start, restart and
     * stopAndHide.
     */
    private boolean completionPending;

    public LocalCountdown(SavedCountdown saved) {
        restore(saved);
    }

    public synchronized void restore(SavedCountdown saved) {
        SavedCountdown value = saved == null ? new SavedCountdown(0L, 0L, false, false) : saved;
        this.durationMillis = value.durationMillis();
        this.storedRemainingMillis = value.remainingMillis();
        // A saved countdown with nothing left comes back stopped. The clock restarts from now, so
        // time between save and restore is not counted.
        this.running = value.running() && storedRemainingMillis > 0L;
        this.visible = value.visible();
        this.runningSinceNanos = running ? System.nanoTime() : 0L;
        this.completionPending = false;
    }

    public synchronized void start(long durationMillis) {
        if (!GlobalSyncMode.canMutate()) return;
        if (durationMillis <= 0L) {
            // Checked only after the mutation guard, so a blocked call returns quietly even for a
            // bad duration.
            throw new IllegalArgumentException("Der Countdown muss länger als 0 Sekunden sein.");
        }

        this.durationMillis = durationMillis;
        this.storedRemainingMillis = durationMillis;
        this.runningSinceNanos = System.nanoTime();
        this.running = true;
        this.visible = true;
        this.completionPending = false;
    }

    public synchronized boolean restart() {
        if (!GlobalSyncMode.canMutate()) return false;
        // Needs an earlier duration; a never-started countdown has 0 and returns false.
        if (durationMillis <= 0L) return false;

        storedRemainingMillis = durationMillis;
        runningSinceNanos = System.nanoTime();
        running = true;
        visible = true;
        completionPending = false;
        return true;
    }

    public synchronized boolean stopAndHide() {
        if (!GlobalSyncMode.canMutate()) return false;
        // Taken before the change, so the result reports whether anything was shown or running.
        boolean changed = visible || running;
        // Folds in the time run so far, so the remaining value is kept. If the countdown has just
        // run out, it completes here, and the completion flag is then cleared.
        updateRemaining();
        running = false;
        visible = false;
        completionPending = false;
        return changed;
    }

    public synchronized long remainingMillis() {
        updateRemaining();
        return storedRemainingMillis;
    }

    public synchronized long durationMillis() {
        return durationMillis;
    }

    public synchronized boolean isRunning() {
        updateRemaining();
        return running;
    }

    public synchronized boolean isVisible() {
        return visible;
    }

    /**
     * Brings the countdown up to date first, so a countdown that has just run out is reported
     * here. It returns true once per completion.
     */
    public synchronized boolean consumeCompletionEvent() {
        updateRemaining();
        if (!completionPending) return false;
        completionPending = false;
        return true;
    }

    public synchronized SavedCountdown snapshot() {
        updateRemaining();
        return new SavedCountdown(durationMillis, storedRemainingMillis, running, visible);
    }

    private void updateRemaining() {
        if (!running) return;

        long now = System.nanoTime();
        // Whole milliseconds only; runningSinceNanos moves forward by the whole milliseconds taken,
        // so fractions build up and are not lost.
        long elapsedMillis = Math.max(0L, now - runningSinceNanos) / 1_000_000L;
        if (elapsedMillis <= 0L) return;

        // For example, 5 000 left with 1 200 ms passed leaves 3 800. Reaching or passing zero ends
        // the countdown instead.
        if (elapsedMillis < storedRemainingMillis) {
            storedRemainingMillis -= elapsedMillis;
            runningSinceNanos += elapsedMillis * 1_000_000L;
            return;
        }

        storedRemainingMillis = 0L;
        running = false;
        runningSinceNanos = 0L;
        // Kept visible so a finished countdown stays on screen at zero.
        visible = true;
        completionPending = true;
    }
}
