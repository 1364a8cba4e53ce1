package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.FabricConsole.check;
import static de.eltetix.rainbowtimer.FabricConsole.console;
import static de.eltetix.rainbowtimer.FabricConsole.has;
import static de.eltetix.rainbowtimer.FabricConsole.profileFile;
import static de.eltetix.rainbowtimer.FabricConsole.read;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 16: the start command loads the mod; on quit everything is saved and comes back on the next start. */
class StartAndQuitTest {
    @Test
    void savedOnQuitAndBackOnTheNextStart() throws Exception {
        // Both console runs below share the files the first one saves, so what the second shows
        // can only come from that save.
        FabricConsole.clean();
        check(console("world Home\n/timer start\n/timer pause\n/timer settime 90\n/timer countdown 10min\n"
                        + "config\nclick Dark background\nclick ← Keys\nclick Start\npress K\nclick Done\nquit\n"),
                "Joined world Home", "[chat] Timer time set to 1min 30s", "[chat] Countdown started: 10min",
                "[cycle] Dark background: ON", "[button] Start / pause / resume: K", "[screen] closed", "Left the world");
        // settime 90 is 90 s = 90000 ms; the timer was paused before, so the saved profile keeps
        // PAUSED, not RUNNING.
        has(read(profileFile("world:Home")), "elapsedMillis=90000", "state=PAUSED");
        // Dark background was clicked ON in the first run, so the saved key must be true.
        has(read("config/rainbowtimer.properties"), "backgroundEnabled=true");
        // End of input quits too. The timers, settings and key binding of the last run come back.
        check(console("world Home\nhud\n/timer countdown\nconfig\nclick ← Keys\n"),
                "Joined world Home", "\"COUNTDOWN 9min", "\"1min 30s\"", "\"PAUSED\"", "[chat] Countdown: 9min",
                "(running)", "[cycle] Dark background: ON", "[button] Start / pause / resume: K", "Left the world");
    }
}
