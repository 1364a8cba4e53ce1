/*
 * Launches the game once for the whole class and drives /timer through the console, checking help,
 * feedback, refusals, sounds, the saved profile state and every settime format.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static de.eltetix.rainbowtimer.NeoGame.assertShows;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JOBS 2, 3, 4: /timer help, the main timer commands and settime. */
class TimerCommandsTest {
    /**
     * All tests in the class share this one game and world, so each test leaves the main timer
     * stopped.
     */
    @BeforeAll
    static void launch() throws IOException {
        NeoGame.start();
        act("world commands", "wait 0.1");
    }

    @Test
    void helpAnswersLowerAndUpperCaseOnly() {
        String help = "[chat] /timer start | stop | reset | pause | resume | config | settime <time>";
        assertTrue(act("/timer").contains(help));
        assertTrue(act("/TIMER").contains(help));
        // Only all-lower or all-upper case is registered, so the mixed-case form is an unknown
        // command.
        assertEquals("[chat:error] Unknown command: Timer", act("/Timer"));
    }

    @Test
    void mainTimerCommandsGiveFeedbackRefusalsSoundsAndSave() throws IOException {
        // Resetting first makes the start report 00s whatever an earlier test left behind.
        String out = act("/timer reset", "/TIMER START", "/timer start", "/timer pause", "/timer pause");
        assertShows(out, "[chat] Timer reset to 00s.", "[chat] Timer started: 00s", "[chat:error] The normal timer is already running.",
                "[chat] Timer paused at 00s", "[chat:error] The timer is already paused.");
        // Three sound lines match the three commands that succeed here (reset, start and the first
        // pause); the two refusals add none.
        assertEquals(3, out.lines().filter(line -> line.startsWith("[sound] ")).count());
        assertTrue(NeoGame.savedTimer().contains("state=PAUSED"));

        out = act("/timer resume", "/timer resume", "/timer stop", "/timer stop", "/timer pause");
        assertShows(out, "[chat] Timer resumed.", "[chat:error] The timer is not paused.", "[chat] Timer stopped at 00s",
                "[chat:error] The normal timer is already stopped.", "[chat:error] The timer is not running.");
        assertTrue(NeoGame.savedTimer().contains("state=STOPPED"));
    }

    @Test
    void settimeReadsEveryFormatAndRejectsBadTimes() throws IOException {
        // A bare number counts as seconds (90 gives 1min 30s). German units t and st are read as
        // days and hours, and colons read as h:mm:ss. A comma between parts and a spelled-out unit
        // word are also accepted.
        String[][] cases = {{"90", "1min 30s"}, {"1h 30min", "1h 30min"}, {"2t 4st", "2d 4h"},
                {"01:30:00", "1h 30min"}, {"1h , 30min", "1h 30min"}, {"5 minutes", "5min"}};
        for (String[] time : cases) assertShows(act("/timer settime " + time[0]), "[chat] Timer time set to " + time[1]);
        // The last case, 5 minutes, is what remains saved: 5 × 60 000 = 300 000 ms.
        assertTrue(NeoGame.savedTimer().contains("elapsedMillis=300000"));
        assertEquals("[chat:error] Invalid time. Examples: 90, 1h 30min, 2d 4h or 01:30:00", act("/timer settime banana"));
        // Starting reports 5min, so settime changed the value without starting the timer.
        assertTrue(act("/timer start").contains("Timer started: 5min"));
        act("/timer stop");
    }
}
