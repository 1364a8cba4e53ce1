/*
 * Holds the timer display's settings (speed, size, position, colors, text style, sounds) and
 * persists them as a properties file at config/rainbowtimer.properties. load starts from a default
 * instance and overlays each key it can parse, clamping numbers and falling back to the current
 * value on bad input; save writes every field to a temporary file and moves it over the real one.
 * applyPreset resets all values to a shared base and then applies one preset's overrides, while
 * every public setter clamps or normalizes its input and relabels the config as CUSTOM. Ten HEX
 * color slots with per-slot locks, an active count and a gradient direction can be captured into
 * five named preset slots and restored later.
 */
package de.eltetix.rainbowtimer.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

public final class TimerConfig {
    /**
     * Inclusive bounds enforced through clamp both by load and by the setters, so a stored or
     * passed value outside them is pulled to the nearest bound, e.g. a size of 40 becomes 50.
     */
    public static final int MIN_SPEED_PERCENT = 10;
    public static final int MAX_SPEED_PERCENT = 300;
    public static final int MIN_SIZE_PERCENT = 50;
    public static final int MAX_SIZE_PERCENT = 300;
    public static final int MIN_SOUND_VOLUME_PERCENT = 0;
    public static final int MAX_SOUND_VOLUME_PERCENT = 100;
    public static final int MIN_X_OFFSET = -200;
    public static final int MAX_X_OFFSET = 200;
    public static final int MIN_Y_OFFSET = -100;
    public static final int MAX_Y_OFFSET = 100;
    public static final int MIN_HEX_COLOR_COUNT = 2;
    public static final int MAX_HEX_COLOR_COUNT = 10;

    /**
     * Preset slot indices run 0 to 4 and map to the file keys hexPreset1 to hexPreset5.
     */
    private static final int HEX_PRESET_SLOTS = 5;
    private static final int MAX_HEX_PRESET_NAME_LENGTH = 24;
    // Defaults of HEX slots 3 to 10, the same as NeoTimerConfig's; slots 1 and 2 are
    // primaryHexColor and secondaryHexColor.
    private static final int[] DEFAULT_EXTRA_HEX_RGB = {0xFF4DD2, 0xFF6B4A, 0xFFD166, 0x55FF55, 0x00E5FF, 0x4D7CFF, 0xB455FF, 0xFFFFFF};

    /**
     * Which preset the values came from; any public setter call that changes a setting turns it
     * into CUSTOM.
     */
    private TimerPreset preset;
    private int rainbowSpeedPercent;
    private int sizePercent;
    private TimerPosition position;
    private boolean backgroundEnabled;
    private TimerDisplayFormat displayFormat;
    private int xOffset;
    private int yOffset;
    private TimerColorMode colorMode;
    private TimerColorPreset primaryColor;
    private TimerColorPreset secondaryColor;
    private boolean customHexColorsEnabled;
    private String primaryHexColor;
    private String secondaryHexColor;
    /**
     * Number of active HEX slots, 2 to 10; slots at or above it keep their colors but are ignored
     * by activeGradientColors and randomizeActiveHexColors.
     */
    private int hexColorCount;
    // All ten HEX slots are kept whatever hexColorCount is; slot index i (0-based) >= 2 lives at
    // extraHexColors[i - 2].
    private final String[] extraHexColors = new String[MAX_HEX_COLOR_COUNT - 2];
    /**
     * Unlike extraHexColors this covers all ten slots, so index 0 and 1 lock the primary and
     * secondary HEX colors.
     */
    private final boolean[] hexColorLocks = new boolean[MAX_HEX_COLOR_COUNT];
    private GradientDirection gradientDirection;
    // A null element is an empty preset slot.
    private final HexPreset[] hexPresets = new HexPreset[HEX_PRESET_SLOTS];
    private boolean boldText;
    private boolean textShadow;
    private boolean outlineEnabled;
    private boolean soundsEnabled;
    private int soundVolumePercent;
    private TimerSoundTheme soundTheme;

    public TimerConfig() {
        this.resetDefaults();
    }

