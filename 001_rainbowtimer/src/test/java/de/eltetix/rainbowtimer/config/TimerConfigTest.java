/*
 * Unit tests for TimerConfig's HEX colour features: count clamping, gradient direction, colour
 * parsing, locks, randomising, named HEX presets, the properties file round trip and copying. Each
 * test builds a fresh TimerConfig and calls it directly, with no game running. Only save() and
 * load() touch the disk. They use a path relative to the working directory, and that file is
 * deleted after every test so no test sees another's saved state.
 */
package de.eltetix.rainbowtimer.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Ten slots (indices 0–9) exist whatever the active count is. The count only decides how many
 * slots take part.
 */
class TimerConfigTest {
    // load() and save() use this path relative to the working directory.
    private static final Path FILE = Path.of("config", "rainbowtimer.properties");

    @AfterEach
    void deleteConfigFile() throws IOException {
        // Removing the file keeps load() in later tests from reading values saved by this one.
        Files.deleteIfExists(FILE);
    }

    @Test
    void hexCountAndDirectionDefaultAndClamp() {
        TimerConfig config = new TimerConfig();
        // By default two slots are active, and slots outside the count still hold colours.
        assertEquals(2, config.hexColorCount());
        assertEquals(GradientDirection.RIGHT_TO_LEFT, config.gradientDirection());
        assertEquals("#FF4DD2", config.hexColor(2));
        assertEquals("#FFFFFF", config.hexColor(9));

        // A count below the minimum is raised to MIN_HEX_COLOR_COUNT, and any count change
        // switches the preset to CUSTOM.
        config.setHexColorCount(1);
        assertEquals(TimerConfig.MIN_HEX_COLOR_COUNT, config.hexColorCount());
        assertEquals(TimerPreset.CUSTOM, config.preset());
        // 11 is cut to the maximum. A loaded count of 99 gives 10 further down.
        config.setHexColorCount(11);
        assertEquals(TimerConfig.MAX_HEX_COLOR_COUNT, config.hexColorCount());

        config.setGradientDirection(GradientDirection.PING_PONG);
        // Null does not keep PING_PONG; it falls back to the default RIGHT_TO_LEFT.
        config.setGradientDirection(null);
        assertEquals(GradientDirection.RIGHT_TO_LEFT, config.gradientDirection());
    }

    @Test
    void hexColorsAndActiveGradientColors() {
        TimerConfig config = new TimerConfig();
        // Three-digit form: each digit is doubled and upper-cased, so "#a1f" becomes "#AA11FF".
        // Slot 0 is also the primary colour.
        assertTrue(config.setHexColor(0, "#a1f"));
        assertEquals("#AA11FF", config.hexColor(0));
        assertEquals("#AA11FF", config.primaryHexColor());
        // Surrounding spaces are trimmed, and a missing '#' is added.
        assertTrue(config.setHexColor(2, " 123456 "));
        assertEquals("#123456", config.hexColor(2));
        // A non-hex digit returns false and leaves the slot's old value in place.
        assertFalse(config.setHexColor(2, "#12345G"));
        assertEquals("#123456", config.hexColor(2));

        config.setHexColorCount(3);
        // Custom HEX off: the two preset colors, whatever the count.
        assertArrayEquals(new int[]{config.primaryColor().rgb(), config.secondaryColor().rgb()}, config.activeGradientColors());
        // With custom HEX on, all three active slots are used in order. The middle one is compared
        // against secondaryRgb().
        config.setCustomHexColorsEnabled(true);
        assertArrayEquals(new int[]{0xAA11FF, config.secondaryRgb(), 0x123456}, config.activeGradientColors());
        config.setColorMode(TimerColorMode.SOLID);
        // In SOLID mode the primary RGB comes from slot 0.
        assertEquals(0xAA11FF, config.primaryRgb());
    }

