/*
 * Starts the client side of the mod by restoring a LocalTimer from the saved elapsed time and
 * state and loading the config. The same timer, storage and config objects go to the sync layer,
 * key mappings, commands and HUD renderer, so all of them act on one shared state. Each client
 * tick runs the world timer update between two sync hooks. A shutdown hook writes the timer and
 * config on exit.
 */
package de.eltetix.rainbowtimer.client;

import de.eltetix.rainbowtimer.command.TimerCommands;
import de.eltetix.rainbowtimer.compat.LegacyReflection;
import de.eltetix.rainbowtimer.config.TimerConfig;
import de.eltetix.rainbowtimer.fabric.FabricGlobalSync;
import de.eltetix.rainbowtimer.feature.AuxiliaryTimers;
import de.eltetix.rainbowtimer.input.RainbowTimerKeyMappings;
import de.eltetix.rainbowtimer.profile.WorldTimerManager;
import de.eltetix.rainbowtimer.render.TimerHudRenderer;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.SavedTimer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.resources.Identifier;

public final class RainbowTimerClient implements ClientModInitializer {
    public static final String MOD_ID = "rainbowtimer";

    private static LocalTimer timer;
    private static TimerStorage storage;
    private static TimerConfig config;
    private static WorldTimerManager worldTimers;

    /**
     * Loads the config on first use if startup has not set it yet; onInitializeClient later
     * replaces it with a fresh load, so a caller from before init may hold a different instance.
     */
    public static TimerConfig getConfig() {
        if (config == null) {
            config = TimerConfig.load();
        }
        return config;
    }

    @Override
    public void onInitializeClient() {
        storage = new TimerStorage();
        SavedTimer saved = storage.load();
        timer = new LocalTimer(saved.elapsedMillis(), saved.state());
        config = TimerConfig.load();
        worldTimers = new WorldTimerManager();
        AuxiliaryTimers.stopwatch();
        FabricGlobalSync.setupClient(timer, storage);

        // The world timer update sits between the before and after sync hooks, so every tick runs
        // all three in that order.
        LegacyReflection.registerClientTick(client -> {
            FabricGlobalSync.beforeClientTick(client);
            worldTimers.tick(client, timer, storage);
            FabricGlobalSync.afterClientTick(client);
        });

        RainbowTimerKeyMappings.initialize(timer, storage, config);
        TimerCommands.register(timer, storage, config);

        TimerHudRenderer renderer = new TimerHudRenderer(timer, config);
        // Drawn just before the chat layer, and skipped while the key mappings report the HUD as
        // hidden.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "timer"),
                (graphics, deltaTracker) -> {
                    if (!RainbowTimerKeyMappings.isHudHidden()) {
                        renderer.extractRenderState(graphics, deltaTracker);
                    }
                });

        // Runs on its own named thread at JVM shutdown, flushing the timer through the world
        // manager before saving the config.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            worldTimers.flush(timer, storage);
            config.save();
        }, "RainbowTimer-Save"));
    }
}
