/*
 * Client-only entry point that owns one timer, its storage and its HUD for the whole session. The
 * timer is restored from storage during class loading. The constructor wires key mappings,
 * game-bus listeners, the global sync client, the config screen and a shutdown save. Each client
 * tick runs the sync hooks around the world-timer tick, then key handling, then any pending
 * config-screen open.
 */
package de.eltetix.rainbowtimer.neoforge;

import de.eltetix.rainbowtimer.command.TimerCommands;
import de.eltetix.rainbowtimer.config.NeoTimerConfig;
import de.eltetix.rainbowtimer.config.RainbowTimerNeoConfigSection;
import de.eltetix.rainbowtimer.feature.AuxiliaryTimers;
import de.eltetix.rainbowtimer.input.NeoKeyMappings;
import de.eltetix.rainbowtimer.integration.OpsuchtOnlineTimeSync;
import de.eltetix.rainbowtimer.profile.WorldTimerManager;
import de.eltetix.rainbowtimer.render.TimerHudRenderer;
import de.eltetix.rainbowtimer.storage.TimerStorage;
import de.eltetix.rainbowtimer.timer.LocalTimer;
import de.eltetix.rainbowtimer.timer.SavedTimer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = RainbowTimerNeoForge.MOD_ID, dist = Dist.CLIENT)
public final class RainbowTimerNeoForge {
    public static final String MOD_ID = "rainbowtimer";
    public static final String VERSION = "1.7.6";
    private static final TimerStorage STORAGE = new TimerStorage();
    /**
     * Static fields initialize in order, so the saved state is loaded before the timer is built
     * from its elapsed time and state.
     */
    private static final SavedTimer SAVED = STORAGE.load();
    private static final LocalTimer TIMER = new LocalTimer(SAVED.elapsedMillis(), SAVED.state());
    private static final TimerHudRenderer HUD = new TimerHudRenderer(TIMER);
    private static final WorldTimerManager WORLD_TIMERS = new WorldTimerManager();
    private static ModContainer modContainer;
    /**
     * Ticks left before a requested config screen opens; zero or less means none is pending.
     */
    private static int configDelayTicks;

    public RainbowTimerNeoForge(IEventBus modBus, ModContainer container) {
        modContainer = container;
        modBus.addListener(NeoKeyMappings::register);
        NeoForge.EVENT_BUS.register(new ClientEvents());
        AuxiliaryTimers.stopwatch();
        // Sync receives the same timer and storage instances that the commands, HUD and chat
        // parsing use.
        NeoForgeGlobalSync.setupClient(TIMER, STORAGE);
        container.registerConfig(ModConfig.Type.CLIENT, NeoTimerConfig.SPEC, "rainbowtimer-client.toml");
        container.registerExtensionPoint(IConfigScreenFactory.class, RainbowTimerNeoForge::createConfigScreen);

        // Runs on a separate thread at JVM shutdown and saves the timer snapshot and the auxiliary
        // timers.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            STORAGE.save(TIMER.snapshot());
            AuxiliaryTimers.save();
        }, "RainbowTimer-Save"));
    }

    public static void requestConfigScreen() {
        // With 2, the first tick lowers it to 1 and the second lowers it to 0 and opens the
        // screen.
        configDelayTicks = 2;
    }

    public static void openConfigFromKey() {
        // This is a no-op until the constructor has stored the container.
        if (modContainer == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(createConfigScreen(modContainer, minecraft.screen));
    }

    private static ConfigurationScreen createConfigScreen(ModContainer container, Screen screen) {
        return new ConfigurationScreen(container, screen,
            (configScreen, type, config, title) -> new RainbowTimerNeoConfigSection(configScreen, type, config, title));
    }

    public static final class ClientEvents {
        @SubscribeEvent
        public void onRegisterClientCommands(RegisterClientCommandsEvent event) {
            TimerCommands.register(event, TIMER, STORAGE);
        }

        @SubscribeEvent
        public void onRenderGui(RenderGuiEvent.Post event) {
            // The HUD is skipped while the key mapping reports it hidden.
            if (!NeoKeyMappings.isHudHidden()) HUD.render(event);
        }

        @SubscribeEvent
        public void onSystemChat(ClientChatReceivedEvent.System event) {
            // Overlay (action bar) messages are ignored, so only regular system chat is parsed.
            if (event.isOverlay() || event.getMessage() == null) return;
            OpsuchtOnlineTimeSync.handle(event.getMessage().getString(), TIMER, STORAGE);
        }

        @SubscribeEvent
        public void onClientTick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            // The sync hooks bracket the world-timer tick, so the after hook sees whatever that
            // tick changed.
            NeoForgeGlobalSync.beforeClientTick(minecraft);
            WORLD_TIMERS.tick(minecraft, TIMER, STORAGE);
            NeoForgeGlobalSync.afterClientTick(minecraft);
            NeoKeyMappings.handleTick(minecraft, TIMER, STORAGE);
            // Counts down a requested config screen so it opens after the current screen has closed
            if (configDelayTicks <= 0) return;
            configDelayTicks--;
            // The current screen becomes the parent of the config screen.
            if (configDelayTicks <= 0 && modContainer != null) {
                minecraft.setScreen(createConfigScreen(modContainer, minecraft.screen));
            }
        }
    }
}
