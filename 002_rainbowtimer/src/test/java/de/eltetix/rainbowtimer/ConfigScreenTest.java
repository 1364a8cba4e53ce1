/*
 * Tests the NeoForge config screen through the NeoGame harness. act() replays console-style input
 * and returns the printed screen rows and chat lines. Everything runs in one world, "screens".
 * Before each test the screen is closed and the mod's Client settings section is opened again, so
 * each test begins from that screen. Settings, key bindings and milestones are checked both on
 * screen and in the files written under the game directory.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static de.eltetix.rainbowtimer.NeoGame.mc;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JOBS 7, 19: /timer config and the NeoForge config screen with its keys and milestone screens. */
class ConfigScreenTest {
    @BeforeAll
    static void launch() throws IOException {
        // One game and one world serve all tests, so settings changed by one test carry over
        // unless it restores them.
        NeoGame.start();
        act("world screens", "wait 0.1");
    }

    /** Each test starts on the mod's section screen, opened as the mod list's config button does. */
    @BeforeEach
    void openSection() {
        // Closing first means "config" always opens a new screen rather than acting on a leftover
        // one.
        mc.setScreen(null);
        act("config", "click Client settings");
    }

    @Test
    void timerConfigOpensTheConfigScreenTwoTicksLater() {
        mc.setScreen(null);
        // The command only prints a chat line. No screen is set yet at that point.
        assertEquals("[chat] Opening config…", act("/timer config"));
        assertNull(mc.screen);
        // After a short wait the configuration screen has opened.
        assertTrue(act("wait 0.1").contains("[screen] Configuration: rainbowtimer"));
    }

    @Test
    void sectionShowsTheSyntheticRowsAndTogglesInPlace() {
        // Leaving and re-entering the section prints its rows again. Rows are indented by two
        // spaces and each ends in a newline.
        String rows = act("click Done", "click Client settings");
        for (String row : new String[] {"[label] Keys", "[button] Open keys...", "[label] Milestone overlay", "[button] ON",
                "[label] Milestone interval", "[button] 1 hour", "[label] Custom milestones", "[button] Open... (0)"}) {
            assertTrue(rows.contains("  " + row + "\n"), row);
        }
        // The button relabels itself in place: the overlay goes from ON to OFF, and the interval
        // moves from 1 hour to 10 minutes.
        assertTrue(act("click ON").contains("[button] OFF"));
        assertTrue(act("click 1 hour").contains("[button] 10 minutes"));
        // This turns the overlay back on and steps the interval through its remaining values.
        act("click OFF", "click 10 minutes", "click 15", "click 30", "click 45");
    }

    @Test
    void keysScreenCapturesKeysEscUnbindsAndUnbindAllClears() throws IOException {
        // Clicking a binding starts a capture, and the next key pressed is bound. F6 reaches
        // options.txt right away.
        act("click Open keys", "click Start", "press F6", "click Toggle", "press H");
        assertTrue(NeoGame.read("options.txt").contains("key_key.rainbowtimer.start_pause:key.keyboard.f6"));
        // ESC during a capture unbinds that action instead of closing the screen.
        String out = act("click Start", "press ESCAPE");
        assertTrue(out.contains("[button] Start / pause / resume: Not bound") && out.contains("[button] Toggle timer HUD: H"));
        // Unbind all also clears H. It is saved as key.keyboard.unknown.
        assertFalse(act("click Unbind all").contains(": H"));
        assertTrue(NeoGame.read("options.txt").contains("key_key.rainbowtimer.toggle_hud:key.keyboard.unknown"));
        assertTrue(act("press ESCAPE").contains("[screen] Client settings"), "ESC without a capture closes the keys screen");
    }

    @Test
    void milestoneScreenAddsEditsDeletesAndToggles() throws IOException {
        // Invalid time text is not added. It stays in the field and is drawn in #FF5555. "1h" is
        // stored as 1:00:00.
        act("click Open...", "click Time", "type 0:05:30", "click Message", "type Nether!", "click +",
                "click Time", "type 1h", "click +", "click Time", "type nonsense");
        String out = act("click +");
        assertTrue(out.contains("[button] 0:05:30 – Nether!") && out.contains("[button] 1:00:00"));
        assertTrue(out.contains("[edit] Time = \"nonsense\" #FF5555"));
        // Clicking an entry loads its time and message back into the edit fields.
        assertTrue(act("click 0:05:30").contains("[edit] Message = \"Nether!\""));
        assertTrue(NeoGame.read("config/rainbowtimer-milestones.properties").contains("customMilestoneCount=2"));

        // X deletes the entry that was last selected.
        assertFalse(act("click X").contains("0:05:30 –"));
        out = act("click All", "click Recurring", "click Interval");
        assertTrue(out.contains("[button] All: OFF") && out.contains("[button] Recurring: OFF") && out.contains("Interval: 10 min"));
        // The section's button shows how many custom milestones are left.
        assertTrue(act("click Done").contains("[button] Open... (1)"));
        act("click Open...");
        assertFalse(act("click Delete all").contains("1:00:00"));
        assertTrue(NeoGame.read("config/rainbowtimer-milestones.properties").contains("customMilestoneCount=0"));
        // This turns the toggles back on and clicks Interval four more times to step it back
        // around.
        act("click All", "click Recurring", "click Interval", "click Interval", "click Interval", "click Interval");
    }
}
