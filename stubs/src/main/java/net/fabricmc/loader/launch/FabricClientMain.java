// Stand-in for Fabric Loader's client launch: reads fabric.mod.json, runs the entrypoints, then the console client.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.LoaderHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FabricClientMain {
    private FabricClientMain() {}

    public static void main(String[] args) throws IOException {
        Minecraft minecraft = launch();
        minecraft.runConsole(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Starts the client with every mod of the class path loaded, without the console. */
    public static Minecraft launch() {
        Hooks hooks = new Hooks();
        Minecraft minecraft = Minecraft.start(hooks);
        List<JsonObject> entrypoints = readEntrypoints();
        for (JsonObject mod : entrypoints) {
            for (Object main : create(mod, "main")) ((ModInitializer) main).onInitialize();
        }
        for (JsonObject mod : entrypoints) {
            for (Object client : create(mod, "client")) ((ClientModInitializer) client).onInitializeClient();
        }
        for (JsonObject mod : entrypoints) {
            for (Object menu : create(mod, "modmenu")) hooks.modMenus.add((ModMenuApi) menu);
        }
        // Fires once at launch, whereas Fabric API fires it each time the client receives the
        // server's command tree on joining.
        ClientCommandRegistrationCallback.EVENT.invoke(callback -> callback.register(hooks.clientCommands, new CommandBuildContext()));
        return minecraft;
    }

    /** The "entrypoints" object of each fabric.mod.json on the class path. */
    private static List<JsonObject> readEntrypoints() {
        List<JsonObject> result = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricClientMain.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    if (mod.has("entrypoints")) result.add(mod.getAsJsonObject("entrypoints"));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return result;
    }

    /** One new instance of each class named under the entrypoint key (a string, or an object with "value"). */
    private static List<Object> create(JsonObject entrypoints, String key) {
        List<Object> instances = new ArrayList<>();
        if (!entrypoints.has(key)) return instances;
        for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
            // Reads only the value, so a Class::member reference fails in Class.forName, and the
            // adapter key is ignored; Fabric Loader supports both.
            String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            try {
                instances.add(Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not create entrypoint " + name, exception);
            }
        }
        return instances;
    }

    /** Fires the Fabric events at the moments the stand-in client calls. */
    private static final class Hooks implements LoaderHooks {
        private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
        private final FabricClientCommandSource source = new FabricClientCommandSource();
        private final List<ModMenuApi> modMenus = new ArrayList<>();

        @Override public boolean clientCommand(String command) {
            return Minecraft.dispatch(clientCommands, command, source);
        }

        @Override public void clientTick(Minecraft minecraft) {
            ClientTickEvents.END_CLIENT_TICK.invoke(listener -> listener.onEndTick(minecraft));
        }

        @Override public void renderHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
            HudElementRegistry.render(graphics, deltaTracker);
        }

        @Override public void systemChat(Component message) {
            // Overlay is always false here; Fabric API passes true for action-bar messages.
            ClientReceiveMessageEvents.GAME.invoke(listener -> listener.onReceiveGameMessage(message, false));
        }

        @Override public void clientJoin(Minecraft minecraft) {
            ClientPlayConnectionEvents.JOIN.invoke(listener -> listener.onPlayReady(minecraft.getConnection(), minecraft));
        }

        @Override public void clientDisconnect(Minecraft minecraft) {
            ClientPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.onPlayDisconnect(minecraft.getConnection(), minecraft));
        }

        @Override public void registerServerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            CommandRegistrationCallback.EVENT.invoke(listener -> listener.register(dispatcher));
        }

        @Override public void playerJoin(ServerPlayer player) {
            ServerPlayConnectionEvents.JOIN.invoke(listener -> listener.onPlayReady(player.connection, player.getServer()));
        }

        @Override public void playerLeave(ServerPlayer player) {
            ServerPlayConnectionEvents.DISCONNECT.invoke(listener -> listener.onPlayDisconnect(player.connection, player.getServer()));
        }

        @Override public void serverStopping(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STOPPING.invoke(listener -> listener.onServerStopping(server));
        }

        @Override public Screen configScreen(Screen parent) {
            // Takes the first non-null screen of any mod, whereas Mod Menu keeps a factory for
            // each mod.
            for (ModMenuApi menu : modMenus) {
                Screen screen = menu.getModConfigScreenFactory().create(parent);
                if (screen != null) return screen;
            }
            return null;
        }
    }
}
