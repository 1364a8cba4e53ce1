/*
 * Runs the game twice as real child processes that read console commands on standard input. The
 * first run sets a timer, starts the stopwatch, flips a client setting and quits. The second run,
 * in the same folder, checks that those were restored from the saved files and that nothing
 * printed an exception or error.
 */
package de.eltetix.rainbowtimer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.neoforged.fml.loading.FmlClientMain;

import org.junit.jupiter.api.Test;

/** JOBS 1, 16: the FML main starts both mods from neoforge.mods.toml; quitting saves, the next start brings it back. */
class StartAndExitTest {
    /** Runs the NeoForge start command with the given console input and returns what it printed. */
    static String play(String input) throws IOException, InterruptedException {
        // Starts a separate JVM with this test's classpath and FmlClientMain as the main class,
        // working in the test-run folder; stderr is merged into the output that is read back.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), FmlClientMain.class.getName())
                .directory(NeoGame.DIR.toFile()).redirectErrorStream(true).start();
        // Closing stdin after writing the script ends the console input. The second script has no
        // quit, so the game must also exit with 0 when input runs out.
        try (OutputStream console = game.getOutputStream()) {
            console.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Reading all output before waitFor drains the pipe, so a full pipe buffer cannot stall
        // the child.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, game.waitFor(), out);
        return out;
    }

    @Test
    void quitSavesTimersAndSettingsAndTheNextStartRestoresThem() throws Exception {
        // Cleans only once; the second run depends on the files the first one wrote.
        NeoGame.clean();
        // Clicking ON flips that button to OFF, which is later found saved as
        // hourlyMilestonesEnabled=false.
        String out = play("world home\nwait 0.1\n/timer settime 1h\n/timer start\n/timer stopwatch start\n"
                + "config\nclick Client settings\nclick ON\nquit\n");
        NeoGame.assertShows(out, "[chat] Timer started: 1h", "  [button] OFF");

        // Pausing at 1h shows the main timer came back, and "(running)" shows the stopwatch kept
        // its running state across the restart.
        out = play("world home\nwait 0.1\n/timer pause\n/timer stopwatch\nhud\n");
        NeoGame.assertShows(out, "[chat] Timer paused at 1h", "[chat] Stopwatch: ", " (running)", "[hud] text ");
        assertTrue(NeoGame.read("config/rainbowtimer-milestones.properties").contains("hourlyMilestonesEnabled=false"));
        assertTrue(out.lines().noneMatch(line -> line.contains("Exception") || line.contains("ERROR")), out);
    }
}
