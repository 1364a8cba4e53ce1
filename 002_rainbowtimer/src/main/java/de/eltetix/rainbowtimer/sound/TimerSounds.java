/*
 * Plays a short client UI sound for a timer event, reaching the Minecraft client only through
 * reflection. play checks the resolved config, gets a sound from chooseSound and a pitch from
 * pitch for the theme and action, wraps them in a UI sound instance and passes it to the sound
 * manager. Any failure along the way ends the call with no sound.
 */
package de.eltetix.rainbowtimer.sound;

import de.eltetix.rainbowtimer.config.NeoTimerConfig;
import de.eltetix.rainbowtimer.config.TimerSoundTheme;

import java.lang.reflect.Method;

public final class TimerSounds {
    private TimerSounds() { }

    public static void play(TimerSoundAction action) {
        NeoTimerConfig.Resolved config = NeoTimerConfig.resolved();
        // Sounds switched off or a volume of zero or less end the call before any reflection runs.
        if (!config.sounds() || config.soundVolumePercent() <= 0) {
            return;
        }

        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            Object soundManager = minecraftClass.getMethod("getSoundManager").invoke(minecraft);
            Object sound = chooseSound(config.soundTheme(), action);
            if (sound == null) {
                return;
            }

            float pitch = pitch(config.soundTheme(), action);
            // The percent setting becomes a factor, e.g. 75 gives 0.75F.
            float volume = config.soundVolumePercent() / 100.0F;
            Class<?> instanceClass = Class.forName("net.minecraft.client.resources.sounds.SimpleSoundInstance");
            Object soundInstance = null;
            // Uses the first forUI overload with two or three parameters that accepts the
            // arguments; only the three-parameter form receives the volume, and an overload that
            // rejects them is skipped.
            for (Method method : instanceClass.getMethods()) {
                if (!method.getName().equals("forUI") || method.getParameterCount() < 2 || method.getParameterCount() > 3) {
                    continue;
                }
                try {
                    soundInstance = method.getParameterCount() == 3
                            ? method.invoke(null, sound, pitch, volume)
                            : method.invoke(null, sound, pitch);
                    break;
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                    // Try the next compatible signature.
                }
            }
            if (soundInstance == null) {
                return;
            }

            // Plays through the first one-parameter play method in reflection order; if none
            // exists, nothing is heard.
            for (Method method : soundManager.getClass().getMethods()) {
                if (method.getName().equals("play") && method.getParameterCount() == 1) {
                    method.invoke(soundManager, soundInstance);
                    break;
                }
            }
        } catch (Throwable ignored) {
            // Sound failures never affect the timer itself.
        }
    }

    /**
     * Returns the first SoundEvents field in the theme's candidate list that exists, and ARCADE
     * also varies the list by action. If that object has a value() method, its result is used,
     * otherwise the object itself; null means no candidate was found or the class could not be
     * loaded.
     */
    private static Object chooseSound(TimerSoundTheme theme, TimerSoundAction action) {
        String[] candidates = switch (theme) {
            case CRYSTAL -> new String[]{"AMETHYST_BLOCK_CHIME", "NOTE_BLOCK_CHIME", "EXPERIENCE_ORB_PICKUP"};
            case ARCADE -> switch (action) {
                case STOP -> new String[]{"ANVIL_LAND", "ANVIL_HIT", "EXPERIENCE_ORB_PICKUP"};
                case RESET -> new String[]{"UI_STONECUTTER_SELECT_RECIPE", "UI_BUTTON_CLICK", "EXPERIENCE_ORB_PICKUP"};
                case SET_TIME -> new String[]{"PLAYER_LEVELUP", "EXPERIENCE_ORB_PICKUP"};
                default -> new String[]{"EXPERIENCE_ORB_PICKUP", "UI_BUTTON_CLICK"};
            };
            case SUBTLE -> new String[]{"EXPERIENCE_ORB_PICKUP", "UI_BUTTON_CLICK", "AMETHYST_BLOCK_CHIME"};
        };

        try {
            Class<?> eventsClass = Class.forName("net.minecraft.sounds.SoundEvents");
            for (String candidate : candidates) {
                try {
                    Object event = eventsClass.getField(candidate).get(null);
                    try {
                        return event.getClass().getMethod("value").invoke(event);
                    } catch (ReflectiveOperationException notMappedSoundEvent) {
                        return event;
                    }
                } catch (ReflectiveOperationException missing) {
                    // Try the next candidate sound.
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Each action has a base pitch that ARCADE raises by 0.10F, e.g. STOP gives 0.72F, or 0.82F
     * under ARCADE.
     */
    private static float pitch(TimerSoundTheme theme, TimerSoundAction action) {
        float base = switch (action) {
            case START -> 1.25F;
            case PAUSE -> 0.85F;
            case RESUME -> 1.35F;
            case STOP -> 0.72F;
            case RESET -> 1.0F;
            case SET_TIME -> 1.45F;
        };
        return theme == TimerSoundTheme.ARCADE ? base + 0.10F : base;
    }
}
