/*
 * Writes client TOML files into a temporary folder, loads them through NeoTimerConfig.SPEC, and
 * checks what resolved() derives from them. The checks cover the defaults, per-entry fallback for
 * bad HEX colours, a preset that overrides the style but keeps offsets, and parseHex on good and
 * bad input.
 */
package de.eltetix.rainbowtimer;

import static org.junit.jupiter.api.Assertions.*;

import de.eltetix.rainbowtimer.config.NeoTimerConfig;
import de.eltetix.rainbowtimer.config.TimerColorMode;
import de.eltetix.rainbowtimer.config.TimerPosition;
import de.eltetix.rainbowtimer.config.TimerSoundTheme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of NeoTimerConfig.resolved: the HEX colour list, presets over the style, HEX parsing. */
class NeoTimerConfigTest {
    @TempDir
    Path dir;

    /**
     * Each call replaces the whole file, so keys not passed return to their defaults before
     * resolved() is read.
     */
    NeoTimerConfig.Resolved load(String display, String colors, String sounds) throws IOException {
        Path file = dir.resolve("rainbowtimer-client.toml");
        Files.writeString(file, NeoGame.clientToml(display, colors, sounds));
        NeoTimerConfig.SPEC.load(file);
        return NeoTimerConfig.resolved();
    }

    /** One test, since resolved() must answer from the defaults before the first file is read in this JVM. */
    @Test
    void hexColoursAndPresetsResolve() throws IOException {
        // No file has been loaded yet, so the gradient is the two default colours.
        assertArrayEquals(new int[] {0x35B8FF, 0x7C4DFF}, NeoTimerConfig.resolved().gradientRgb());
        // Traced per entry: " #ff0000 " is trimmed and valid, giving FF0000. "red" and "#12345G"
        // are invalid, so they fall back to their slot defaults 7C4DFF and FF4DD2. The short form
        // "#0F0" expands to 00FF00.
        NeoTimerConfig.Resolved custom = load("xOffset = -20", "mode = \"PULSE\"\nhexColorCount = 4\n"
                + "primaryHex = \" #ff0000 \"\nsecondaryHex = \"red\"\nhex3 = \"#12345G\"\nhex4 = \"#0F0\"", "theme = \"CRYSTAL\"");
        assertEquals(TimerColorMode.PULSE, custom.colorMode());
        assertArrayEquals(new int[] {0xFF0000, 0x7C4DFF, 0xFF4DD2, 0x00FF00}, custom.gradientRgb(), "bad entries give their default");
        assertEquals(TimerSoundTheme.CRYSTAL, custom.soundTheme());
        // With customHex off, hexColorCount 5 is ignored and only the two default colours remain.
        assertArrayEquals(new int[] {0x35B8FF, 0x7C4DFF}, load("", "customHex = false\nhexColorCount = 5", "").gradientRgb());

        // The CHALLENGE preset overrides the size (60 becomes 180), position, mode, colours, bold
        // and theme. xOffset is not part of the preset, so the user's value survives.
        NeoTimerConfig.Resolved preset = load("preset = \"CHALLENGE\"\nsizePercent = 60\nxOffset = -20",
                "mode = \"PULSE\"\nhexColorCount = 4\nbold = false", "theme = \"ARCADE\"");
        assertEquals(180, preset.sizePercent());
        assertEquals(TimerPosition.TOP_CENTER, preset.position());
        assertEquals(TimerColorMode.SMOOTH_RAINBOW, preset.colorMode());
        assertArrayEquals(new int[] {0x35B8FF, 0x7C4DFF}, preset.gradientRgb());
        assertTrue(preset.bold() && preset.outline());
        assertEquals(TimerSoundTheme.CRYSTAL, preset.soundTheme());
        assertEquals(-20, preset.xOffset(), "offsets stay the user's");
    }

    @Test
    void hexParsing() {
        // A three-digit form doubles each digit, so #abc becomes AABBCC; surrounding spaces are
        // allowed.
        assertEquals(0xFFFFFF, NeoTimerConfig.parseHex("#FFF", 1));
        assertEquals(0xAABBCC, NeoTimerConfig.parseHex(" #abc", 1));
        assertEquals(0x35B8FF, NeoTimerConfig.parseHex(" #35b8ff ", 1));
        // Each bad input returns the fallback passed in and fails isValidHex: null, no '#', five
        // digits, non-hex digits, and seven digits.
        for (String bad : new String[] {null, "35B8FF", "#35B8F", "#GGGGGG", "#1234567", ""}) {
            assertEquals(7, NeoTimerConfig.parseHex(bad, 7), bad);
            assertFalse(NeoTimerConfig.isValidHex(bad));
        }
    }
}
