/*
 * Client-side state for global timer sync. receive queues copies of packets, and afterWorldTick
 * drains them on the tick and decodes each one. Server messages switch global mode on or off. When
 * the mode first turns on, the local main timer and auxiliary timers are saved and kept in memory,
 * and turning it off restores them. Non-hosts apply incoming server snapshots to the main timer,
 * stopwatch and countdown. The host sends its own snapshot every fifth tick.
 */
package de.eltetix.rainbowtimer.sync;

import de.eltetix.rainbowtimer.feature.AuxiliaryTimers;
import de.eltetix.rainbowtimer.feature.LocalCountdown;
import de.eltetix.rainbowtimer.feature.LocalStopwatch;
import de.eltetix.rainbowtimer.feature.SavedCountdown;
import de.eltetix.rainbowtimer.feature.SavedStopwatch;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.SavedTimer;
import de.eltetix.rainbowtimer.timer.TimerState;

import java.io.IOException;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Client side of the optional global-sync protocol. */
public final class ClientGlobalSync {
    private final LocalTimer timer; private final TimerStorage storage;
    private final LocalStopwatch stopwatch; private final LocalCountdown countdown;
    /**
     * A concurrent queue lets receive run without taking this object's lock; packets are only
     * handled inside afterWorldTick.
     */
    private final Queue<byte[]> incoming = new ConcurrentLinkedQueue<>();
    /**
     * localBackup is non-null only between the first entry into global mode and finishGlobalMode.
     */
    private TimerSyncSnapshot localBackup; private boolean serverCapable; private String hostId; private String hostName; private int sendDelayTicks;

    public ClientGlobalSync(LocalTimer timer, TimerStorage storage) { this.timer=timer; this.storage=storage; stopwatch=AuxiliaryTimers.stopwatch(); countdown=AuxiliaryTimers.countdown(); }
    @FunctionalInterface public interface Sender { void send(byte[] bytes); }
    /**
     * Silently drops null, empty and oversized packets. The copy lets the caller reuse its buffer.
     */
    public void receive(byte[] bytes) { if (bytes!=null && bytes.length!=0 && bytes.length<=SyncWire.MAX_PACKET_BYTES) incoming.add(Arrays.copyOf(bytes, bytes.length)); }

    /**
     * Leaving the world ends global mode and restores the local backup.
     */
    public synchronized void beforeWorldTick(boolean inWorld) { if (!inWorld) disconnect(); }
    public synchronized void afterWorldTick(String localId, Sender sender) {
        // With no local id nothing is drained; queued packets wait for a later tick.
        if (localId==null || localId.isBlank()) return;
        byte[] bytes; while ((bytes=incoming.poll())!=null) handle(bytes, localId, sender);
        if (!serverCapable || !GlobalSyncMode.isHost()) return;
        // Starting at 0, the first tick sends and resets the delay to 4; the next four ticks
        // return as it counts 4, 3, 2, 1; the sixth tick sends again. That gives one snapshot
        // every five ticks.
        if (sendDelayTicks-- > 0) return; sendDelayTicks = 4; sender.send(SyncWire.clientSnapshot(capture()));
    }
    public synchronized void disconnect() { incoming.clear(); serverCapable=false; finishGlobalMode(); }
    public synchronized boolean isServerCapable() { return serverCapable; }
    public synchronized String hostName() { return hostName; }

    private void handle(byte[] bytes, String localId, Sender sender) {
        // Undecodable packets raise IOException and are dropped without effect.
        try { SyncWire.Message message = SyncWire.decode(bytes); switch (message.type()) {
            case SERVER_CAPABILITY -> { serverCapable = true; }
            // The host sends a snapshot at once and resets the delay, so its next periodic send
            // comes five ticks later.
            case SERVER_HOST_ENABLED -> { serverCapable=true; beginGlobalMode(message.hostId(), message.hostName(), localId); if (GlobalSyncMode.isHost()) { sendDelayTicks=4; sender.send(SyncWire.clientSnapshot(capture())); } }
            // The host's own snapshot comes back too; applying it would drop the time since it was taken.
            case SERVER_SNAPSHOT -> { serverCapable=true; beginGlobalMode(message.hostId(), message.hostName(), localId); if (!GlobalSyncMode.isHost()) apply(message.snapshot()); }
            case SERVER_DISABLED -> finishGlobalMode();
            default -> {}
        } } catch (IOException ignored) { }
    }
    private void beginGlobalMode(String remoteHostId, String remoteName, String localId) {
        // Local state is saved and captured only on the first entry. The saves must come before
        // activate, because storage writes are suppressed once the mode is active.
        if (!GlobalSyncMode.isActive()) { storage.save(timer.snapshot()); AuxiliaryTimers.save(); localBackup=capture(); }
        // This client is host only when the remote host id equals its local id; a null host id
        // always means non-host.
        hostId=remoteHostId; hostName=remoteName; GlobalSyncMode.activate(remoteHostId!=null && remoteHostId.equals(localId));
    }
    private void finishGlobalMode() {
        // When there is neither an active mode nor a backup, only the host fields are cleared.
        if (!GlobalSyncMode.isActive() && localBackup==null) { hostId=hostName=null; return; }
        // Restores the pre-sync local state and resets the send delay, so a later hosting session
        // sends on its first tick.
        GlobalSyncMode.deactivate(); if (localBackup!=null) apply(localBackup); localBackup=null; hostId=hostName=null; sendDelayTicks=0;
    }
    private TimerSyncSnapshot capture() {
        SavedTimer savedTimer=timer.snapshot(); SavedStopwatch savedStopwatch=stopwatch.snapshot(); SavedCountdown savedCountdown=countdown.snapshot();
        // The state travels as an ordinal, so both sides must list the TimerState constants in the
        // same order.
        return new TimerSyncSnapshot(savedTimer.elapsedMillis(), savedTimer.state().ordinal(), savedStopwatch.elapsedMillis(), savedStopwatch.running(), savedStopwatch.visible(), savedCountdown.durationMillis(), savedCountdown.remainingMillis(), savedCountdown.running(), savedCountdown.visible());
    }
    private void apply(TimerSyncSnapshot s) {
        // An ordinal outside the enum's range falls back to STOPPED instead of throwing.
        TimerState[] values = TimerState.values(); int stateId=s.timerStateId(); TimerState state=stateId>=0 && stateId<values.length ? values[stateId] : TimerState.STOPPED;
        timer.restore(new SavedTimer(s.timerMillis(), state));
        stopwatch.restore(new SavedStopwatch(s.stopwatchMillis(), s.stopwatchRunning(), s.stopwatchVisible()));
        countdown.restore(new SavedCountdown(s.countdownDurationMillis(), s.countdownRemainingMillis(), s.countdownRunning(), s.countdownVisible()));
    }
}
