/*
 * Client entry point that restores the saved timer, shares that one instance with the chat
 * commands and a HUD element drawn before the chat layer, and saves its snapshot at JVM shutdown.
 */
package de.eltetix.rainbowtimer.client;

import de.eltetix.rainbowtimer.command.TimerCommands;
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

    /**
     * Assigned once during client initialization, then read by the shutdown hook.
     */
    private static LocalTimer timer;
    private static TimerStorage storage;

    @Override
    public void onInitializeClient() {
        storage = new TimerStorage();
        SavedTimer saved = storage.load();
        // The timer resumes from the stored elapsed time and state instead of starting at zero.
        timer = new LocalTimer(saved.elapsedMillis(), saved.state());

        TimerCommands.register(timer, storage);
        TimerHudRenderer renderer = new TimerHudRenderer(timer);
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "timer"),
                renderer::extractRenderState
        );

        // Saving runs on its own thread during JVM shutdown; a forced kill skips shutdown hooks,
        // so no save happens then.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> storage.save(timer.snapshot()), "RainbowTimer-Save"));
    }
}
