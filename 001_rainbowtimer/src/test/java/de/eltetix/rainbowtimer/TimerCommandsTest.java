/*
 * Drives the /timer chat commands through the Fabric console harness in one shared world and
 * checks the expected chat lines, error lines and sound lines. The world is joined once for the
 * class, and each test then begins from a reset timer. Besides command output, the tests read the
 * saved timer profile of world Test to check what was written. They also cover settime parsing,
 * sound theme and volume from the config screen, and a chat line that sets and starts the timer.
 * The tests run in name order because the sound test leaves a changed theme behind.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.FabricConsole.check;
import static de.eltetix.rainbowtimer.FabricConsole.checkNot;
import static de.eltetix.rainbowtimer.FabricConsole.has;
import static de.eltetix.rainbowtimer.FabricConsole.run;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 2, 3, 4, 11 and 12: the /timer commands, their refusals and sounds, and the play-time chat line. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the sound test changes the theme: it runs last
class TimerCommandsTest {
    /**
     * Starting the console and joining a world happens once, so all tests share one profile file
     * for world Test.
     */
    @BeforeAll
    static void startInWorld() throws Exception {
        FabricConsole.start();
        run("world Test");
    }

    /**
     * Each test starts from 00s, whatever state the previous test left behind.
     */
    @BeforeEach
    void resetTimer() {
        run("/timer reset");
    }

    @Test
    void helpInLowerAndUpperCaseOnly() {
        // The bare command prints the help lines.
        check(run("/timer"), "[chat] RainbowTimer 1.7.7 – local with optional server sync",
                "[chat] /timer start | stop | reset | pause | resume | config | settime <time>",
                "[chat] /timer stopwatch start | stop | restart | save [Name] | hide", "Default: no.");
        // Upper case works for the whole command, but the mixed-case "/Timer" is refused as
        // unknown.
        check(run("/TIMER START", "/TIMER STOP", "/Timer"), "[chat] Timer started: 00s", "[chat] Timer stopped at 00s",
                "[chat:error] Unknown command: Timer");
    }

    @Test
    void mainTimerActionsRefusalsSoundsAndSaving() throws Exception {
        // Each refusal is checked before the valid action that follows it: stop while stopped,
        // pause while not running, resume while not paused, then start twice and pause twice. Only
        // the valid actions produce a sound line.
        check(run("/timer stop", "/timer pause", "/timer resume", "/timer start", "/timer start", "/timer pause",
                        "/timer pause", "/timer resume", "/timer stop", "/timer reset"),
                "[chat:error] The normal timer is already stopped.", "[chat:error] The timer is not running.",
                "[chat:error] The timer is not paused.",
                "[sound] minecraft:entity.experience_orb.pickup pitch 1.25 volume 0.40", "[chat] Timer started: 00s",
                "[chat:error] The normal timer is already running.",
                "[sound] minecraft:ui.loom.select_pattern pitch 0.85", "[chat] Timer paused at 00s",
                "[chat:error] The timer is already paused.",
                "[sound] minecraft:block.amethyst_block.chime pitch 1.30", "[chat] Timer resumed.",
                "[sound] minecraft:ui.stonecutter.select_recipe pitch 0.75", "[chat] Timer stopped at 00s",
                "[sound] minecraft:ui.cartography_table.take_result", "[chat] Timer reset to 00s.");
        // Setting 5 on a paused timer is written to the profile straight away: 5 s gives
        // elapsedMillis=5000, and the state stays PAUSED.
        run("/timer start", "/timer pause", "/timer settime 5");
        has(FabricConsole.read(FabricConsole.profileFile("world:Test")), "elapsedMillis=5000", "state=PAUSED");
    }

    @Test
    void settimeFormatsAndBadInput() {
        // Several formats are accepted. "90" means 90 s, shown as 1min 30s. "01:30:00" reads as
        // h:mm:ss. "2t 4st" gives 2d 4h. "1:75" and "soon" are refused, so the last valid value, 5
        // minutes, is what the timer shows after start and pause.
        check(run("/timer settime 90", "/timer settime 1h 30min", "/timer settime 2t 4st", "/timer settime 01:30:00",
                        "/timer settime 5 minutes", "/timer settime 1:75", "/timer settime soon", "/timer start",
                        "/timer pause", "hud"),
                "[sound] minecraft:ui.loom.take_result pitch 1.20", "[chat] Timer time set to 1min 30s",
                "set to 1h 30min", "set to 2d 4h", "set to 1h 30min", "set to 5min",
                "[chat:error] Minutes and seconds must be below 60", "[chat:error] Invalid time.",
                "[chat] Timer paused at 5min", "\"5min\"", "\"PAUSED\"");
    }

    /**
     * The chime at volume 1.00 replaces the default start sound, which is pitch 1.25 at volume
     * 0.40.
     */
    @Test
    void soundsFollowThemeAndVolumeAndCanBeOff() {
        // Sounds page: two pages back from Display.
        check(run("config", "click ←", "click ←", "click Sound theme", "slide Volume 1", "click Done", "/timer start"),
                "[cycle] Sound theme: Crystal", "[slider] Volume: 100%",
                "[sound] minecraft:block.amethyst_block.chime pitch 1.25 volume 1.00");
        // A second click moves the theme on again, and the test sound plays with the new theme at
        // the volume set before.
        check(run("config", "click ←", "click ←", "click Sound theme", "click Test sound"),
                "[sound] minecraft:entity.experience_orb.pickup pitch 1.15 volume 1.00");
        // With sounds off, the pause chat line still appears.
        check(run("click Timer sounds", "click Done", "/timer pause"), "Timer sounds: OFF", "[chat] Timer paused");
        // No sound line may appear, either while resuming or while sounds are switched back on.
        checkNot(run("/timer resume", "config", "click ←", "click ←", "click Timer sounds", "click Done"), "[sound]");
    }

    /**
     * No reset happens inside this test, so the running timer set here stays running.
     */
    @Test
    void onlineTimeChatLineSetsStartsAndSavesTheTimer() throws Exception {
        // 2 days 3 hours is 2·86 400 000 + 3·3 600 000 = 183 600 000 ms, and this is saved as
        // RUNNING.
        check(run("chat Onlinezeit: 2 Tage 3 Stunden", "hud"), "[chat] Onlinezeit: 2 Tage 3 Stunden", "\"2d 3h\"");
        has(FabricConsole.read(FabricConsole.profileFile("world:Test")), "elapsedMillis=183600000", "state=RUNNING");
        // A prefix with no time, and a line with a different prefix, are both ignored, so the HUD
        // shows neither 00s nor 5h.
        checkNot(run("chat Onlinezeit:", "chat Spielzeit: 5 Stunden", "hud"), "\"00s\"", "\"5h\"");
    }
}