    public static TimerConfig load() {
        TimerConfig config = new TimerConfig();
        Path path = configPath();
        if (!Files.isRegularFile(path)) {
            return config;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
            // A file without a preset key, or with an unknown name, is labelled CUSTOM, whereas a
            // missing file keeps the constructor's SMOOTH_RAINBOW label.
            config.preset = properties.containsKey("preset") ? parseEnum(TimerPreset.class, properties.getProperty("preset"), TimerPreset.CUSTOM) : TimerPreset.CUSTOM;
            // Each value falls back to the default already in config when its key is missing or
            // not a number, then is clamped, e.g. rainbowSpeedPercent=500 gives 300 and
            // rainbowSpeedPercent=fast keeps 30.
            config.rainbowSpeedPercent = TimerConfig.clamp(TimerConfig.parseInt(properties.getProperty("rainbowSpeedPercent"), config.rainbowSpeedPercent), MIN_SPEED_PERCENT, MAX_SPEED_PERCENT);
            config.sizePercent = TimerConfig.clamp(TimerConfig.parseInt(properties.getProperty("sizePercent"), config.sizePercent), MIN_SIZE_PERCENT, MAX_SIZE_PERCENT);
            config.position = parseEnum(TimerPosition.class, properties.getProperty("position"), config.position);
            // The default string is used only when the key is absent; a present value other than
            // "true" in any case, such as "yes", reads as false.
            config.backgroundEnabled = Boolean.parseBoolean(properties.getProperty("backgroundEnabled", Boolean.toString(config.backgroundEnabled)));
            config.displayFormat = parseEnum(TimerDisplayFormat.class, properties.getProperty("displayFormat"), config.displayFormat);
            config.xOffset = TimerConfig.clamp(TimerConfig.parseInt(properties.getProperty("xOffset"), config.xOffset), MIN_X_OFFSET, MAX_X_OFFSET);
            config.yOffset = TimerConfig.clamp(TimerConfig.parseInt(properties.getProperty("yOffset"), config.yOffset), MIN_Y_OFFSET, MAX_Y_OFFSET);
            config.colorMode = parseEnum(TimerColorMode.class, properties.getProperty("colorMode"), config.colorMode);
            config.primaryColor = parseEnum(TimerColorPreset.class, properties.getProperty("primaryColor"), config.primaryColor);
            config.secondaryColor = parseEnum(TimerColorPreset.class, properties.getProperty("secondaryColor"), config.secondaryColor);
            config.customHexColorsEnabled = Boolean.parseBoolean(properties.getProperty("customHexColorsEnabled", Boolean.toString(config.customHexColorsEnabled)));
            // The fallback uses the primaryColor parsed just above, so these lines must stay after
            // the named colors; an invalid stored string then becomes the named color's hex.
            config.primaryHexColor = normalizeHexColor(properties.getProperty("primaryHexColor"), formatHexColor(config.primaryColor.rgb()));
            config.secondaryHexColor = normalizeHexColor(properties.getProperty("secondaryHexColor"), formatHexColor(config.secondaryColor.rgb()));
            config.hexColorCount = TimerConfig.clamp(TimerConfig.parseInt(properties.getProperty("hexColorCount"), config.hexColorCount), MIN_HEX_COLOR_COUNT, MAX_HEX_COLOR_COUNT);
            // Keys are numbered like the screen's labels: hexColor3 to hexColor10, hexColorLocked1
            // to hexColorLocked10.
            for (int i = 2; i < MAX_HEX_COLOR_COUNT; i++) {
                // Each invalid or missing entry keeps the per-slot default that resetDefaults put
                // there.
                config.extraHexColors[i - 2] = normalizeHexColor(properties.getProperty("hexColor" + (i + 1)), config.extraHexColors[i - 2]);
            }
            for (int i = 0; i < MAX_HEX_COLOR_COUNT; i++) {
                config.hexColorLocks[i] = Boolean.parseBoolean(properties.getProperty("hexColorLocked" + (i + 1), Boolean.toString(config.hexColorLocks[i])));
            }
            config.gradientDirection = parseEnum(GradientDirection.class, properties.getProperty("gradientDirection"), config.gradientDirection);
            // A preset slot exists when its name key does; its other keys fall back to the defaults.
            for (int slot = 0; slot < HEX_PRESET_SLOTS; slot++) {
                String key = "hexPreset" + (slot + 1);
                String name = properties.getProperty(key + "Name");
                if (name == null) continue;
                // The limit -1 keeps empty fields, so positions stay aligned with slot indices; a
                // missing key yields one empty field, which falls back like any invalid entry.
                String[] colorValues = properties.getProperty(key + "Colors", "").split(",", -1);
                String[] lockValues = properties.getProperty(key + "Locks", "").split(",", -1);
                String[] colors = new String[MAX_HEX_COLOR_COUNT];
                boolean[] locks = new boolean[MAX_HEX_COLOR_COUNT];
                for (int i = 0; i < MAX_HEX_COLOR_COUNT; i++) {
                    // For example "#FF0000,,abc" gives slot 1 red, and slots 2 and 3 plus every
                    // missing position get their default colors.
                    colors[i] = normalizeHexColor(i < colorValues.length ? colorValues[i] : null, defaultHexColor(i));
                    // The length check comes first, so shorter lists leave the remaining locks
                    // false instead of indexing past the array.
                    locks[i] = i < lockValues.length && Boolean.parseBoolean(lockValues[i].trim());
                }
                // A missing direction falls back to RIGHT_TO_LEFT and a missing or bad count to 2,
                // and the count is clamped to 2 to 10 like hexColorCount.
                config.hexPresets[slot] = new HexPreset(hexPresetNameOf(name), colors, locks,
                    parseEnum(GradientDirection.class, properties.getProperty(key + "Direction"), GradientDirection.RIGHT_TO_LEFT),
                    TimerConfig.clamp(TimerConfig.parseInt(properties.getProperty(key + "Count"), MIN_HEX_COLOR_COUNT), MIN_HEX_COLOR_COUNT, MAX_HEX_COLOR_COUNT));
            }
            config.boldText = Boolean.parseBoolean(properties.getProperty("boldText", Boolean.toString(config.boldText)));
            config.textShadow = Boolean.parseBoolean(properties.getProperty("textShadow", Boolean.toString(config.textShadow)));
            config.outlineEnabled = Boolean.parseBoolean(properties.getProperty("outlineEnabled", Boolean.toString(config.outlineEnabled)));
            config.soundsEnabled = Boolean.parseBoolean(properties.getProperty("soundsEnabled", Boolean.toString(config.soundsEnabled)));
            config.soundVolumePercent = TimerConfig.clamp(TimerConfig.parseInt(properties.getProperty("soundVolumePercent"), config.soundVolumePercent), MIN_SOUND_VOLUME_PERCENT, MAX_SOUND_VOLUME_PERCENT);
            config.soundTheme = parseEnum(TimerSoundTheme.class, properties.getProperty("soundTheme"), config.soundTheme);
        } catch (IOException ignored) {
            // Read errors keep the values loaded so far.
        }
        // Fields are assigned directly rather than through setters, so the preset label read from
        // the file is not overwritten with CUSTOM.
        return config;
    }

