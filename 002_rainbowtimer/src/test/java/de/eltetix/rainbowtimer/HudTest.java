/*
 * Checks what the HUD draws, using a client TOML written before the game starts. At start-up the
 * timer is set to 90 s and paused, so the digital format shows 00:00:01:30. config() rewrites the
 * file and reloads the spec during a test, and the style test at the end restores the start-up
 * style. colours() reads the per-character colours from the printed draw lines, which is how
 * colour modes are compared.
 */
package de.eltetix.rainbowtimer;

import static de.eltetix.rainbowtimer.NeoGame.act;
import static org.junit.jupiter.api.Assertions.*;

import de.eltetix.rainbowtimer.config.NeoTimerConfig;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JOBS 8, 18: the HUD lines and their style, from config/rainbowtimer-client.toml. */
class HudTest {
    /**
     * The path is relative to the game directory. The same file is written at start and on every
     * reload.
     */
    static final String FILE = "config/rainbowtimer-client.toml";
    /**
     * Top centre, digital format, background, offsets 10 and 5, and 200% size, which shows up as
     * scale 2.00.
     */
    static final String DISPLAY = "position = \"TOP_CENTER\"\nformat = \"DIGITAL\"\nbackground = true\nxOffset = 10\nyOffset = 5\nsizePercent = 200";
    /**
     * Solid red in short form, with a black outline.
     */
    static final String COLORS = "mode = \"SOLID\"\nprimaryHex = \"#F00\"\nbold = false\noutline = true";

    @BeforeAll
    static void launch() throws IOException {
        // The file exists before start, so the first HUD frame already uses this style.
        NeoGame.start(FILE, NeoGame.clientToml(DISPLAY, COLORS, ""));
        act("world hud", "wait 0.1", "/timer settime 90", "/timer start", "/timer pause");
    }

    /** Writes the client config and reads it again, as the next start would. */
    static void config(String display, String colors) throws IOException {
        NeoGame.write(FILE, NeoGame.clientToml(display, colors, ""));
        // The spec is reloaded straight from the file, so the next "hud" uses the new values.
        NeoTimerConfig.SPEC.load(NeoGame.DIR.resolve(FILE));
    }

    /** The colour of each single character drawn with a shadow. */
    static List<String> colours(String hud) {
        // Only draw lines of one shadowed character count. The colour is taken from the last '#'
        // of each line.
        return hud.lines().filter(line -> line.matches(".* shadow \".\" #.*"))
                .map(line -> line.substring(line.lastIndexOf('#'))).toList();
    }

    @Test
    void styleFromTheTomlFileDrawsTheTimerAndPausedLabel() {
        String hud = act("hud");
        // The background fill comes first, before any text.
        assertTrue(hud.startsWith("[hud] fill 149,7..297,37 #66000000"), hud);
        assertTrue(hud.contains("[hud] text 157,13 scale 2.00 shadow \"0\" #FF0000"));
        // The outline draws unshadowed black copies of each character.
        assertTrue(hud.contains("scale 2.00 \"0\" #000000"), "outline");
        assertTrue(NeoGame.hudText().startsWith("00:00:01:30"));
        assertTrue(hud.contains("\"PAUSED\""));
        // Solid mode gives every character the same colour.
        assertEquals(List.of("#FF0000"), colours(hud).stream().distinct().toList());
    }

    @Test
    void stopwatchAndCountdownLinesStandAboveTheTimer() {
        // A new stopwatch reads 00:00:00:00, while the 1 h countdown already shows 00:00:59:59.
        act("/timer stopwatch start", "/timer countdown 1h");
        String text = NeoGame.hudText();
        assertTrue(text.indexOf("STOPWATCH 00:00:00:00") < text.indexOf("COUNTDOWN 00:00:59:59"), text);
        assertTrue(text.indexOf("COUNTDOWN") < text.indexOf("00:00:01:30PAUSED"), text);
        // Hiding both keeps these lines out of the other tests' HUD output.
        act("/timer stopwatch hide", "/timer countdown stop");
    }

    @Test
    void everyColourModeAndPresetsOverrideTheStyle() throws IOException {
        String hex = "\nprimaryHex = \"#FF0000\"\nsecondaryHex = \"#0000FF\"";
        for (String mode : new String[] {"SMOOTH_RAINBOW", "CLASSIC_RAINBOW", "FLOWING_GRADIENT"}) {
            config("", "mode = \"" + mode + "\"" + hex);
            // Each animated mode gives more than three distinct colours across the characters.
            assertTrue(colours(act("hud")).stream().distinct().count() > 3, mode);
        }
        config("", "mode = \"GRADIENT\"" + hex);
        List<String> gradient = colours(act("hud"));
        // Gradient starts at the primary red and ends near the secondary blue.
        assertEquals("#FF0000", gradient.get(0));
        assertTrue(gradient.get(gradient.size() - 1).matches("#[0-3][0-9A-F]00[C-F][0-9A-F]"), gradient.toString());
        config("", "mode = \"PULSE\"" + hex);
        // Pulse colours all characters alike in a given frame.
        assertEquals(1, colours(act("hud")).stream().distinct().count());

        // SPEEDRUN overrides both the 300% size and the pulse colours: scale 1.15 in #55FF55.
        config("preset = \"SPEEDRUN\"\nsizePercent = 300", "mode = \"PULSE\"" + hex);
        String hud = act("hud");
        assertTrue(hud.contains("scale 1.15 shadow \"0\" #55FF55"), hud);
        config("preset = \"MINIMAL\"", "outline = true");
        hud = act("hud");
        // MINIMAL sets scale 0.90 and white, and no black outline is drawn even though outline is
        // set to true.
        assertTrue(hud.contains("scale 0.90 shadow \"1\" #FFFFFF") && !hud.contains("#000000"), hud);
        // The start-up style is restored for any test that runs after this one.
        config(DISPLAY, COLORS);
    }
}
