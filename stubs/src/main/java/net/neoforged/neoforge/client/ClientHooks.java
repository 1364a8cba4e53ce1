// Stand-in for NeoForge's ClientHooks: posts the game events on NeoForge.EVENT_BUS when the stand-in client calls.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.LoaderHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class ClientHooks implements LoaderHooks {
    private final List<ModContainer> mods;
    private CommandDispatcher<CommandSourceStack> clientCommands;

    /** The list is filled by the loader once the mods are constructed. */
    public ClientHooks(List<ModContainer> mods) {
        this.mods = mods;
    }

    @Override
    public boolean clientCommand(String command) {
        // Client commands are registered once, on the first client command typed; NeoForge fires
        // RegisterClientCommandsEvent again each time the server sends its command tree.
        if (clientCommands == null) {
            clientCommands = new CommandDispatcher<>();
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        }
        return Minecraft.dispatch(clientCommands, command, new CommandSourceStack(null, null, 0));
    }

    @Override
    public void clientTick(Minecraft minecraft) {
        // Only the Post event is fired; NeoForge also posts ClientTickEvent.Pre before each tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // As with ticks, NeoForge fires RenderGuiEvent.Pre too.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }

    @Override
    public void systemChat(Component message) {
        NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, false));
    }

    @Override
    public void registerServerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void playerJoin(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void playerLeave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
    }

    /** The mod list's config button: the first mod that registered an IConfigScreenFactory. */
    @Override
    public Screen configScreen(Screen parent) {
        for (ModContainer mod : mods) {
            var factory = mod.getCustomExtension(IConfigScreenFactory.class);
            if (factory.isPresent()) return factory.get().createScreen(mod, parent);
        }
        return null;
    }
}
