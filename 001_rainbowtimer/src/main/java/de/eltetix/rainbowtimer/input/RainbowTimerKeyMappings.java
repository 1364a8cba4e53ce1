/*
 * Registers four initially unbound key mappings in a custom controls category, and once registers
 * a client end-of-tick listener that acts on each mapping's queued presses only while no screen is
 * open. Start/pause moves the timer to its next state; safe reset needs two presses within three
 * seconds. Both persist a snapshot, play a sound and post a chat message. The HUD toggle flips an
 * in-memory flag that the renderer reads through isHudHidden. setKey and unbind rebind a mapping,
 * refresh the key lookup and save the game options.
 */
package de.eltetix.rainbowtimer.input;

import com.mojang.blaze3d.platform.InputConstants;

import de.eltetix.rainbowtimer.config.RainbowTimerConfigScreen;
import de.eltetix.rainbowtimer.config.TimerConfig;
import de.eltetix.rainbowtimer.i18n.LanguageText;
import de.eltetix.rainbowtimer.sound.TimerSoundAction;
import de.eltetix.rainbowtimer.sound.TimerSounds;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.TimerState;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class RainbowTimerKeyMappings
{
    /**
     * Must stay declared above the mappings, because static initializers run in source order and
     * register passes CATEGORY to each new mapping.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("rainbowtimer", "controls"));
    private static final KeyMapping START_PAUSE = register("key.rainbowtimer.start_pause");
    private static final KeyMapping TOGGLE_HUD = register("key.rainbowtimer.toggle_hud");
    private static final KeyMapping OPEN_CONFIG = register("key.rainbowtimer.open_config");
    private static final KeyMapping SAFE_RESET = register("key.rainbowtimer.safe_reset");

    private static boolean initialized;
    private static boolean hudHidden;
    /**
     * Wall-clock deadline for confirming a reset; zero or any past value means the reset is not
     * armed.
     */
    private static long resetArmedUntilMillis;

    private RainbowTimerKeyMappings()
    {
    }

    public static void initialize(LocalTimer timer, TimerStorage storage, TimerConfig config)
    {
        // Prevents a second tick listener from being registered when initialize is called again.
        if (initialized) {
            return;
        }
        initialized = true;

        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            drain(START_PAUSE, () -> {
                // Clicks are consumed even while a screen is open and the action is skipped, so
                // those presses are discarded rather than replayed later.
                if (minecraft.screen == null) {
                    toggleTimer(minecraft, timer, storage, config);
                }
            });
            drain(TOGGLE_HUD, () -> {
                if (minecraft.screen == null) {
                    // The HUD state lives only in this static field and is not written to storage.
                    hudHidden = !hudHidden;
                    send(minecraft, hudHidden
                            ? LanguageText.tr("Timer-Anzeige ausgeblendet.", "Timer HUD hidden.")
                            : LanguageText.tr("Timer-Anzeige eingeblendet.", "Timer HUD shown."));
                }
            });
            drain(OPEN_CONFIG, () -> {
                if (minecraft.screen == null) {
                    minecraft.setScreenAndShow(new RainbowTimerConfigScreen(null, config));
                }
            });
            drain(SAFE_RESET, () -> {
                if (minecraft.screen == null) {
                    safeReset(minecraft, timer, storage, config);
                }
            });
        });
    }

    public static KeyMapping startPause()
    {
        return START_PAUSE;
    }

    public static KeyMapping toggleHud()
    {
        return TOGGLE_HUD;
    }

    public static KeyMapping openConfig()
    {
        return OPEN_CONFIG;
    }

    public static KeyMapping safeReset()
    {
        return SAFE_RESET;
    }

    public static boolean isHudHidden()
    {
        return hudHidden;
    }

    public static void setKey(KeyMapping mapping, InputConstants.Key key)
    {
        mapping.setKey(key);
        // Rebuilds the key lookup so the new binding takes effect at once, then saves the options
        // so it survives a restart.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    public static void unbind(KeyMapping mapping)
    {
        setKey(mapping, InputConstants.UNKNOWN);
    }

    private static KeyMapping register(String translationKey)
    {
        // Every mapping starts unbound (UNKNOWN keyboard key), so the player must assign keys
        // before any action can fire.
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
                translationKey,
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                CATEGORY));
    }

    private static void drain(KeyMapping mapping, Runnable action)
    {
        // consumeClick yields true once per queued press. Two safe-reset presses in the same tick
        // therefore arm the reset and then perform it.
        while (mapping.consumeClick()) {
            action.run();
        }
    }

    private static void toggleTimer(
            Minecraft minecraft,
            LocalTimer timer,
            TimerStorage storage,
            TimerConfig config)
    {
        TimerSoundAction sound;
        String message;
        // A running timer pauses, a paused one resumes, and any other state starts the timer.
        if (timer.state() == TimerState.RUNNING) {
            timer.pause();
            sound = TimerSoundAction.PAUSE;
            message = LanguageText.tr("Timer pausiert.", "Timer paused.");
        }
        else if (timer.state() == TimerState.PAUSED) {
            timer.resume();
            sound = TimerSoundAction.RESUME;
            message = LanguageText.tr("Timer fortgesetzt.", "Timer resumed.");
        }
        else {
            timer.start();
            sound = TimerSoundAction.START;
            message = LanguageText.tr("Timer gestartet.", "Timer started.");
        }
        // A snapshot is saved after every change so the stored state matches the timer.
        storage.save(timer.snapshot());
        TimerSounds.play(config, sound);
        send(minecraft, message);
    }

    private static void safeReset(
            Minecraft minecraft,
            LocalTimer timer,
            TimerStorage storage,
            TimerConfig config)
    {
        // The first press only arms the reset; a second press within 3 seconds performs it
        long now = System.currentTimeMillis();
        // Example: a press at 10000 ms arms the reset until 13000. A press at 12500 or exactly
        // 13000 performs it, because the test is strict; a press at 13001 arms it again instead.
        if (now > resetArmedUntilMillis) {
            resetArmedUntilMillis = now + 3000L;
            send(minecraft, LanguageText.tr(
                    "Reset bestätigen: Taste innerhalb von 3 Sekunden erneut drücken.",
                    "Confirm reset: press the key again within 3 seconds."));
            return;
        }

        // Disarms immediately, so the next press has to arm again before another reset.
        resetArmedUntilMillis = 0L;
        timer.reset();
        storage.save(timer.snapshot());
        TimerSounds.play(config, TimerSoundAction.RESET);
        send(minecraft, LanguageText.tr("Timer auf 00sek zurückgesetzt.", "Timer reset to 00s."));
    }

    private static void send(Minecraft minecraft, String message)
    {
        // Without a player, for example outside a world, the message is silently dropped.
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal(message));
        }
    }
}
