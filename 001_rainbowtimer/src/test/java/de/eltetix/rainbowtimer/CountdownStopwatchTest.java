/*
 * Drives /timer countdown and /timer stopwatch through console actions, checking chat replies, HUD
 * text, saved state and stopwatch save files. The tests share one client and world and run in
 * method-name order: countdown…, then stopTheClock…, then stopwatch…. The first must see a
 * countdown that has never been set, and the second cleans up after itself so the third starts
 * clean.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.FabricConsole.check;
import static de.eltetix.rainbowtimer.FabricConsole.checkNot;
import static de.eltetix.rainbowtimer.FabricConsole.has;
import static de.eltetix.rainbowtimer.FabricConsole.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 5 and 6: countdown and stopwatch, and the trailing "stop the clock" option. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the first test needs a countdown never set
class CountdownStopwatchTest {
    /**
     * Cleans the game directory, launches, and joins the world once for all tests.
     */
    @BeforeAll
    static void startInWorld() throws Exception {
        FabricConsole.start();
        run("world Test");
    }

    @Test
    void countdownStatusRefusalsFinishingAndRestart() throws Exception {
        // Status, stop and restart are refused before any countdown exists. "soon" is an invalid
        // time, and "1" starts a 1 s countdown that leaves the normal timer running.
        check(run("/timer countdown", "/timer countdown stop", "/timer countdown restart", "/timer countdown soon",
                        "/timer countdown 1", "/timer countdown"),
                "[chat] No countdown visible. Example: /timer countdown 1h12min13s",
                "[chat:error] No countdown is visible.", "[chat:error] No countdown time has been set yet.",
                "[chat:error] Invalid time.", "[chat] Countdown started: 1s – normal timer keeps running.",
                "(running)");
        // 1.2 s lets the 1 s countdown reach zero, and both HUD frames still show DONE.
        String finished = run("wait 1.2", "hud", "hud", "/timer countdown");
        check(finished, "\"COUNTDOWN 00s  DONE\"", "[chat] Countdown: 00s (finished)");
        // The stop sound plays once, however many frames show DONE.
        assertEquals(1, finished.split("minecraft:ui.stonecutter.select_recipe", -1).length - 1, finished);
        // Countdown state lives in the world profile file with "-extra" before ".properties".
        has(FabricConsole.read(FabricConsole.profileFile("world:Test").replace(".properties", "-extra.properties")),
                "countdown.remainingMillis=0", "countdown.running=false");
        // Restart accepts only the trailing "stop the clock". It works after finishing because the
        // set time is kept.
        check(run("/timer countdown restart foo", "/timer countdown restart", "/timer countdown stop", "hud"),
                "[chat:error] After restart, only the optional \"stop the clock\" is allowed.",
                "[chat] Countdown restarted.", "[chat] Countdown stopped and hidden.");
    }

    @Test
    void stopTheClockOnlyCountsAtTheEnd() {
        // The trailing phrase stops the normal timer; the HUD already shows 4min 59s.
        check(run("/timer start", "/timer countdown 5min Stop The Clock", "hud"),
                "[chat] Countdown started: 5min – normal timer was stopped.", "\"COUNTDOWN 4min 59s\"");
        checkNot(run("hud"), "\"00s\"");
        // The phrase is taken plain or in single or double quotes, and "stop the clocks" makes the
        // time invalid. The phrase alone gives "Unknown or incomplete command", while quoted it
        // gives "A time value is missing". The last /timer start leaves the normal timer showing
        // 00s.
        check(run("/timer start", "/timer countdown 10min 'stop the clock'", "/timer start",
                        "/timer countdown restart \"stop the clock\"", "/timer start", "/timer countdown 3min stop the clocks",
                        "/timer countdown stop the clock", "/timer countdown \"stop the clock\"", "hud"),
                "Countdown started: 10min – normal timer was stopped.", "[chat] Countdown restarted.",
                "[chat:error] Invalid time.", "[chat:error] Unknown or incomplete command",
                "[chat:error] A time value is missing.", "\"COUNTDOWN 9min 59s\"", "\"00s\"");
        // Hides the countdown and resets the timer so the stopwatch test starts clean.
        run("/timer countdown stop", "/timer reset");
    }

    @Test
    void stopwatchStartStopRestartHideStatusAndSave() throws Exception {
        // The stopwatch stays hidden until started. Words after start other than the phrase are
        // refused, and so is a second start.
        check(run("/timer stopwatch", "/timer stopwatch stop", "/timer stopwatch start foo", "/timer stopwatch start",
                        "/timer stopwatch start", "/timer stopwatch", "hud", "/timer stopwatch stop", "/timer stopwatch"),
                "[chat] Stopwatch is hidden. Start it with /timer stopwatch start",
                "[chat:error] The stopwatch is not running.",
                "[chat:error] After start, only the optional \"stop the clock\" is allowed.",
                "[chat] Stopwatch started.", "[chat:error] The stopwatch is already running.",
                "[chat] Stopwatch: 00s (running)", "\"STOPWATCH 00s\"", "[chat] Stopwatch stopped at 00s.",
                "[chat] Stopwatch: 00s (stopped)");
        // Restart with the phrase resets to 00s and stops the normal timer. The name 'run 1' turns
        // into "-run-1.txt", and a save without a name still writes a file. A second hide is
        // refused, and then nothing is drawn.
        check(run("/timer start", "/timer stopwatch restart stop the clock", "/timer stopwatch save 'run 1' stop the clock",
                        "/timer stopwatch save", "/timer stopwatch hide", "/timer stopwatch hide", "hud"),
                "[chat] Stopwatch reset to 00s and restarted. The normal timer was stopped.",
                "[chat] Stopwatch saved: ", "stopwatch-", "-run-1.txt – normal timer was stopped.",
                "[chat] Stopwatch saved: ", "[chat] Stopwatch stopped and hidden.",
                "[chat:error] The stopwatch is already hidden.", "[hud] (nothing drawn)");
        try (Stream<Path> files = Files.list(Path.of("rainbowtimer", "saved-stopwatches"))) {
            List<Path> saved = files.sorted().toList();
            // Exactly the two saves from above.
            assertEquals(2, saved.size());
            // Picks the named save whichever way sorting orders the two. It was saved while
            // running, right after the restart.
            has(Files.readString(saved.get(saved.get(0).toString().endsWith("-run-1.txt") ? 0 : 1)),
                    "RainbowTimer Stopwatch Save", "Time: 00s", "Running while saved: true");
        }
    }
}
