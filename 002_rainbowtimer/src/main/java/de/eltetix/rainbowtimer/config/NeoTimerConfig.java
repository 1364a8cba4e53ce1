/*
 * Defines the client settings as a NeoForge config spec split into display, colors and sounds
 * sections, and turns the live values into one Resolved snapshot. The static initializer builds
 * SPEC once and keeps a handle for each value, and resolved() reads every handle fresh on each
 * call. If the preset is anything other than CUSTOM, the preset's fixed style replaces the user's
 * values, except the X and Y offsets. HEX strings are checked by isValidHex when the config is
 * written and parsed by parseHex when read, and any bad slot falls back to its default color.
 */
package de.eltetix.rainbowtimer.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NeoTimerConfig {
    /**
     * The finished spec; every private handle below belongs to it and reads its current value
     * through get().
     */
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.EnumValue<TimerPreset> PRESET;
    private static final ModConfigSpec.IntValue SPEED;
    private static final ModConfigSpec.IntValue SIZE;
    private static final ModConfigSpec.EnumValue<TimerPosition> POSITION;
    private static final ModConfigSpec.BooleanValue BACKGROUND;
    private static final ModConfigSpec.EnumValue<TimerDisplayFormat> FORMAT;
    private static final ModConfigSpec.IntValue X_OFFSET;
    private static final ModConfigSpec.IntValue Y_OFFSET;

    private static final ModConfigSpec.EnumValue<TimerColorMode> COLOR_MODE;
    private static final ModConfigSpec.BooleanValue CUSTOM_HEX;
    private static final ModConfigSpec.IntValue HEX_COLOR_COUNT;
    /**
     * Holds ten entries in slot order, so index i is HEX color i+1, and resolved() reads only the
     * first hexColorCount of them.
     */
    private static final List<ModConfigSpec.ConfigValue<String>> HEX_COLORS = new ArrayList<>();
    private static final ModConfigSpec.BooleanValue BOLD;
    private static final ModConfigSpec.BooleanValue SHADOW;
    private static final ModConfigSpec.BooleanValue OUTLINE;

    private static final ModConfigSpec.BooleanValue SOUNDS;
    private static final ModConfigSpec.IntValue SOUND_VOLUME;
    private static final ModConfigSpec.EnumValue<TimerSoundTheme> SOUND_THEME;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Each push opens a section and each pop closes it, so the keys defined in between are
        // grouped under display, colors or sounds.
        builder.comment("RainbowTimer 1.7.6 – rein clientseitige Einstellungen").push("display");

        PRESET = builder.comment("Preset. CUSTOM benutzt alle einzelnen Werte darunter.")
                .translation("rainbowtimer.config.preset")
                .defineEnum("preset", TimerPreset.CUSTOM);
        SIZE = builder.comment("Größe in Prozent (50 bis 300).")
                .translation("rainbowtimer.config.size")
                .defineInRange("sizePercent", 100, 50, 300);
        POSITION = builder.comment("Position des Timers.")
                .translation("rainbowtimer.config.position")
                .defineEnum("position", TimerPosition.ABOVE_HOTBAR);
        FORMAT = builder.comment("UNITS = 1w 4t 8st; DIGITAL = 01:04:52:16.")
                .translation("rainbowtimer.config.format")
                .defineEnum("format", TimerDisplayFormat.UNITS);
        BACKGROUND = builder.comment("Schwarzen transparenten Hintergrund anzeigen.")
                .translation("rainbowtimer.config.background")
                .define("background", false);
        X_OFFSET = builder.comment("Zusätzliche X-Verschiebung.")
                .translation("rainbowtimer.config.x_offset")
                .defineInRange("xOffset", 0, -1000, 1000);
        Y_OFFSET = builder.comment("Zusätzliche Y-Verschiebung.")
                .translation("rainbowtimer.config.y_offset")
                .defineInRange("yOffset", 0, -1000, 1000);
        builder.pop().push("colors");
        COLOR_MODE = builder.comment("SMOOTH_RAINBOW, CLASSIC_RAINBOW, SOLID, GRADIENT, FLOWING_GRADIENT oder PULSE.")
                .translation("rainbowtimer.config.color_mode")
                .defineEnum("mode", TimerColorMode.SMOOTH_RAINBOW);
        SPEED = builder.comment("Animationsgeschwindigkeit in Prozent.")
                .translation("rainbowtimer.config.speed")
                .defineInRange("speedPercent", 30, 1, 300);
        CUSTOM_HEX = builder.comment("Eigene HEX-Farben für SOLID, GRADIENT, FLOWING_GRADIENT und PULSE benutzen.")
                .translation("rainbowtimer.config.custom_hex")
                .define("customHex", true);
        HEX_COLOR_COUNT = builder.comment("Wie viele HEX-Farben benutzt werden (2 bis 10).")
                .translation("rainbowtimer.config.hex_color_count")
                .defineInRange("hexColorCount", 2, 2, 10);
        // The validator rejects anything that is not a string or not in #RGB or #RRGGBB form, so a
        // malformed entry never passes validation as a value.
        Predicate<Object> hexValidator = value -> value instanceof String hex && isValidHex(hex);
        String[] defaultHex = {
                "#35B8FF", "#7C4DFF", "#FF4DD2", "#FF6B4A", "#FFD166",
                "#55FF55", "#00E5FF", "#4D7CFF", "#B455FF", "#FFFFFF"
        };
        // Slots 0 and 1 get the keys primaryHex and secondaryHex, and later slots are numbered
        // from one: i=4 gives key hex5 and translation hex_5.
        for (int i = 0; i < 10; i++) {
            String key = i == 0 ? "primaryHex" : i == 1 ? "secondaryHex" : "hex" + (i + 1);
            HEX_COLORS.add(builder.comment("HEX-Farbe " + (i + 1) + ", z. B. #35B8FF oder #FFF.")
                    .translation("rainbowtimer.config.hex_" + (i + 1))
                    .define(key, defaultHex[i], hexValidator));
        }
        BOLD = builder.comment("Text fett anzeigen.")
                .translation("rainbowtimer.config.bold")
                .define("bold", true);
        SHADOW = builder.comment("Minecraft-Textschatten anzeigen.")
                .translation("rainbowtimer.config.shadow")
                .define("shadow", true);
        OUTLINE = builder.comment("Schwarze Umrandung anzeigen.")
                .translation("rainbowtimer.config.outline")
                .define("outline", false);
        builder.pop().push("sounds");
        SOUNDS = builder.comment("Lokale Sounds bei Timer-Aktionen.")
                .translation("rainbowtimer.config.sounds")
                .define("enabled", true);
        SOUND_VOLUME = builder.comment("Sound-Lautstärke in Prozent.")
                .translation("rainbowtimer.config.sound_volume")
                .defineInRange("volumePercent", 40, 0, 100);
        SOUND_THEME = builder.comment("SUBTLE, CRYSTAL oder ARCADE.")
                .translation("rainbowtimer.config.sound_theme")
                .defineEnum("theme", TimerSoundTheme.SUBTLE);
        builder.pop();
        SPEC = builder.build();
    }

    private NeoTimerConfig() {
    }

    /**
     * The color list is built first, then a full snapshot from the stored values, and then a
     * non-CUSTOM preset overrides the style.
     */
    public static Resolved resolved() {
        TimerPreset preset = PRESET.get();
        int[] rgb;
        if (CUSTOM_HEX.get()) {
            // The clamp matches the spec's 2 to 10 range and keeps the index inside the ten-entry
            // list; a count of 5 reads slots 1 to 5 only.
            int count = Math.max(2, Math.min(10, HEX_COLOR_COUNT.get()));
            rgb = new int[count];
            int[] defaultRgb = {
                    0x35B8FF, 0x7C4DFF, 0xFF4DD2, 0xFF6B4A, 0xFFD166,
                    0x55FF55, 0x00E5FF, 0x4D7CFF, 0xB455FF, 0xFFFFFF
            };
            for (int i = 0; i < count; i++) {
                // An invalid or missing string falls back to the default for that same slot, so
                // slot 3 becomes 0xFF4DD2.
                rgb[i] = parseHex(HEX_COLORS.get(i).get(), defaultRgb[i]);
            }
        } else {
            // With custom HEX turned off, the first two defaults are used whatever the count is
            // set to.
            rgb = new int[]{0x35B8FF, 0x7C4DFF};
        }
        Resolved base = new Resolved(
                SIZE.get(), POSITION.get(), FORMAT.get(), BACKGROUND.get(),
                X_OFFSET.get(), Y_OFFSET.get(), COLOR_MODE.get(), SPEED.get(),
                rgb, BOLD.get(), SHADOW.get(), OUTLINE.get(), SOUNDS.get(),
                SOUND_VOLUME.get(), SOUND_THEME.get()
        );
        // A null preset is treated like CUSTOM, so the user's values come back unchanged.
        if (preset == null || preset == TimerPreset.CUSTOM) return base;
        // Each preset sets size, position, format, background, mode, speed, two colors, text style
        // and sounds, and keeps only the offsets. SPEEDRUN, for example, gives 115 percent size,
        // DIGITAL format and solid 0x55FF55 in both slots. MINIMAL turns sounds off with volume 0.
        return switch (preset) {
            case SMOOTH_RAINBOW -> base.withStyle(100, TimerPosition.ABOVE_HOTBAR, TimerDisplayFormat.UNITS,
                    false, TimerColorMode.SMOOTH_RAINBOW, 30, 0x35B8FF, 0x7C4DFF, true, true, false, true, 40, TimerSoundTheme.SUBTLE);
            case ABOVE_HOTBAR -> base.withStyle(100, TimerPosition.ABOVE_HOTBAR, TimerDisplayFormat.UNITS,
                    false, TimerColorMode.SMOOTH_RAINBOW, 25, 0x35B8FF, 0x7C4DFF, true, true, false, true, 40, TimerSoundTheme.SUBTLE);
            case CHALLENGE -> base.withStyle(180, TimerPosition.TOP_CENTER, TimerDisplayFormat.UNITS,
                    false, TimerColorMode.SMOOTH_RAINBOW, 25, 0x35B8FF, 0x7C4DFF, true, true, true, true, 55, TimerSoundTheme.CRYSTAL);
            case RETRO -> base.withStyle(100, TimerPosition.ABOVE_HOTBAR, TimerDisplayFormat.UNITS,
                    true, TimerColorMode.CLASSIC_RAINBOW, 45, 0xFFFFFF, 0xFFFFFF, true, false, true, true, 40, TimerSoundTheme.ARCADE);
            case SPEEDRUN -> base.withStyle(115, TimerPosition.ABOVE_HOTBAR, TimerDisplayFormat.DIGITAL,
                    false, TimerColorMode.SOLID, 30, 0x55FF55, 0x55FF55, true, true, true, true, 40, TimerSoundTheme.ARCADE);
            case OPSUCHT_STYLE -> base.withStyle(110, TimerPosition.ABOVE_HOTBAR, TimerDisplayFormat.UNITS,
                    false, TimerColorMode.GRADIENT, 30, 0x35B8FF, 0x8A2BE2, true, true, false, true, 40, TimerSoundTheme.SUBTLE);
            case MINIMAL -> base.withStyle(90, TimerPosition.ABOVE_HOTBAR, TimerDisplayFormat.UNITS,
                    false, TimerColorMode.SOLID, 30, 0xFFFFFF, 0xFFFFFF, false, true, false, false, 0, TimerSoundTheme.SUBTLE);
            case CUSTOM -> base;
        };
    }

    /**
     * Whitespace around the value is trimmed before the case-insensitive match, so " #fff " is
     * accepted and null is rejected.
     */
    public static boolean isValidHex(String value) {
        if (value == null) return false;
        return value.trim().matches("(?i)^#(?:[0-9a-f]{3}|[0-9a-f]{6})$");
    }

    public static int parseHex(String hex, int fallback) {
        if (!isValidHex(hex)) return fallback;
        // The '#' is removed after trimming, leaving three or six hex digits in upper case.
        String value = hex.trim().substring(1).toUpperCase(Locale.ROOT);
        // The short form doubles each digit: "#F0A" becomes "FF00AA", which parses to 0xFF00AA.
        if (value.length() == 3) {
            value = "" + value.charAt(0) + value.charAt(0) + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2);
        }
        try {
            // Six hex digits are parsed in base 16, so the result lies between 0 and 0xFFFFFF.
            return Integer.parseInt(value, 16);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Holds the immutable settings for one render or sound decision. gradientRgb holds 2 to 10
     * colors from the custom slots, or exactly two colors from a preset.
     */
    public record Resolved(int sizePercent, TimerPosition position, TimerDisplayFormat format, boolean background,
                           int xOffset, int yOffset, TimerColorMode colorMode, int speedPercent, int[] gradientRgb,
                           boolean bold, boolean shadow, boolean outline, boolean sounds,
                           int soundVolumePercent, TimerSoundTheme soundTheme) {
        /**
         * Returns white when no colors exist, and secondaryRgb falls back to the primary color
         * when fewer than two are present.
         */
        public int primaryRgb() { return gradientRgb == null || gradientRgb.length == 0 ? 0xFFFFFF : gradientRgb[0]; }
        public int secondaryRgb() { return gradientRgb == null || gradientRgb.length < 2 ? primaryRgb() : gradientRgb[1]; }

        /**
         * Copies xOffset and yOffset from this snapshot and replaces every other field, storing
         * primary and secondary as a new two-color array.
         */
        private Resolved withStyle(int sizePercent, TimerPosition position, TimerDisplayFormat format, boolean background,
                                   TimerColorMode colorMode, int speedPercent, int primary, int secondary,
                                   boolean bold, boolean shadow, boolean outline, boolean sounds,
                                   int soundVolumePercent, TimerSoundTheme soundTheme) {
            return new Resolved(sizePercent, position, format, background, xOffset, yOffset,
                    colorMode, speedPercent, new int[]{primary, secondary}, bold, shadow, outline,
                    sounds, soundVolumePercent, soundTheme);
        }
    }
}
