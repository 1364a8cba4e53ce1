/*
 * Renders the HUD from a preset config and compares the printed draw calls. It covers placement,
 * background, outline, bold and per-character colours, cycles every colour mode, and shows
 * milestones at large scale. The preset is top centre, offset (10, 20), size 200 %, background and
 * outline on, shadow off, bold on, solid red. The tests share one client and run in name order,
 * and later ones build on the timers set earlier. d instead drives HourlyMilestoneTracker directly
 * with chosen times.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.FabricConsole.check;
import static de.eltetix.rainbowtimer.FabricConsole.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eltetix.rainbowtimer.feature.CustomMilestone;
import de.eltetix.rainbowtimer.feature.HourlyMilestoneTracker;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 8 and 9: the HUD lines, their placement and style, every colour mode, and milestones. */
@TestMethodOrder(MethodOrderer.MethodName.class) // later tests use the timers the first one sets
class HudAndMilestonesTest {
    // The main timer line itself (the outline copies sit one pixel off).
    private static final Pattern MAIN_LINE = Pattern.compile("text 175,76 scale 2.00 bold \"1min 30s\" (.*)");

    @BeforeAll
    static void start() throws Exception {
        // Both files are written before launch. Milestones come every 10 min, plus one custom
        // milestone at 3000 ms with "Nether!".
        FabricConsole.start("config/rainbowtimer.properties", "position=TOP_CENTER\nxOffset=10\nyOffset=20\n"
                        + "sizePercent=200\nbackgroundEnabled=true\noutlineEnabled=true\ntextShadow=false\nboldText=true\n"
                        + "colorMode=SOLID\nprimaryColor=RED\nsecondaryColor=BLUE\n",
                "config/rainbowtimer-milestones.properties", "milestoneIntervalMinutes=10\ncustomMilestoneCount=1\n"
                        + "customMilestone.0.timeMillis=3000\ncustomMilestone.0.message=Nether!\n");
        run("world Test");
    }

    /**
     * "xN" repeats a colour for N characters: "1min 30s" has 8 characters, hence #FF3B30x8. At 12
     * px a character, the 96 px text plus 8 px padding each side spans 167..279, centred on 223.
     * The black outline copy sits 2 px left of the red text (107 vs 109).
     */
    @Test
    void a_linesPlacementAndStyle() {
        // Top centre, offset (10, 20), size 200 %: the stack grows down from (223, 28); 6 px a character.
        check(run("/timer stopwatch start", "/timer stopwatch stop", "/timer countdown 10min", "/timer settime 90",
                        "/timer start", "/timer pause", "hud"),
                "[hud] fill 101,22..345,52 #66000000", "text 107,28 scale 2.00 bold \"STOPWATCH 00s  STOP\" #000000x19",
                "text 109,28 scale 2.00 bold \"STOPWATCH 00s  STOP\" #FF3B30x19",
                "text 115,52 scale 2.00 bold \"COUNTDOWN 9min 59s\" #FF3B30x18",
                "[hud] fill 167,70..279,100 #66000000", "text 175,76 scale 2.00 bold \"1min 30s\" #FF3B30x8",
                "text 187,100 scale 2.00 bold \"PAUSED\" #FFD54Fx6");
    }

    @Test
    void b_everyColourMode() {
        // The preset mode is Solid, so each single click advances one step from Two-color
        // gradient, and the sixth wraps back to Solid.
        String[] modes = {"Two-color gradient", "Flowing HEX gradient", "Pulsing", "Smooth Rainbow", "Classic Rainbow", "Solid"};
        // Classic Rainbow allows only the seven listed colours across the 8 characters, and
        // Two-color runs from the primary red to the blue.
        String[] colours = {"#FF3B30 .* #2980FF", "(#[0-9A-F]{6}(x[2-6])? ){2,7}#[0-9A-F]{6}(x[2-6])?", "#[0-9A-F]{6}x8", "(#[0-9A-F]{6} ){7}#[0-9A-F]{6}",
                "((#FF004C|#FF9F00|#FFF200|#00E676|#00B0FF|#7C4DFF|#FF00E5) ?){8}", "#FF3B30x8"};
        for (int i = 0; i < modes.length; i++) {
            // Each round reopens the screen, pages Milestones → then Style → to reach Color mode,
            // advances it once and saves with Done.
            String out = run("config", "click Milestones →", "click Style →", "click Color mode", "click Done", "hud");
            check(out, "[cycle] Color mode: " + modes[i], "[screen] closed");
            Matcher line = MAIN_LINE.matcher(out);
            assertTrue(line.find() && line.group(1).matches(colours[i]), modes[i] + ":\n" + out);
            // Only the flowing HEX gradient gets the red-to-blue blend check.
            if (i == 1) assertFlowsThroughRedAndBlue(line.group(1));
        }
    }

