/*
 * Plays short interface sounds for timer actions, picking a sound and pitch from the configured
 * theme and scaling loudness by the configured volume percentage. The public entry points only
 * guard their inputs and hand off to one shared playback path, which looks up the theme and action
 * pair and passes the result to the client sound manager. The class holds no state and cannot be
 * instantiated.
 */
package de.eltetix.rainbowtimer.sound;

import de.eltetix.rainbowtimer.config.TimerConfig;
import de.eltetix.rainbowtimer.config.TimerSoundTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class TimerSounds {
    private TimerSounds() {
    }

    /**
     * Does nothing when the config is null or sounds are switched off, so callers can invoke it on
     * every action without checking the setting themselves.
     */
    public static void play(TimerConfig config, TimerSoundAction action) {
        if (config == null || !config.soundsEnabled()) {
            return;
        }

        playInternal(config, action);
    }

    /**
     * Unlike play, ignores the sounds-enabled setting and always uses the START sound, so the
     * current theme and volume can be heard while sounds are off.
     */
    public static void preview(TimerConfig config) {
        if (config == null) {
            return;
        }

        playInternal(config, TimerSoundAction.START);
    }

    private static void playInternal(TimerConfig config, TimerSoundAction action) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        SoundChoice choice = choose(config.soundTheme(), action);
        // The percentage becomes the sound's volume, for example 75 gives 0.75F.
        float volume = config.soundVolumePercent() / 100.0F;

        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(choice.event(), choice.pitch(), volume)
        );
    }

    private static SoundChoice choose(TimerSoundTheme theme, TimerSoundAction action) {
        // Both switches are expressions with no default, so they must name every theme and action
        // constant to compile; a null theme or action throws a NullPointerException here.
        return switch (theme) {
            case SUBTLE -> switch (action) {
                case START -> new SoundChoice(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.25F);
                case PAUSE -> new SoundChoice(SoundEvents.UI_LOOM_SELECT_PATTERN, 0.85F);
                case RESUME -> new SoundChoice(SoundEvents.AMETHYST_BLOCK_CHIME, 1.3F);
                case STOP -> new SoundChoice(SoundEvents.UI_STONECUTTER_SELECT_RECIPE, 0.75F);
                case RESET -> new SoundChoice(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.0F);
                case SET_TIME -> new SoundChoice(SoundEvents.UI_LOOM_TAKE_RESULT, 1.2F);
            };

            case ARCADE -> switch (action) {
                case START -> new SoundChoice(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.15F);
                case PAUSE -> new SoundChoice(SoundEvents.ANVIL_HIT, 1.35F);
                case RESUME -> new SoundChoice(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.45F);
                case STOP -> new SoundChoice(SoundEvents.ANVIL_LAND, 1.2F);
                case RESET -> new SoundChoice(SoundEvents.UI_STONECUTTER_SELECT_RECIPE, 0.95F);
                case SET_TIME -> new SoundChoice(SoundEvents.PLAYER_LEVELUP, 1.35F);
            };

            case CRYSTAL -> switch (action) {
                case START -> new SoundChoice(SoundEvents.AMETHYST_BLOCK_CHIME, 1.25F);
                case PAUSE -> new SoundChoice(SoundEvents.AMETHYST_BLOCK_CHIME, 0.85F);
                case RESUME -> new SoundChoice(SoundEvents.AMETHYST_BLOCK_CHIME, 1.35F);
                case STOP -> new SoundChoice(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F);
                case RESET -> new SoundChoice(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F);
                case SET_TIME -> new SoundChoice(SoundEvents.AMETHYST_BLOCK_CHIME, 1.5F);
            };
        };
    }

    /**
     * Pairs a sound event with the pitch to play it at.
     */
    private record SoundChoice(SoundEvent event, float pitch) {
    }
}
