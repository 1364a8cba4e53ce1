/*
 * Tests countdown and stopwatch commands in a NeoForge world named "aux", started once for the
 * class. Output comes from act() and NeoGame.hudText(). The file list of saved stopwatches is also
 * checked. The commands interact with the normal timer: the extra text "stop the clock" makes a
 * countdown or stopwatch restart stop a running normal timer. One test uses LocalCountdown on its
 * own, with no game, to check that frequent reads do not drift from real time.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static org.junit.jupiter.api.Assertions.*;

import de.eltetix.rainbowtimer.feature.LocalCountdown;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JOBS 5, 6: countdown and stopwatch commands. */
class CountdownStopwatchTest {
    @BeforeAll
    static void launch() throws IOException {
        NeoGame.start();
        act("world aux", "wait 0.1");
    }

    @Test
    void countdownRunsStopsRestartsAndFinishesOnce() {
        // The normal timer must be running so the countdown's "stop the clock" text has something
        // to stop.
        act("/timer reset", "/timer start");
        String out = act("/timer countdown 5 \"stop the clock\"", "/timer countdown", "/timer countdown stop", "/timer countdown stop");
        assertTrue(out.contains("[chat] Countdown started: 5s – normal timer was stopped.") && out.contains("(running)"));
        assertTrue(out.contains("[chat] Countdown stopped and hidden.\n[chat:error] No countdown is visible."));
        // The countdown stopped the normal timer, so there is nothing to pause.
        assertTrue(act("/timer pause").contains("The timer is not running."));

        // Without the extra text the normal timer keeps running. Waiting 1.3 s lets the 1 s
        // countdown reach zero.
        out = act("/timer countdown 1", "/timer countdown restart", "wait 1.3");
        assertTrue(out.contains("Countdown started: 1s – normal timer keeps running.") && out.contains("[chat] Countdown restarted."));
        // start, restart, and the stop sound once when it reaches zero
        assertEquals(3, out.lines().filter(line -> line.startsWith("[sound] ")).count(), out);
        assertTrue(NeoGame.hudText().contains("COUNTDOWN 00s  DONE"));
        assertEquals("[chat] Countdown: 00s (finished)", act("/timer countdown"));
    }

    @Test
    void countdownKeepsRealTimeWhenReadEveryMillisecondAndAHalf() {
        // The countdown is built without the game, and the null argument is enough for start and
        // reading.
        LocalCountdown countdown = new LocalCountdown(null);
        countdown.start(60_000L);
        long from = System.nanoTime();
        // This busy-waits for 300 ms and reads the countdown every 1.5 ms or more, which is about
        // 200 reads.
        for (long read = from; System.nanoTime() - from < 300_000_000L; ) {
            if (System.nanoTime() - read < 1_500_000L) continue;
            countdown.remainingMillis();
            read = System.nanoTime();
        }
        long counted = 60_000L - countdown.remainingMillis();
        // The counted time must match real elapsed milliseconds within 3 ms. Over about 200 reads,
        // an average loss above 0.015 ms per read would fail this.
        assertEquals((System.nanoTime() - from) / 1_000_000L, counted, 3);
    }

    @Test
    void stopwatchCommandsAndSave() throws IOException {
        // Starting twice is refused. After 1.1 s the stopwatch stops at 1s and stays visible.
        String out = act("/timer stopwatch start", "/timer stopwatch start", "wait 1.1", "/timer stopwatch stop",
                "/timer stopwatch", "/timer stopwatch save Nether Run");
        assertTrue(out.contains("[chat] Stopwatch started.\n[chat:error] The stopwatch is already running."));
        assertTrue(out.contains("[chat] Stopwatch stopped at 1s. The display stays visible.") && out.contains("(stopped)"));
        try (Stream<Path> saved = Files.list(NeoGame.DIR.resolve("rainbowtimer/saved-stopwatches"))) {
            // The saved name becomes part of the file name, with the space replaced by '-' and a
            // stamp of digits, '-' and '_' in front.
            assertTrue(saved.map(Path::toString).toList().toString().matches("\\[.*/stopwatch-[-_0-9]*-Nether-Run\\.txt]"));
        }
        // A running normal timer lets the restart's "stop the clock" text be checked.
        act("/timer start");
        // The first hide stops and hides the stopwatch. The second is refused.
        out = act("/timer stopwatch restart stop the clock", "/timer stopwatch hide", "/timer stopwatch hide");
        assertTrue(out.contains("[chat] Stopwatch reset to 00s and restarted. The normal timer was stopped."));
        assertTrue(out.contains("[chat] Stopwatch stopped and hidden.\n[chat:error] The stopwatch is already hidden."));
    }
}