    // Every character blends the palette's red and blue, at least three differ, and the colours move on.
    private static void assertFlowsThroughRedAndBlue(String colours) {
        // Collects the blue channel of each character's colour while checking the blend.
        List<Integer> blues = Pattern.compile("#([0-9A-F]{6})").matcher(colours).results().map(match -> {
            int rgb = Integer.parseInt(match.group(1), 16);
            // The blue channel gives the blend position: blue 0x30 is t = 0, and 0x30 + 207 = 255
            // is t = 1.
            double t = ((rgb & 255) - 0x30) / 207.0;
            // Red must be near 0xFF − 214t and green near 0x3B + 69t, within 2. At t = 1 that is
            // #2980FF, and at t = 0 #FF3B30.
            assertTrue(Math.abs((rgb >> 16) - (0xFF - 214 * t)) <= 2 && Math.abs((rgb >> 8 & 255) - (0x3B + 69 * t)) <= 2, colours);
            return rgb & 255;
        }).toList();
        // At least three distinct blues, so the line is not one or two flat colours.
        assertTrue(blues.stream().distinct().count() >= 3, colours);
        Matcher later = MAIN_LINE.matcher(run("wait 0.5", "hud"));
        // Half a second later the colours must have moved on.
        assertTrue(later.find() && !later.group(1).equals(colours), colours);
    }

    @Test
    void c_customAndRecurringMilestonesShowLarge() {
        // Countdown and stopwatch are out of the way. After 2.5 s from 1 s the timer passes the
        // custom 3000 ms milestone, drawn as "3s" at scale 3 with "Nether!" at 1.5.
        check(run("/timer countdown stop", "/timer stopwatch hide", "/timer settime 1", "/timer resume", "wait 2.5", "hud"),
                "text 196,110 scale 3.00 bold \"3s\" #FF3B30x2", "text 182,142 scale 1.50 bold \"Nether!\" #FF3B30x7");
        // 9:59 is 599 s, so 1.5 s later the timer passes the 10 min interval.
        check(run("/timer settime 9:59", "wait 1.5", "hud"), "scale 3.00 bold \"10min\"");
    }

    @Test
    void d_milestoneCrossingRules() {
        // update returns the milestone's time in ms or −1. Its last argument is the clock that
        // limits how long a message stays shown.
        HourlyMilestoneTracker tracker = new HourlyMilestoneTracker();
        List<CustomMilestone> custom = List.of(new CustomMilestone(90_000L, "Nether!"));
        long interval = 600_000L;
        assertEquals(-1L, tracker.update(0L, true, true, true, interval, custom, 0L)); // the first call only observes
        assertEquals(-1L, tracker.update(89_000L, true, true, true, interval, custom, 1_000L));
        // Going from 89 s to 91 s crosses the 90 s custom milestone.
        assertEquals(90_000L, tracker.update(91_000L, true, true, true, interval, custom, 2_000L));
        assertEquals("Nether!", tracker.currentMessage(2_000L));
        assertEquals(90_000L, tracker.update(92_000L, true, true, true, interval, custom, 5_499L)); // shown 3.5 s
        // At 5500, 3.5 s after the hit at 2000, it is no longer shown.
        assertEquals(-1L, tracker.update(93_000L, true, true, true, interval, custom, 5_500L));
        assertEquals(-1L, tracker.update(610_000L, false, true, true, interval, custom, 6_000L)); // not running
        // 1,200,000 is 2 × 600,000, and landing on it exactly counts.
        assertEquals(1_200_000L, tracker.update(1_200_000L, true, true, true, interval, custom, 7_000L));
        assertEquals(-1L, tracker.update(0L, true, true, true, interval, custom, 8_000L)); // going back rebases
        assertEquals(-1L, tracker.update(700_000L, true, true, false, interval, List.of(), 9_000L)); // recurring off
        assertEquals(-1L, tracker.update(1_300_000L, true, false, true, interval, custom, 10_000L)); // all off
    }
}