    public void save() {
        Path path = configPath();
        // The temporary file sits in the same directory as the target, for example
        // rainbowtimer.properties.tmp next to rainbowtimer.properties, which lets the later move
        // replace it in one step.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Properties properties = new Properties();
        // name() needs a non-null value; every enum field stays non-null because the constructor
        // sets all of them, the setters map null to a default and load falls back to current
        // values.
        properties.setProperty("preset", this.preset.name());
        properties.setProperty("rainbowSpeedPercent", Integer.toString(this.rainbowSpeedPercent));
        properties.setProperty("sizePercent", Integer.toString(this.sizePercent));
        properties.setProperty("position", this.position.name());
        properties.setProperty("backgroundEnabled", Boolean.toString(this.backgroundEnabled));
        properties.setProperty("displayFormat", this.displayFormat.name());
        properties.setProperty("xOffset", Integer.toString(this.xOffset));
        properties.setProperty("yOffset", Integer.toString(this.yOffset));
        properties.setProperty("colorMode", this.colorMode.name());
        properties.setProperty("primaryColor", this.primaryColor.name());
        properties.setProperty("secondaryColor", this.secondaryColor.name());
        properties.setProperty("customHexColorsEnabled", Boolean.toString(this.customHexColorsEnabled));
        // HEX strings are always in #RRGGBB form, since setters reject invalid text and load falls
        // back to formatted defaults.
        properties.setProperty("primaryHexColor", this.primaryHexColor);
        properties.setProperty("secondaryHexColor", this.secondaryHexColor);
        properties.setProperty("hexColorCount", Integer.toString(this.hexColorCount));
        for (int i = 2; i < MAX_HEX_COLOR_COUNT; i++) {
            properties.setProperty("hexColor" + (i + 1), this.extraHexColors[i - 2]);
        }
        for (int i = 0; i < MAX_HEX_COLOR_COUNT; i++) {
            properties.setProperty("hexColorLocked" + (i + 1), Boolean.toString(this.hexColorLocks[i]));
        }
        properties.setProperty("gradientDirection", this.gradientDirection.name());
        for (int slot = 0; slot < HEX_PRESET_SLOTS; slot++) {
            HexPreset hexPreset = this.hexPresets[slot];
            // Empty slots write no keys, which load reads back as empty because the Name key is
            // missing.
            if (hexPreset == null) continue;
            String key = "hexPreset" + (slot + 1);
            String[] locks = new String[MAX_HEX_COLOR_COUNT];
            for (int i = 0; i < MAX_HEX_COLOR_COUNT; i++) locks[i] = Boolean.toString(hexPreset.locks()[i]);
            properties.setProperty(key + "Name", hexPreset.name());
            // Always ten #RRGGBB values joined by commas, matching the ten positions load reads
            // back.
            properties.setProperty(key + "Colors", String.join(",", hexPreset.colors()));
            properties.setProperty(key + "Locks", String.join(",", locks));
            properties.setProperty(key + "Direction", hexPreset.direction().name());
            properties.setProperty(key + "Count", Integer.toString(hexPreset.count()));
        }
        properties.setProperty("boldText", Boolean.toString(this.boldText));
        properties.setProperty("textShadow", Boolean.toString(this.textShadow));
        properties.setProperty("outlineEnabled", Boolean.toString(this.outlineEnabled));
        properties.setProperty("soundsEnabled", Boolean.toString(this.soundsEnabled));
        properties.setProperty("soundVolumePercent", Integer.toString(this.soundVolumePercent));
        properties.setProperty("soundTheme", this.soundTheme.name());

        try {
            // Creates the config directory relative to the working directory if it does not yet
            // exist.
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(tmp)) {
                properties.store(output, "RainbowTimer client configuration");
            }
            try {
                // An atomic move means a reader sees either the old file or the complete new one;
                // when the file system refuses it, the plain replacing move below is tried.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignoredAtomicMove) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            try {
                // Removes a temporary file left by a failed write or move; all failures end here,
                // so save returns normally either way and the caller gets no signal.
                Files.deleteIfExists(tmp);
            } catch (IOException ignoredDelete) {
            }
        }
    }

    /**
     * Returns an independent instance; enums, strings and saved HEX presets are immutable, and
     * copyFrom copies the contents of the HEX arrays, so editing the copy never changes this one.
     */
    public TimerConfig copy() {
        TimerConfig copy = new TimerConfig();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Overwrites every field with other's value; enum and string fields are shared references, and
     * the HEX arrays are copied element by element.
     */
    public void copyFrom(TimerConfig other) {
        this.preset = other.preset;
        this.rainbowSpeedPercent = other.rainbowSpeedPercent;
        this.sizePercent = other.sizePercent;
        this.position = other.position;
        this.backgroundEnabled = other.backgroundEnabled;
        this.displayFormat = other.displayFormat;
        this.xOffset = other.xOffset;
        this.yOffset = other.yOffset;
        this.colorMode = other.colorMode;
        this.primaryColor = other.primaryColor;
        this.secondaryColor = other.secondaryColor;
        this.customHexColorsEnabled = other.customHexColorsEnabled;
        this.primaryHexColor = other.primaryHexColor;
        this.secondaryHexColor = other.secondaryHexColor;
        this.hexColorCount = other.hexColorCount;
        // The arrays are final, so their contents are copied rather than the references
        // reassigned; both instances keep their own arrays.
        System.arraycopy(other.extraHexColors, 0, this.extraHexColors, 0, this.extraHexColors.length);
        System.arraycopy(other.hexColorLocks, 0, this.hexColorLocks, 0, this.hexColorLocks.length);
        this.gradientDirection = other.gradientDirection;
        // Copies the references to the HexPreset objects, so both instances point at the same
        // saved presets.
        System.arraycopy(other.hexPresets, 0, this.hexPresets, 0, this.hexPresets.length);
        this.boldText = other.boldText;
        this.textShadow = other.textShadow;
        this.outlineEnabled = other.outlineEnabled;
        this.soundsEnabled = other.soundsEnabled;
        this.soundVolumePercent = other.soundVolumePercent;
        this.soundTheme = other.soundTheme;
    }

    public void resetDefaults() {
        this.applyPreset(TimerPreset.SMOOTH_RAINBOW);
    }

    /**
     * Null selects SMOOTH_RAINBOW. CUSTOM only relabels the preset and keeps all current values;
     * other presets first reset every field to the shared base, then apply their overrides.
     * Saved HEX preset slots are kept either way.
     */
    public void applyPreset(TimerPreset preset) {
        // CUSTOM has no values of its own and returns early, which is why the switch below has no
        // case for it.
        TimerPreset selected = preset == null ? TimerPreset.SMOOTH_RAINBOW : preset;
        if (selected == TimerPreset.CUSTOM) {
            this.preset = TimerPreset.CUSTOM;
            return;
        }

        this.preset = selected;
        // Base values shared by every non-custom preset; the switch then overrides a few of them
        // per preset.
        this.rainbowSpeedPercent = 30;
        this.sizePercent = 100;
        this.position = TimerPosition.ABOVE_HOTBAR;
        this.backgroundEnabled = false;
        this.displayFormat = TimerDisplayFormat.UNITS;
        this.xOffset = 0;
        this.yOffset = 0;
        this.colorMode = TimerColorMode.SMOOTH_RAINBOW;
        this.primaryColor = TimerColorPreset.CYAN;
        this.secondaryColor = TimerColorPreset.PURPLE;
        this.customHexColorsEnabled = false;
        this.primaryHexColor = formatHexColor(this.primaryColor.rgb());
        this.secondaryHexColor = formatHexColor(this.secondaryColor.rgb());
        this.hexColorCount = MIN_HEX_COLOR_COUNT;
        // Extra slots go back to their defaults, the count drops to 2 and all locks are cleared.
        for (int i = 2; i < MAX_HEX_COLOR_COUNT; i++) this.extraHexColors[i - 2] = defaultHexColor(i);
        Arrays.fill(this.hexColorLocks, false);
        this.gradientDirection = GradientDirection.RIGHT_TO_LEFT;
        this.boldText = true;
        this.textShadow = true;
        this.outlineEnabled = false;
        this.soundsEnabled = true;
        this.soundVolumePercent = 40;
        this.soundTheme = TimerSoundTheme.SUBTLE;

        switch (selected) {
            case MINIMAL -> {
                this.colorMode = TimerColorMode.SOLID;
                this.primaryColor = TimerColorPreset.WHITE;
                this.boldText = false;
                this.textShadow = true;
                this.sizePercent = 90;
                this.soundsEnabled = false;
            }
            // The base values already are this preset.
            case SMOOTH_RAINBOW -> {
            }
            case OPSUCHT_STYLE -> {
                this.colorMode = TimerColorMode.GRADIENT;
                this.primaryColor = TimerColorPreset.OPSUCHT_BLUE;
                this.secondaryColor = TimerColorPreset.OPSUCHT_PURPLE;
                this.boldText = true;
                this.textShadow = true;
                this.sizePercent = 110;
            }
            case RETRO -> {
                this.colorMode = TimerColorMode.CLASSIC_RAINBOW;
                this.rainbowSpeedPercent = 45;
                this.backgroundEnabled = true;
                this.outlineEnabled = true;
                this.textShadow = false;
                this.soundTheme = TimerSoundTheme.ARCADE;
            }
            case SPEEDRUN -> {
                this.colorMode = TimerColorMode.SOLID;
                this.primaryColor = TimerColorPreset.LIME;
                this.displayFormat = TimerDisplayFormat.DIGITAL;
                this.sizePercent = 115;
                this.boldText = true;
                this.outlineEnabled = true;
                this.soundTheme = TimerSoundTheme.ARCADE;
            }
            case CHALLENGE -> {
                this.colorMode = TimerColorMode.SMOOTH_RAINBOW;
                this.position = TimerPosition.TOP_CENTER;
                this.sizePercent = 180;
                this.rainbowSpeedPercent = 25;
                this.outlineEnabled = true;
                this.soundTheme = TimerSoundTheme.CRYSTAL;
                this.soundVolumePercent = 55;
            }
            // Apart from restating base values, this preset only changes the speed, 25 instead of
            // 30.
            case ABOVE_HOTBAR -> {
                this.position = TimerPosition.ABOVE_HOTBAR;
                this.sizePercent = 100;
                this.colorMode = TimerColorMode.SMOOTH_RAINBOW;
                this.rainbowSpeedPercent = 25;
                this.backgroundEnabled = false;
            }
        }
        // Recomputed after the switch because a case may change the named colors, e.g. MINIMAL
        // switches primaryColor to WHITE, and the HEX strings must follow.
        this.primaryHexColor = formatHexColor(this.primaryColor.rgb());
        this.secondaryHexColor = formatHexColor(this.secondaryColor.rgb());
    }

    /**
     * Called by every public setter, and by randomizeActiveHexColors and loadHexPreset, so any
     * manual edit drops the preset label.
     */
    private void markCustom() {
        this.preset = TimerPreset.CUSTOM;
    }

    public TimerPreset preset() { return this.preset; }
    public int rainbowSpeedPercent() { return this.rainbowSpeedPercent; }
    /**
     * For example setRainbowSpeedPercent(5) stores 10 and setXOffset(-250) stores -200.
     */
    public void setRainbowSpeedPercent(int value) { this.rainbowSpeedPercent = TimerConfig.clamp(value, MIN_SPEED_PERCENT, MAX_SPEED_PERCENT); this.markCustom(); }
    public int sizePercent() { return this.sizePercent; }
    public void setSizePercent(int value) { this.sizePercent = TimerConfig.clamp(value, MIN_SIZE_PERCENT, MAX_SIZE_PERCENT); this.markCustom(); }
    public TimerPosition position() { return this.position; }
    /**
     * Null falls back to the same value the base preset uses, as in the other enum setters.
     */
    public void setPosition(TimerPosition value) { this.position = value == null ? TimerPosition.ABOVE_HOTBAR : value; this.markCustom(); }
    public boolean backgroundEnabled() { return this.backgroundEnabled; }
    public void setBackgroundEnabled(boolean value) { this.backgroundEnabled = value; this.markCustom(); }
    public TimerDisplayFormat displayFormat() { return this.displayFormat; }
    public void setDisplayFormat(TimerDisplayFormat value) { this.displayFormat = value == null ? TimerDisplayFormat.UNITS : value; this.markCustom(); }
    public int xOffset() { return this.xOffset; }
    public void setXOffset(int value) { this.xOffset = TimerConfig.clamp(value, MIN_X_OFFSET, MAX_X_OFFSET); this.markCustom(); }
    public int yOffset() { return this.yOffset; }
    public void setYOffset(int value) { this.yOffset = TimerConfig.clamp(value, MIN_Y_OFFSET, MAX_Y_OFFSET); this.markCustom(); }
    public TimerColorMode colorMode() { return this.colorMode; }
    public void setColorMode(TimerColorMode value) { this.colorMode = value == null ? TimerColorMode.SMOOTH_RAINBOW : value; this.markCustom(); }
    public TimerColorPreset primaryColor() { return this.primaryColor; }
    /**
     * Picking a named color also rewrites primaryHexColor and turns custom HEX off, so primaryRgb
     * then returns the named color.
     */
    public void setPrimaryColor(TimerColorPreset value) { this.primaryColor = value == null ? TimerColorPreset.CYAN : value; this.primaryHexColor = formatHexColor(this.primaryColor.rgb()); this.customHexColorsEnabled = false; this.markCustom(); }
    public TimerColorPreset secondaryColor() { return this.secondaryColor; }
    public void setSecondaryColor(TimerColorPreset value) { this.secondaryColor = value == null ? TimerColorPreset.PURPLE : value; this.secondaryHexColor = formatHexColor(this.secondaryColor.rgb()); this.customHexColorsEnabled = false; this.markCustom(); }
    public boolean customHexColorsEnabled() { return this.customHexColorsEnabled; }
    public void setCustomHexColorsEnabled(boolean value) { this.customHexColorsEnabled = value; this.markCustom(); }
    public String primaryHexColor() { return this.primaryHexColor; }
    /**
     * Invalid text returns false and leaves both the color and the preset label unchanged.
     */
    public boolean setPrimaryHexColor(String value) { String normalized = normalizeHexColor(value); if (normalized == null) return false; this.primaryHexColor = normalized; this.markCustom(); return true; }
    public String secondaryHexColor() { return this.secondaryHexColor; }
    public boolean setSecondaryHexColor(String value) { String normalized = normalizeHexColor(value); if (normalized == null) return false; this.secondaryHexColor = normalized; this.markCustom(); return true; }
    /**
     * In HEX mode the stored string is parsed, falling back to the named color's rgb if parsing
     * fails.
     */
    public int primaryRgb() { return this.customHexColorsEnabled ? parseHexColor(this.primaryHexColor, this.primaryColor.rgb()) : this.primaryColor.rgb(); }
    public int secondaryRgb() { return this.customHexColorsEnabled ? parseHexColor(this.secondaryHexColor, this.secondaryColor.rgb()) : this.secondaryColor.rgb(); }
    public int hexColorCount() { return this.hexColorCount; }
    public void setHexColorCount(int value) { this.hexColorCount = TimerConfig.clamp(value, MIN_HEX_COLOR_COUNT, MAX_HEX_COLOR_COUNT); this.markCustom(); }
    /**
     * Slot indices are 0-based: 0 is primaryHexColor, 1 is secondaryHexColor, and a slot is active
     * while its index is below hexColorCount.
     */
    public String hexColor(int index) { return index == 0 ? this.primaryHexColor : index == 1 ? this.secondaryHexColor : this.extraHexColors[index - 2]; }
    /**
     * Like setPrimaryHexColor, invalid text returns false and changes nothing. Locks are left to
     * the caller; only randomizeActiveHexColors skips locked slots itself.
     */
    public boolean setHexColor(int index, String value) { String normalized = normalizeHexColor(value); if (normalized == null) return false; this.storeHexColor(index, normalized); this.markCustom(); return true; }
    /**
     * Index 0 to 9; anything else throws from the array access.
     */
    public boolean isHexColorLocked(int index) { return this.hexColorLocks[index]; }
    public void setHexColorLocked(int index, boolean value) { this.hexColorLocks[index] = value; this.markCustom(); }
    /**
     * Gives every active, unlocked slot a random color; locked and inactive slots keep theirs.
     */
    public void randomizeActiveHexColors() {
        // Only slots below hexColorCount are active, e.g. with a count of 3 slots 0 to 2 can
        // change.
        for (int i = 0; i < this.hexColorCount; i++) {
            // nextInt(0x1000000) returns 0 to 0xFFFFFF, which formatHexColor turns into a #RRGGBB
            // string, e.g. 0x00ABCD gives #00ABCD.
            if (!this.hexColorLocks[i]) this.storeHexColor(i, formatHexColor(ThreadLocalRandom.current().nextInt(0x1000000)));
        }
        // Runs even when every active slot is locked, so the label still becomes CUSTOM.
        this.markCustom();
    }
    public GradientDirection gradientDirection() { return this.gradientDirection; }
    public void setGradientDirection(GradientDirection value) { this.gradientDirection = value == null ? GradientDirection.RIGHT_TO_LEFT : value; this.markCustom(); }
    /**
     * The palette for GRADIENT, FLOWING_GRADIENT and PULSE: the active HEX slots in hex mode, else
     * the two preset colors. Never empty, since hexColorCount is at least 2.
     */
    public int[] activeGradientColors() {
        // With HEX mode off the palette always has exactly two entries, whatever hexColorCount is.
        if (!this.customHexColorsEnabled) return new int[]{this.primaryColor.rgb(), this.secondaryColor.rgb()};
        int[] colors = new int[this.hexColorCount];
        for (int i = 0; i < colors.length; i++) {
            // For example a count of 3 gives primaryRgb, secondaryRgb and slot 3 parsed with its
            // default color as fallback.
            colors[i] = i == 0 ? this.primaryRgb() : i == 1 ? this.secondaryRgb() : parseHexColor(this.extraHexColors[i - 2], DEFAULT_EXTRA_HEX_RGB[i - 2]);
        }
        return colors;
    }
    /**
     * Slot indices must be 0 to 4 here and in the other preset methods, or the array access
     * throws.
     */
    public boolean hasHexPreset(int slot) { return this.hexPresets[slot] != null; }
    /**
     * An empty slot reads as the empty string rather than null.
     */
    public String hexPresetName(int slot) { return this.hexPresets[slot] == null ? "" : this.hexPresets[slot].name(); }
    /**
     * Stores all ten colors, the locks, the direction and the count; the name is trimmed and cut
     * to the name box's 24 characters.
     */
    public void saveHexPreset(int slot, String name) {
        String[] colors = new String[MAX_HEX_COLOR_COUNT];
        // All ten slots are captured, including inactive ones, so loading later restores colors
        // beyond the count too.
        for (int i = 0; i < colors.length; i++) colors[i] = this.hexColor(i);
        // Locks are cloned so later setHexColorLocked calls cannot alter the saved preset; unlike
        // the setters this does not relabel the config as CUSTOM.
        this.hexPresets[slot] = new HexPreset(hexPresetNameOf(name), colors, this.hexColorLocks.clone(), this.gradientDirection, this.hexColorCount);
    }
    /**
     * An empty slot returns false and changes nothing; otherwise the preset is restored and the
     * flowing HEX gradient with custom HEX colors is switched on.
     */
    public boolean loadHexPreset(int slot) {
        HexPreset hexPreset = this.hexPresets[slot];
        if (hexPreset == null) return false;
        // The stored strings were normalized when saved or loaded, so they are written back
        // without checking again.
        for (int i = 0; i < MAX_HEX_COLOR_COUNT; i++) this.storeHexColor(i, hexPreset.colors()[i]);
        System.arraycopy(hexPreset.locks(), 0, this.hexColorLocks, 0, this.hexColorLocks.length);
        this.gradientDirection = hexPreset.direction();
        this.hexColorCount = hexPreset.count();
        this.colorMode = TimerColorMode.FLOWING_GRADIENT;
        this.customHexColorsEnabled = true;
        this.markCustom();
        return true;
    }
    /**
     * Does not relabel the config; slot changes reach the file only when save runs.
     */
    public void deleteHexPreset(int slot) { this.hexPresets[slot] = null; }
    public boolean boldText() { return this.boldText; }
    public void setBoldText(boolean value) { this.boldText = value; this.markCustom(); }
    public boolean textShadow() { return this.textShadow; }
    public void setTextShadow(boolean value) { this.textShadow = value; this.markCustom(); }
    public boolean outlineEnabled() { return this.outlineEnabled; }
    public void setOutlineEnabled(boolean value) { this.outlineEnabled = value; this.markCustom(); }
    public boolean soundsEnabled() { return this.soundsEnabled; }
    public void setSoundsEnabled(boolean value) { this.soundsEnabled = value; this.markCustom(); }
    public int soundVolumePercent() { return this.soundVolumePercent; }
    public void setSoundVolumePercent(int value) { this.soundVolumePercent = TimerConfig.clamp(value, MIN_SOUND_VOLUME_PERCENT, MAX_SOUND_VOLUME_PERCENT); this.markCustom(); }
    public TimerSoundTheme soundTheme() { return this.soundTheme; }
    public void setSoundTheme(TimerSoundTheme value) { this.soundTheme = value == null ? TimerSoundTheme.SUBTLE : value; this.markCustom(); }

    private void storeHexColor(int index, String normalized) {
        // Index 0 and 1 go to the primary and secondary strings, 2 to 9 to extraHexColors; any
        // other index throws from the array access.
        if (index == 0) this.primaryHexColor = normalized; else if (index == 1) this.secondaryHexColor = normalized; else this.extraHexColors[index - 2] = normalized;
    }

    /**
     * Slots 1 and 2 default to the base preset's CYAN and PURPLE, the others to
     * DEFAULT_EXTRA_HEX_RGB.
     */
    private static String defaultHexColor(int index) {
        return formatHexColor(index == 0 ? TimerColorPreset.CYAN.rgb() : index == 1 ? TimerColorPreset.PURPLE.rgb() : DEFAULT_EXTRA_HEX_RGB[index - 2]);
    }

    private static String hexPresetNameOf(String name) {
        // For example "  My Sunset  " becomes "My Sunset", and a 30-character name keeps its first
        // 24 characters.
        String trimmed = name == null ? "" : name.trim();
        return trimmed.length() > MAX_HEX_PRESET_NAME_LENGTH ? trimmed.substring(0, MAX_HEX_PRESET_NAME_LENGTH) : trimmed;
    }

    private static Path configPath() {
        // A relative path, so it resolves against the process's working directory.
        return Path.of("config", "rainbowtimer.properties");
    }

    private static int parseInt(String value, int fallback) {
        if (value == null) return fallback;
        // Surrounding spaces are allowed, e.g. " 45 " gives 45; anything unparsable, including
        // values beyond the int range, returns the fallback.
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException ignored) { return fallback; }
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback) {
        if (value == null) return fallback;
        // Locale.ROOT keeps the upper-casing independent of the user's locale; for example " retro
        // " matches RETRO.
        try { return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return fallback; }
    }

    public static boolean isValidHexColor(String value) {
        return normalizeHexColor(value) != null;
    }

    public static String normalizeHexColor(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // One leading # is optional, so "#ff00aa" and "ff00aa" are both accepted.
        if (trimmed.startsWith("#")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.length() == 3) {
            // Three-digit shorthand doubles each digit, e.g. "f0a" becomes "ff00aa".
            trimmed = "" + trimmed.charAt(0) + trimmed.charAt(0)
                + trimmed.charAt(1) + trimmed.charAt(1)
                + trimmed.charAt(2) + trimmed.charAt(2);
        }
        // Any other length after expansion is rejected, e.g. "#12345" and the empty string return
        // null.
        if (trimmed.length() != 6) {
            return null;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            // Each character must be a hexadecimal digit according to Character.digit, or the
            // value is rejected.
            if (Character.digit(trimmed.charAt(i), 16) < 0) {
                return null;
            }
        }
        // Results are always # plus six upper-case digits, so equal colors give equal strings.
        return "#" + trimmed.toUpperCase(Locale.ROOT);
    }

    public static String formatHexColor(int rgb) {
        // The mask drops any alpha byte and %06X pads with zeros, e.g. 0xFF112233 gives #112233
        // and 0xFF gives #0000FF.
        return String.format(Locale.ROOT, "#%06X", rgb & 0x00FFFFFF);
    }

    private static String normalizeHexColor(String value, String fallback) {
        String normalized = normalizeHexColor(value);
        return normalized == null ? fallback : normalized;
    }

    private static int parseHexColor(String value, int fallback) {
        String normalized = normalizeHexColor(value);
        if (normalized == null) {
            return fallback;
        }
        try {
            // The leading # is dropped before parsing, e.g. #1A2B3C gives 0x1A2B3C.
            return Integer.parseInt(normalized.substring(1), 16);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        // Expects min not above max; e.g. clamp(350, 10, 300) gives 300 and clamp(-250, -200, 200)
        // gives -200.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A saved HEX preset; its arrays are never modified after construction, so instances can be
     * shared between copies.
     */
    private record HexPreset(String name, String[] colors, boolean[] locks, GradientDirection direction, int count) {
    }
}
