/*
 * Drives ServerGlobalSync and ClientGlobalSync with encoded SyncWire packets and checks how a
 * host's timers are shared. The server forwards only the chosen host's client snapshots and
 * replays its state to joining players. A non-host client queues received packets, applies them on
 * afterWorldTick, and blocks local changes while synced. A host sends its own snapshot every fifth
 * tick. The client's own timers are backed up before sync starts and restored when it ends.
 * LocalTimer, TimerStorage and the static AuxiliaryTimers and GlobalSyncMode are the state shared
 * between these tests.
 */
package de.eltetix.rainbowtimer.sync;

import de.eltetix.rainbowtimer.feature.AuxiliaryTimers;
import de.eltetix.rainbowtimer.feature.SavedCountdown;
import de.eltetix.rainbowtimer.feature.SavedStopwatch;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.SavedTimer;
import de.eltetix.rainbowtimer.timer.TimerState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static de.eltetix.rainbowtimer.sync.SyncWire.Type.*;
import static de.eltetix.rainbowtimer.sync.SyncWireTest.SNAP;
import static org.junit.jupiter.api.Assertions.*;

class GlobalSyncTest {
    /**
     * The client's own main timer: 5 s, paused, matching the first entry of OWN.
     */
    final LocalTimer timer = new LocalTimer(5_000, TimerState.PAUSED);
    final TimerStorage storage = new TimerStorage();
    final ClientGlobalSync client = new ClientGlobalSync(timer, storage);
    /**
     * Every packet the client hands to its sender during afterWorldTick is collected here.
     */
    final List<byte[]> sent = new ArrayList<>();

    static final List<Object> OWN = List.of(new SavedTimer(5_000, TimerState.PAUSED),
            new SavedStopwatch(1_000, false, true), new SavedCountdown(60_000, 20_000, false, true));

    /**
     * AuxiliaryTimers are static, so each test puts the stopwatch and countdown back to the OWN
     * values.
     */
    @BeforeEach
    void ownAuxiliaryTimers() {
        AuxiliaryTimers.stopwatch().restore((SavedStopwatch) OWN.get(1));
        AuxiliaryTimers.countdown().restore((SavedCountdown) OWN.get(2));
    }

    /**
     * GlobalSyncMode is static too; leaving it active would leak sync mode into the next test.
     */
    @AfterEach
    void leaveGlobalMode() { GlobalSyncMode.deactivate(); }

    @Test
    void serverForwardsOnlyTheHostsSnapshots() throws IOException {
        ServerGlobalSync server = new ServerGlobalSync();
        byte[] fromClient = SyncWire.clientSnapshot(SNAP);
        assertNull(server.acceptClientPacket("a", fromClient));                       // not enabled
        assertEquals(List.of(SERVER_CAPABILITY), joinTypes(server));
        // The id " a " is trimmed, because "a" is later accepted as host; a blank name becomes
        // "Host".
        assertEquals("Host", SyncWire.decode(server.enable(" a ", " ")).hostName());
        assertNull(server.acceptClientPacket("b", fromClient));                       // not the host
        assertNull(server.acceptClientPacket("a", SyncWire.serverSnapshot("a", "", SNAP))); // wrong type
        assertNull(server.acceptClientPacket("a", new byte[]{1, 2, 3}));              // malformed
        assertNull(server.acceptClientPacket("a", new byte[2000]));                   // oversized
        assertEquals(List.of(SERVER_CAPABILITY, SERVER_HOST_ENABLED), joinTypes(server));
        // The forwarded snapshot carries the host's id and name around the unchanged snapshot.
        assertEquals(new SyncWire.Message(SERVER_SNAPSHOT, "a", "Host", SNAP, 0),
                SyncWire.decode(server.acceptClientPacket("a", fromClient)));
        // A joining player receives the last forwarded snapshot as well as the capability and host
        // messages.
        assertEquals(List.of(SERVER_CAPABILITY, SERVER_HOST_ENABLED, SERVER_SNAPSHOT), joinTypes(server));

        server.enable("b", "Bob");                                                    // drops a's snapshot
        assertEquals(List.of(SERVER_CAPABILITY, SERVER_HOST_ENABLED), joinTypes(server));
        assertNull(server.acceptClientPacket("a", fromClient));
        // Only the host's disconnect produces a message.
        assertNull(server.playerDisconnected("a"));
        assertEquals(ServerGlobalSync.HOST_DISCONNECTED, SyncWire.decode(server.playerDisconnected("b")).reason());
        assertNull(server.acceptClientPacket("b", fromClient));
        assertEquals(List.of(SERVER_CAPABILITY), joinTypes(server));
    }

    /**
     * Decodes the messages a newly joining player would receive and keeps only their types, in
     * order.
     */
    static List<SyncWire.Type> joinTypes(ServerGlobalSync server) throws IOException {
        List<SyncWire.Type> types = new ArrayList<>();
        for (byte[] message : server.messagesForJoin()) types.add(SyncWire.decode(message).type());
        return types;
    }

