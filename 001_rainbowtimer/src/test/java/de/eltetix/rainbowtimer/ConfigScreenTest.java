/*
 * Drives the mod's config screen through console actions in a fresh game directory, checking the
 * printed widget events in order and the properties files that Done writes. All three tests share
 * one client and world and run in method-name order. b saves settings and the preset "Ocean" into
 * slot 1. c then loads that preset, randomizes a colour, deletes the preset and resets everything
 * to defaults. Each test ends with the screen closed, so the next one starts from the world.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.FabricConsole.check;
import static de.eltetix.rainbowtimer.FabricConsole.checkNot;
import static de.eltetix.rainbowtimer.FabricConsole.has;
import static de.eltetix.rainbowtimer.FabricConsole.read;
import static de.eltetix.rainbowtimer.FabricConsole.run;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.components.AbstractWidget;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 7 and 17: the config screen from /timer config and from Mod Menu (`config`), every page, Done and Reset. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the last test loads the preset the second one saves
class ConfigScreenTest {
    /**
     * start cleans config, saves, rainbowtimer and options.txt before launching, so every setting
     * begins at its default; joining the world comes before any /timer command.
     */
    @BeforeAll
    static void startInWorld() throws Exception {
        FabricConsole.start();
        run("world Test");
    }

    @Test
    void a_timerConfigOpensTwoTicksLaterAndEscapeDiscards() {
        // The chat reply comes at once, but the screen does not open with it.
        check(run("/timer config"), "[chat] Opening config…");
        // After the first 0.05 s the screen is still not open; the next 0.05 s in the following
        // line shows it.
        checkNot(run("wait 0.05"), "[screen]");
        // Escape discards: Position is cycled to Top center, Escape closes, and reopening with
        // config shows the default Above the hotbar again.
        check(run("wait 0.05", "click Position", "press ESCAPE", "config"), "[screen] RainbowTimer Settings",
                "[cycle] Position: Top center", "[screen] closed", "[cycle] Position: Above the hotbar");
        // Closes the reopened screen so the next test starts with no screen open.
        run("press ESCAPE");
    }

    @Test
    void b_everyPageThenDoneSaves() throws Exception {
        // One pass over every page. "#12345" has only five digits and shows red #FF5555, while
        // "#123456" is taken. "soon" is not a valid time, so the second + adds nothing and one
        // custom milestone remains.
        String out = run("config", "click Position", "slide Size 0", "click Time format", "click Dark background",
                "slide X 1", "click Interval",
                "click Milestones →", "click Recurring", "click Time", "type 0:05:30", "click Message", "type Nether!",
                "click +", "click Time", "type soon", "click +",
                "click Style →", "click Color mode", "click Gradient direction", "click Bold", "slide Animation speed 1",
                "click HEX colors →", "click Custom HEX colors", "click Number of HEX colors", "click ▼", "click ▼",
                "click HEX color 3", "type #12345", "type #123456", "click 🔓",
                "click HEX presets →", "click Preset name", "type Ocean", "click Save",
                "click Sounds →", "click Sound theme", "slide Volume 0.5", "click Test sound", "click Done");
        // check searches forward from the last match, so these texts must keep the order of the
        // actions above.
        check(out, "[cycle] Position: Top center", "[slider] Size: 50%", "[cycle] Time format: Digital",
                "[cycle] Dark background: ON", "[slider] X: 200 px", "[button] Interval: 10 min",
                "[cycle] Recurring: OFF", "[button] 0:05:30 – Nether!", "[edit] Time = \"soon\" #FF5555",
                "[cycle] Color mode: Classic Rainbow", "[cycle] Gradient direction: Left → Right", "[cycle] Bold: OFF",
                "[slider] Animation speed: 300%", "[cycle] Custom HEX colors: ON", "[cycle] Number of HEX colors: 3",
                "[edit] HEX color 3 = \"#12345\" #FF5555", "[edit] HEX color 3 = \"#123456\"",
                "[edit] HEX color 3 = \"#123456\" #FFFFFF (inactive)", "[button] 🔒", "[cycle] Preset slot: 1: Ocean",
                "[cycle] Sound theme: Crystal", "[slider] Volume: 50%",
                "[sound] minecraft:block.amethyst_block.chime pitch 1.25 volume 0.50", "[screen] closed");
        // Properties files escape '#' and '!' with a backslash, hence \\# here and \\! below.
        has(read("config/rainbowtimer.properties"), "position=TOP_CENTER", "sizePercent=50", "displayFormat=DIGITAL",
                "backgroundEnabled=true", "xOffset=200", "colorMode=CLASSIC_RAINBOW", "gradientDirection=LEFT_TO_RIGHT",
                "boldText=false", "rainbowSpeedPercent=300", "customHexColorsEnabled=true", "hexColorCount=3",
                "hexColor3=\\#123456", "hexColorLocked3=true", "hexPreset1Name=Ocean", "soundTheme=CRYSTAL",
                "soundVolumePercent=50");
        // 0:05:30 is 5 × 60 + 30 = 330 s, stored as 330000 ms.
        has(read("config/rainbowtimer-milestones.properties"), "milestoneIntervalMinutes=10",
                "recurringMilestonesEnabled=false", "customMilestoneCount=1", "customMilestone.0.timeMillis=330000",
                "customMilestone.0.message=Nether\\!");
    }

    @Test
    void c_presetsRandomizeAndReset() throws Exception {
        // HEX presets is three pages back from Display.
        String out = run("config", "click ←", "click ←", "click ←");
        // The slot status line (9 px high) stays clear of every widget on the HEX presets page.
        int statusY = Integer.parseInt(out.replaceAll("(?s).*\\| text \\d+,(\\d+) shadow \"Saved: Ocean.*", "$1"));
        // The 9 px status text must lie wholly above or wholly below each widget on the page.
        for (AbstractWidget widget : FabricConsole.minecraft.screen.widgets())
            assertTrue(statusY + 9 <= widget.y || statusY >= widget.y + widget.height, widget.describe());
        // Load brings back Ocean's colours, Randomize changes HEX color 1, Delete empties slot 1
        // (shown as "1: "), and Reset restores the defaults.
        out += run("click Load", "click Go to HEX colors", "click Randomize", "click HEX presets →", "click Delete",
                "click Reset", "click Done");
        check(out, "[cycle] Preset slot: 1: Ocean", "[cycle] Number of HEX colors: 3", "[button] Randomize",
                "[cycle] Preset slot: 1: ", "[cycle] Position: Above the hotbar", "[screen] closed");
        // The first match is HEX color 1 before Randomize and the second is after it; they must
        // differ.
        Matcher first = Pattern.compile("HEX color 1 = \"(#\\w+)\"").matcher(out);
        first.find();
        String before = first.group(1);
        first.find();
        assertNotEquals(before, first.group(1), out);
        // Reset brings back the defaults: two HEX colours and Smooth Rainbow.
        has(read("config/rainbowtimer.properties"), "position=ABOVE_HOTBAR", "hexColorCount=2", "colorMode=SMOOTH_RAINBOW");
        // Delete removed the preset's name key from the file.
        checkNot(read("config/rainbowtimer.properties"), "hexPreset1Name");
        // The milestone defaults come back too: hourly interval, no custom milestones, recurring
        // on.
        has(read("config/rainbowtimer-milestones.properties"), "milestoneIntervalMinutes=60", "customMilestoneCount=0",
                "recurringMilestonesEnabled=true");
    }
}
