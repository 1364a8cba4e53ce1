/*
 * Registers four key bindings and polls them once per client tick. The bindings start or pause the
 * timer, hide the HUD, open the config and reset with confirmation. Timer changes are saved
 * through TimerStorage before the sound plays and the chat message is sent. The HUD flag and the
 * reset deadline are static state shared between ticks.
 */
package de.eltetix.rainbowtimer.input;

import com.mojang.blaze3d.platform.InputConstants;

import de.eltetix.rainbowtimer.i18n.LanguageText;
import de.eltetix.rainbowtimer.neoforge.RainbowTimerNeoForge;
import de.eltetix.rainbowtimer.sound.TimerSoundAction;
import de.eltetix.rainbowtimer.sound.TimerSounds;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.TimerState;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public final class NeoKeyMappings {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("rainbowtimer", "main"));
    private static final KeyMapping START_PAUSE = create("key.rainbowtimer.start_pause");
    private static final KeyMapping TOGGLE_HUD = create("key.rainbowtimer.toggle_hud");
    private static final KeyMapping OPEN_CONFIG = create("key.rainbowtimer.open_config");
    private static final KeyMapping SAFE_RESET = create("key.rainbowtimer.safe_reset");
    /**
     * Kept only in memory in this class and read by others through isHudHidden.
     */
    private static boolean hudHidden;
    /**
     * Wall-clock deadline for the second reset press. A value of 0 means not armed.
     */
    private static long resetArmedUntilMillis;

    private NeoKeyMappings() {
    }

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(START_PAUSE);
        event.register(TOGGLE_HUD);
        event.register(OPEN_CONFIG);
        event.register(SAFE_RESET);
    }

    /**
     * Presses made while any screen is open are still drained but ignored, so they do not fire
     * later after the screen closes.
     */
    public static void handleTick(Minecraft client, LocalTimer timer, TimerStorage storage) {
        drain(START_PAUSE, () -> {
            if (client.screen == null) {
                toggleTimer(client, timer, storage);
            }
        });
        drain(TOGGLE_HUD, () -> {
            if (client.screen == null) {
                hudHidden = !hudHidden;
                send(client, hudHidden
                        ? LanguageText.tr("Timer-Anzeige ausgeblendet.", "Timer HUD hidden.")
                        : LanguageText.tr("Timer-Anzeige eingeblendet.", "Timer HUD shown."));
            }
        });
        drain(OPEN_CONFIG, () -> {
            if (client.screen == null) {
                RainbowTimerNeoForge.openConfigFromKey();
            }
        });
        drain(SAFE_RESET, () -> {
            if (client.screen == null) {
                safeReset(client, timer, storage);
            }
        });
    }

    public static KeyMapping startPause() {
        return START_PAUSE;
    }

    public static KeyMapping toggleHud() {
        return TOGGLE_HUD;
    }

    public static KeyMapping openConfig() {
        return OPEN_CONFIG;
    }

    public static KeyMapping safeReset() {
        return SAFE_RESET;
    }

    public static boolean isHudHidden() {
        return hudHidden;
    }

    /**
     * The changed key takes effect once KeyMapping.resetMapping rebuilds the key lookup. Saving
     * the options then persists the binding.
     */
    public static void setKey(KeyMapping mapping, InputConstants.Key key) {
        mapping.setKey(key);
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    public static void unbind(KeyMapping mapping) {
        setKey(mapping, InputConstants.UNKNOWN);
    }

    /**
     * Every binding is created unbound, so the player must assign a key first.
     */
    private static KeyMapping create(String translationKey) {
        return new KeyMapping(translationKey, InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
    }

    /**
     * Runs the action once per queued click. Two presses within one tick therefore toggle twice.
     */
    private static void drain(KeyMapping mapping, Runnable action) {
        while (mapping.consumeClick()) {
            action.run();
        }
    }

    private static void toggleTimer(Minecraft client, LocalTimer timer, TimerStorage storage) {
        TimerSoundAction soundAction;
        String message;
        // Any state other than RUNNING or PAUSED starts the timer.
        if (timer.state() == TimerState.RUNNING) {
            timer.pause();
            soundAction = TimerSoundAction.PAUSE;
            message = LanguageText.tr("Timer pausiert.", "Timer paused.");
        } else if (timer.state() == TimerState.PAUSED) {
            timer.resume();
            soundAction = TimerSoundAction.RESUME;
            message = LanguageText.tr("Timer fortgesetzt.", "Timer resumed.");
        } else {
            timer.start();
            soundAction = TimerSoundAction.START;
            message = LanguageText.tr("Timer gestartet.", "Timer started.");
        }
        // The snapshot is saved before the feedback, so the stored state matches what the player
        // is told.
        storage.save(timer.snapshot());
        TimerSounds.play(soundAction);
        send(client, message);
    }

    private static void safeReset(Minecraft client, LocalTimer timer, TimerStorage storage) {
        long now = System.currentTimeMillis();
        // Example: a press at 10,000 ms arms the reset until 13,000 ms. A second press at 12,500
        // resets the timer; a press at 13,001 only re-arms it.
        if (now > resetArmedUntilMillis) {
            resetArmedUntilMillis = now + 3_000L;
            send(client, LanguageText.tr(
                    "Reset bestätigen: Taste innerhalb von 3 Sekunden erneut drücken.",
                    "Confirm reset: press the key again within 3 seconds."));
            return;
        }
        // Disarms the reset, so a third quick press arms it again instead of resetting twice.
        resetArmedUntilMillis = 0L;
        timer.reset();
        storage.save(timer.snapshot());
        TimerSounds.play(TimerSoundAction.RESET);
        send(client, LanguageText.tr("Timer auf 00sek zurückgesetzt.", "Timer reset to 00s."));
    }

    private static void send(Minecraft client, String message) {
        // Without a player, for example before joining a world, the message is dropped.
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(message));
        }
    }
}
