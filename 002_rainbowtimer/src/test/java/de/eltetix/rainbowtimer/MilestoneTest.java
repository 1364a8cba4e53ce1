/*
 * Sets a custom milestone at 2 s and a 10-minute recurring milestone, runs the timer across each,
 * and checks the large shadowed overlay at scale 3 appears with the expected text and then
 * disappears.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** JOB 9: custom and recurring milestones show a large overlay for about 3.5 s. */
class MilestoneTest {
    @Test
    void customAndRecurringMilestonesShowAnOverlay() throws IOException {
        NeoGame.start("config/rainbowtimer-milestones.properties", "customMilestoneCount=1\n"
                + "customMilestone.0.timeMillis=2000\ncustomMilestone.0.message=Nether!\nmilestoneIntervalMinutes=10\n");
        // settime 1 means one second, so 1.2 s of running carries the timer past the 2000 ms
        // custom milestone.
        act("world milestones", "wait 0.1", "/timer settime 1", "/timer start", "wait 1.2");
        String overlay = act("hud");
        assertTrue(overlay.contains("scale 3.00 shadow \"2\""), overlay);
        // In the shadowed HUD text, the time "2s" appears once for the normal display and once for
        // the overlay, followed by the custom message.
        assertTrue(NeoGame.hudText().endsWith("2s2sNether!"));
        act("wait 3.5");
        assertFalse(act("hud").contains("scale 3.00"), "the overlay is gone after about 3.5 s");

        // Setting 9:59 and waiting 1.2 s crosses the 10-minute mark, so the overlay starts with
        // the "1" of "10min".
        act("/timer settime 9:59", "wait 1.2");
        assertTrue(act("hud").contains("scale 3.00 shadow \"1\""));
        assertTrue(NeoGame.hudText().endsWith("10min10min"));
    }
}
