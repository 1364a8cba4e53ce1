/*
 * Switches between two worlds and a server and checks that each keeps its own main timer,
 * countdown and stopwatch. The legacy single file rainbowtimer-timer.properties is imported only
 * into the first profile opened.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static de.eltetix.rainbowtimer.NeoGame.assertShows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** JOB 13: one timer, stopwatch and countdown per world and per server; the old single-file timer is imported once. */
class WorldTimersTest {
    @Test
    void eachWorldAndServerKeepsItsOwnTimers() throws IOException {
        // The legacy file holds 60 000 ms, which appears as "1min" when the first world's timer
        // starts.
        NeoGame.start("config/rainbowtimer-timer.properties", "elapsedMillis=60000\nstate=STOPPED\n");
        String out = act("world first", "wait 0.1", "/timer start", "/timer countdown 1h", "/timer stopwatch start");
        assertTrue(out.contains("[chat] Timer started: 1min"), "the old timer goes to the first profile");
        act("/timer settime 10min");

        // The second world gets fresh timers: 00s, no countdown and a hidden stopwatch.
        out = act("world second", "wait 0.1", "/timer start", "/timer countdown", "/timer stopwatch");
        assertShows(out, "Timer started: 00s", "No countdown visible.", "Stopwatch is hidden.");
        act("/timer settime 2h");

        // A server address is a profile of its own, separate from both worlds.
        assertTrue(act("server mc.example.org:25566", "wait 0.1", "/timer start").contains("Timer started: 00s"));
        act("leave", "wait 0.1");

        // Back in the first world, the countdown started earlier is still running and now reads
        // below one hour.
        out = act("world first", "wait 0.1", "/timer stop", "/timer countdown", "/timer stopwatch");
        assertShows(out, "Timer stopped at 10min", "[chat] Countdown: 59min", "(running)", "[chat] Stopwatch: ");
        assertTrue(act("world second", "wait 0.1", "/timer stop").contains("Timer stopped at 2h"));
    }
}
