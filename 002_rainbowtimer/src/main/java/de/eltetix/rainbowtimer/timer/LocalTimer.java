/*
 * Keeps one timer as banked milliseconds plus a System.nanoTime() start mark for the stretch now
 * running, so live elapsed time is the banked total plus the time since the last start or resume.
 * All mutators except restore do nothing when GlobalSyncMode.canMutate() is false; the constructor
 * skips that check too. Stop and pause fold the running stretch into the total before changing
 * state. The milestone tracker is reseeded whenever elapsed time jumps and is otherwise fed live
 * elapsed time through milestoneMillis.
 */
package de.eltetix.rainbowtimer.timer;

import de.eltetix.rainbowtimer.feature.CustomMilestone;
import de.eltetix.rainbowtimer.feature.HourlyMilestoneTracker;
import de.eltetix.rainbowtimer.sync.GlobalSyncMode;

import java.util.List;

public final class LocalTimer {
    private final HourlyMilestoneTracker hourlyMilestones = new HourlyMilestoneTracker();

    private long accumulatedMillis;
    /**
     * Start mark of the current running stretch; it is only read while state is RUNNING.
     */
    private long runningSinceNanos;
    private TimerState state;

    public LocalTimer(long elapsedMillis, TimerState state) {
        this.accumulatedMillis = Math.max(0L, elapsedMillis);
        this.state = state == null ? TimerState.STOPPED : state;
        if (this.state == TimerState.RUNNING) {
            this.runningSinceNanos = System.nanoTime();
        }
        this.hourlyMilestones.reset(this.accumulatedMillis);
    }

    public synchronized void restore(SavedTimer saved) {
        SavedTimer safeSaved = saved == null ? new SavedTimer(0L, TimerState.STOPPED) : saved;
        this.accumulatedMillis = safeSaved.elapsedMillis();
        this.state = safeSaved.state();
        // Time between the snapshot and this restore is not counted; a RUNNING timer counts again
        // from now.
        this.runningSinceNanos = this.state == TimerState.RUNNING ? System.nanoTime() : 0L;
        this.hourlyMilestones.reset(this.accumulatedMillis);
    }

    public synchronized boolean start() {
        if (!GlobalSyncMode.canMutate()) {
            return false;
        }
        // Only RUNNING is rejected, so start also leaves PAUSED or STOPPED and continues from the
        // banked total rather than from zero.
        if (this.state == TimerState.RUNNING) {
            return false;
        }
        this.state = TimerState.RUNNING;
        this.runningSinceNanos = System.nanoTime();
        return true;
    }

    public synchronized boolean stop() {
        if (!GlobalSyncMode.canMutate()) {
            return false;
        }
        if (this.state == TimerState.STOPPED) {
            return false;
        }
        // Must come before the state change, because accumulateRunningTime only banks time while
        // the state is still RUNNING; stopping a PAUSED timer banks nothing more.
        this.accumulateRunningTime();
        this.state = TimerState.STOPPED;
        return true;
    }

    public synchronized void reset() {
        if (!GlobalSyncMode.canMutate()) {
            return;
        }
        this.accumulatedMillis = 0L;
        this.runningSinceNanos = 0L;
        this.state = TimerState.STOPPED;
        this.hourlyMilestones.reset(0L);
    }

    public synchronized boolean pause() {
        if (!GlobalSyncMode.canMutate()) {
            return false;
        }
        if (this.state != TimerState.RUNNING) {
            return false;
        }
        this.accumulateRunningTime();
        this.state = TimerState.PAUSED;
        return true;
    }

    public synchronized boolean resume() {
        if (!GlobalSyncMode.canMutate()) {
            return false;
        }
        if (this.state != TimerState.PAUSED) {
            return false;
        }
        this.state = TimerState.RUNNING;
        this.runningSinceNanos = System.nanoTime();
        return true;
    }

    public synchronized void setElapsedMillis(long elapsedMillis) {
        if (!GlobalSyncMode.canMutate()) {
            return;
        }
        this.accumulatedMillis = Math.max(0L, elapsedMillis);
        // Moving the mark drops the stretch already run, so the new value is the live elapsed time
        // at this instant.
        if (this.state == TimerState.RUNNING) {
            this.runningSinceNanos = System.nanoTime();
        }
        this.hourlyMilestones.reset(this.accumulatedMillis);
    }

    public synchronized long elapsedMillis() {
        if (this.state != TimerState.RUNNING) {
            return this.accumulatedMillis;
        }
        long nowNanos = System.nanoTime();
        // Example: 5000 banked ms and 2_500_000_000 ns running adds 2500 ms, returning 7500; the
        // clamp keeps a negative delta from lowering the total.
        long runningNanos = Math.max(0L, nowNanos - this.runningSinceNanos);
        long runningMillis = runningNanos / 1_000_000L;
        return saturatedAdd(this.accumulatedMillis, runningMillis);
    }

    public synchronized TimerState state() {
        return this.state;
    }

    public synchronized long milestoneMillis(boolean enabled, long intervalMillis, long nowMillis) {
        return this.hourlyMilestones.update(
            this.elapsedMillis(),
            this.state == TimerState.RUNNING,
            enabled,
            intervalMillis,
            nowMillis
        );
    }

    public synchronized long milestoneMillis(
        boolean milestonesEnabled,
        boolean recurringEnabled,
        long intervalMillis,
        List<CustomMilestone> customMilestones,
        long nowMillis
    ) {
        return this.hourlyMilestones.update(
            this.elapsedMillis(),
            this.state == TimerState.RUNNING,
            milestonesEnabled,
            recurringEnabled,
            intervalMillis,
            customMilestones,
            nowMillis
        );
    }

    public synchronized String milestoneMessage(long nowMillis) {
        return this.hourlyMilestones.currentMessage(nowMillis);
    }

    public synchronized boolean isVisible() {
        return this.state != TimerState.STOPPED;
    }

    /**
     * Uses live elapsed time, because runningSinceNanos itself is not saved.
     */
    public synchronized SavedTimer snapshot() {
        return new SavedTimer(this.elapsedMillis(), this.state);
    }

    private void accumulateRunningTime() {
        if (this.state != TimerState.RUNNING) {
            return;
        }

        long nowNanos = System.nanoTime();
        long runningNanos = Math.max(0L, nowNanos - this.runningSinceNanos);
        this.accumulatedMillis = saturatedAdd(this.accumulatedMillis, runningNanos / 1_000_000L);
        // Any later switch back to RUNNING sets a fresh mark first, so this cleared value is never
        // read.
        this.runningSinceNanos = 0L;
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping; both operands are never negative here, so only
     * the upper bound needs a check.
     */
    private static long saturatedAdd(long left, long right) {
        if (right > Long.MAX_VALUE - left) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }
}