    @Test
    void nonHostTakesTheHostsTimersCannotChangeThemAndGetsItsOwnBack() {
        // Activates a storage profile so the own timer has a file to be saved to and read back
        // from.
        storage.activate("sync-test", "Sync", null);
        byte[] snapshot = SyncWire.serverSnapshot("host", "Alice", SNAP);
        client.receive(snapshot);
        // Changing the caller's array after receive has no effect on what the client applies.
        snapshot[0] = 0;                               // the queued bytes are a copy
        client.afterWorldTick(" ", sent::add);         // no local id yet: stays queued
        assertFalse(GlobalSyncMode.isActive());
        // tick() passes the local id "me", which differs from the host "host", so this client
        // becomes a non-host.
        tick();
        assertTrue(GlobalSyncMode.isActive() && !GlobalSyncMode.isHost() && client.isServerCapable());
        assertEquals("Alice", client.hostName());
        List<Object> hosts = timers();
        // These are the SNAP values: state code 2 decodes to PAUSED, and the countdown's remaining
        // time is 30 s.
        assertEquals(List.of(new SavedTimer(90_000, TimerState.PAUSED), new SavedStopwatch(1_500, false, true),
                new SavedCountdown(60_000, 30_000, false, true)), hosts);
        // The own timer was saved before the switch; saves during the sync are skipped.
        storage.save(timer.snapshot());
        // A fresh TimerStorage reads the profile from disk and still finds the own 5 s timer.
        assertEquals(OWN.get(0), new TimerStorage().activate("sync-test", "Sync", null));

        // Each change is refused while following a host, and the timers below stay equal to the
        // host's.
        assertFalse(timer.resume() || timer.stop() || AuxiliaryTimers.stopwatch().start());
        timer.setElapsedMillis(1);
        timer.reset();
        AuxiliaryTimers.stopwatch().restart();
        AuxiliaryTimers.countdown().start(1_000);
        assertEquals(hosts, timers());

        for (byte[] bad : new byte[][]{{}, new byte[1025], {9, 9, 9}}) client.receive(bad);   // dropped
        // A new host message switches the host without leaving sync mode.
        client.receive(SyncWire.serverHostEnabled("host2", "Bob"));
        for (int i = 0; i < 10; i++) tick();
        assertTrue(sent.isEmpty());                    // a non-host never sends
        assertEquals("Bob", client.hostName());

        client.receive(SyncWire.serverDisabled(ServerGlobalSync.DISABLED_BY_COMMAND));
        tick();
        assertFalse(GlobalSyncMode.isActive());
        assertNull(client.hostName());
        assertEquals(OWN, timers());                   // the backup from before the first host
        // Out of sync mode, the own timer accepts changes again.
        assertTrue(timer.resume());
        client.beforeWorldTick(false);                 // the used backup is not applied again
        assertEquals(TimerState.RUNNING, timer.state());
    }

    @Test
    void hostSendsAtOnceThenEveryFifthTickAndLeavingRestoresItsTimers() throws IOException {
        // The enabled host id equals the local id "me", so this client becomes the host and sends
        // its own snapshot on that first tick.
        client.receive(SyncWire.serverHostEnabled("me", "Me"));
        tick();
        assertTrue(GlobalSyncMode.isHost());
        assertEquals(new SyncWire.Message(CLIENT_SNAPSHOT, null, null,
                new TimerSyncSnapshot(5_000, 2, 1_000, false, true, 60_000, 20_000, false, true), 0),
                SyncWire.decode(sent.get(0)));
        client.receive(SyncWire.serverSnapshot("me", "Me", SNAP));   // its own echo: applying it would lose time
        List<Integer> sendTicks = new ArrayList<>();
        // Records each tick on which a new packet appears beyond the first send.
        for (int t = 1; t <= 15; t++) {
            tick();
            if (sent.size() > 1 + sendTicks.size()) sendTicks.add(t);
        }
        // Fifteen ticks give three sends, five ticks apart.
        assertEquals(3, sendTicks.size());
        assertEquals(List.of(5, 5), List.of(sendTicks.get(1) - sendTicks.get(0), sendTicks.get(2) - sendTicks.get(1)));
        assertEquals(OWN, timers());                   // the echoed snapshot was not applied

        assertTrue(timer.resume() && AuxiliaryTimers.stopwatch().start());   // the host may change its timers
        client.beforeWorldTick(true);
        assertTrue(GlobalSyncMode.isActive());
        client.beforeWorldTick(false);                 // left the world
        assertFalse(GlobalSyncMode.isActive() || client.isServerCapable());
        // The timers changed while hosting are dropped, and the backup taken before hosting is
        // restored.
        assertEquals(OWN, timers());
    }

    /**
     * Always uses the local id "me"; whether this makes the client host depends on the id in the
     * last host message.
     */
    void tick() { client.afterWorldTick("me", sent::add); }

    /**
     * The three snapshots in the same order as OWN, so the whole timer set is compared at once.
     */
    List<Object> timers() {
        return List.of(timer.snapshot(), AuxiliaryTimers.stopwatch().snapshot(), AuxiliaryTimers.countdown().snapshot());
    }
}
