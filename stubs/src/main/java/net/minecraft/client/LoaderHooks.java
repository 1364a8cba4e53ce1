// Stand-in only (no Minecraft counterpart): how a stand-in loader (Fabric or NeoForge) plugs its
// events into the stand-in client and integrated server.
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public interface LoaderHooks {
    /** Runs a typed client command (without "/"); false when no client command has its first word. */
    default boolean clientCommand(String command) { return false; }

    default void clientTick(Minecraft minecraft) {}

    default void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}

    default void systemChat(Component message) {}

    default void clientJoin(Minecraft minecraft) {}

    default void clientDisconnect(Minecraft minecraft) {}

    default void registerServerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {}

    default void playerJoin(ServerPlayer player) {}

    default void playerLeave(ServerPlayer player) {}

    default void serverStopping(MinecraftServer server) {}

    /** The mod's config screen as the loader's mod list opens it, or null. */
    default Screen configScreen(Screen parent) { return null; }
}
