/*
 * Measures running time with System.nanoTime on top of a stored millisecond total. elapsedMillis
 * is that total plus the current run. start, stop, restart and hide change state only when
 * GlobalSyncMode.canMutate() allows it. restore and snapshot carry state to and from
 * SavedStopwatch, and every public method synchronizes on the instance.
 */
package de.eltetix.rainbowtimer.feature;

import de.eltetix.rainbowtimer.sync.GlobalSyncMode;

public final class LocalStopwatch {

    private long accumulatedMillis;
    private long runningSinceNanos;
    private boolean running;
    private boolean visible;

    public LocalStopwatch(SavedStopwatch saved) {
        restore(saved);
    }

    public synchronized void restore(SavedStopwatch saved) {
        SavedStopwatch value = saved == null ? new SavedStopwatch(0L, false, false) : saved;
        this.accumulatedMillis = value.elapsedMillis();
        this.running = value.running();
        this.visible = value.visible();
        // A restored running stopwatch resumes from now; time between save and restore is not
        // counted.
        this.runningSinceNanos = running ? System.nanoTime() : 0L;
    }

    /**
     * Returns false when mutation is blocked or the stopwatch is already running, leaving the
     * current run untouched.
     */
    public synchronized boolean start() {
        if (!GlobalSyncMode.canMutate()) return false;
        if (running) return false;
        visible = true;
        running = true;
        runningSinceNanos = System.nanoTime();
        return true;
    }

    public synchronized boolean stop() {
        if (!GlobalSyncMode.canMutate()) return false;
        if (!running) return false;
        accumulateRunningTime();
        running = false;
        // Stays visible after stopping, showing the frozen total.
        visible = true;
        return true;
    }

    public synchronized void restart() {
        if (!GlobalSyncMode.canMutate()) return;
        // Zeroes the total and runs whether or not the stopwatch was running before.
        accumulatedMillis = 0L;
        runningSinceNanos = System.nanoTime();
        running = true;
        visible = true;
    }

    public synchronized void hide() {
        if (!GlobalSyncMode.canMutate()) return;
        accumulateRunningTime();
        running = false;
        visible = false;
    }

    public synchronized long elapsedMillis() {
        if (!running) {
            return accumulatedMillis;
        }

        long elapsedNanos = Math.max(0L, System.nanoTime() - runningSinceNanos);
        // A negative clock difference counts as 0, and the sum caps at Long.MAX_VALUE instead of
        // wrapping.
        return saturatedAdd(accumulatedMillis, elapsedNanos / 1_000_000L);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isVisible() {
        return visible;
    }

    public synchronized SavedStopwatch snapshot() {
        // Runs on the same lock, so the stored total includes the current run.
        return new SavedStopwatch(elapsedMillis(), running, visible);
    }

    private void accumulateRunningTime() {
        if (!running) return;
        long elapsedNanos = Math.max(0L, System.nanoTime() - runningSinceNanos);
        accumulatedMillis = saturatedAdd(accumulatedMillis, elapsedNanos / 1_000_000L);
        // Cleared to match the stopped state; each caller sets running to false next.
        runningSinceNanos = 0L;
    }

    private static long saturatedAdd(long left, long right) {
        if (right > Long.MAX_VALUE - left) return Long.MAX_VALUE;
        return left + right;
    }
}