    @Test
    void randomizeChangesOnlyActiveUnlockedSlots() {
        TimerConfig config = new TimerConfig();
        // Slots 0 and 2 are active and unlocked, slot 1 is locked, and slots 3–9 are inactive.
        config.setHexColorCount(3);
        config.setHexColorLocked(1, true);
        String[] before = new String[10];
        for (int i = 0; i < 10; i++) before[i] = config.hexColor(i);

        config.randomizeActiveHexColors();

        assertTrue(config.isHexColorLocked(1));
        assertFalse(config.isHexColorLocked(0));
        assertEquals(before[1], config.hexColor(1));
        for (int i = 3; i < 10; i++) assertEquals(before[i], config.hexColor(i));
        assertTrue(config.hexColor(0).matches("#[0-9A-F]{6}"));
        assertTrue(config.hexColor(2).matches("#[0-9A-F]{6}"));
        // Only one of the two slots has to change. This allows a random value that happens to
        // equal the old one.
        assertFalse(before[0].equals(config.hexColor(0)) && before[2].equals(config.hexColor(2)));
    }

    @Test
    void hexPresetsSaveLoadDeleteAndSurvivePresets() {
        TimerConfig config = new TimerConfig();
        // An empty preset slot has no name, fails to load and leaves mode, custom flag and preset
        // unchanged.
        assertFalse(config.hasHexPreset(0));
        assertEquals("", config.hexPresetName(0));
        assertFalse(config.loadHexPreset(0));
        assertEquals(TimerColorMode.SMOOTH_RAINBOW, config.colorMode());
        assertFalse(config.customHexColorsEnabled());
        assertEquals(TimerPreset.SMOOTH_RAINBOW, config.preset());

        config.setHexColorCount(4);
        config.setHexColor(3, "#010203");
        config.setHexColorLocked(3, true);
        config.setGradientDirection(GradientDirection.CENTER_TO_OUTSIDE);
        // The name is trimmed first and then cut to 24 characters. That is why the result ends
        // with the space after "name".
        config.saveHexPreset(2, "  A very long preset name over 24  ");
        assertTrue(config.hasHexPreset(2));
        assertEquals("A very long preset name ", config.hexPresetName(2));

        // applyPreset resets the HEX settings but keeps the saved slots.
        config.applyPreset(TimerPreset.RETRO);
        assertEquals(2, config.hexColorCount());
        assertEquals("#55FF55", config.hexColor(5));
        assertEquals("#FF6B4A", config.hexColor(3));
        assertFalse(config.isHexColorLocked(3));
        assertEquals(GradientDirection.RIGHT_TO_LEFT, config.gradientDirection());
        assertTrue(config.hasHexPreset(2));

        // Loading restores count, colours, locks and direction. It also switches to
        // FLOWING_GRADIENT with custom HEX on, and the preset becomes CUSTOM.
        assertTrue(config.loadHexPreset(2));
        assertEquals(4, config.hexColorCount());
        assertEquals("#010203", config.hexColor(3));
        assertTrue(config.isHexColorLocked(3));
        assertEquals(GradientDirection.CENTER_TO_OUTSIDE, config.gradientDirection());
        assertEquals(TimerColorMode.FLOWING_GRADIENT, config.colorMode());
        assertTrue(config.customHexColorsEnabled());
        assertEquals(TimerPreset.CUSTOM, config.preset());

        // Deleting clears both the saved flag and the name.
        config.deleteHexPreset(2);
        assertFalse(config.hasHexPreset(2));
        assertEquals("", config.hexPresetName(2));
    }

    @Test
    void propertiesRoundTripAndBadValues() throws IOException {
        TimerConfig config = new TimerConfig();
        config.setHexColorCount(7);
        config.setHexColor(1, "#ABCDEF");
        config.setHexColor(6, "#0A0B0C");
        config.setHexColorLocked(9, true);
        config.setGradientDirection(GradientDirection.OUTSIDE_TO_CENTER);
        config.saveHexPreset(4, "Ocean");
        // Slot 6 is changed after the preset was saved. The file therefore holds #FFFFFF as the
        // live colour and #0A0B0C inside preset 4.
        config.setHexColor(6, "#FFFFFF");
        config.save();

        TimerConfig loaded = TimerConfig.load();
        assertEquals(7, loaded.hexColorCount());
        assertEquals("#ABCDEF", loaded.hexColor(1));
        assertEquals("#FFFFFF", loaded.hexColor(6));
        // A lock on slot 9, outside the active count of 7, is still saved.
        assertTrue(loaded.isHexColorLocked(9));
        assertFalse(loaded.isHexColorLocked(0));
        assertEquals(GradientDirection.OUTSIDE_TO_CENTER, loaded.gradientDirection());
        assertFalse(loaded.hasHexPreset(0));
        assertEquals("Ocean", loaded.hexPresetName(4));
        assertTrue(loaded.loadHexPreset(4));
        assertEquals("#0A0B0C", loaded.hexColor(6));
        assertEquals(7, loaded.hexColorCount());
        assertTrue(loaded.isHexColorLocked(9));
        assertEquals(GradientDirection.OUTSIDE_TO_CENTER, loaded.gradientDirection());

        // A file of bad values. As the assertions read it, key hexColor3 is slot 2,
        // hexColorLocked2 is slot 1 and hexPreset1 is preset 0.
        Files.writeString(FILE, "hexColorCount=99\nhexColor3=zzz\nhexColorLocked2=yes\ngradientDirection=NOPE\n"
            + "hexPreset1Name=Broken\nhexPreset1Colors=#123,nope\nhexPreset1Count=1\nhexPreset1Direction=ping_pong\n");
        TimerConfig bad = TimerConfig.load();
        // 99 is clamped to 10. The invalid colour, the lock value "yes" and the unknown direction
        // each leave the default in place.
        assertEquals(10, bad.hexColorCount());
        assertEquals("#FF4DD2", bad.hexColor(2));
        assertFalse(bad.isHexColorLocked(1));
        assertEquals(GradientDirection.RIGHT_TO_LEFT, bad.gradientDirection());
        // The broken preset still loads. "#123" becomes #112233, "nope" leaves slot 1 at its
        // default, count 1 ends as 2, and lower-case "ping_pong" is accepted.
        assertTrue(bad.loadHexPreset(0));
        assertEquals("#112233", bad.hexColor(0));
        assertEquals(new TimerConfig().hexColor(1), bad.hexColor(1));
        assertEquals(2, bad.hexColorCount());
        assertEquals(GradientDirection.PING_PONG, bad.gradientDirection());
    }

    @Test
    void copyIsIndependent() {
        TimerConfig original = new TimerConfig();
        original.setHexColorCount(5);
        original.setHexColor(4, "#444444");
        original.saveHexPreset(0, "First");

        // The copy takes the count, colours and presets.
        TimerConfig copy = original.copy();
        assertEquals(5, copy.hexColorCount());
        assertEquals("#444444", copy.hexColor(4));
        assertEquals("First", copy.hexPresetName(0));

        copy.setHexColor(4, "#555555");
        copy.setHexColorLocked(4, true);
        copy.deleteHexPreset(0);
        copy.saveHexPreset(1, "Second");
        // Changes to the copy's colours, locks and presets leave the original as it was.
        assertEquals("#444444", original.hexColor(4));
        assertFalse(original.isHexColorLocked(4));
        assertTrue(original.hasHexPreset(0));
        assertFalse(original.hasHexPreset(1));

        // copyFrom brings all of these back, including the deletion of preset 0.
        original.copyFrom(copy);
        assertEquals("#555555", original.hexColor(4));
        assertTrue(original.isHexColorLocked(4));
        assertFalse(original.hasHexPreset(0));
        assertEquals("Second", original.hexPresetName(1));
    }
}
