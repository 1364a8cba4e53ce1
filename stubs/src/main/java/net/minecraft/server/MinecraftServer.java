// Stand-in for Minecraft's MinecraftServer: players, a command dispatcher and a task queue.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Path worldPath;
    private final WorldData worldData;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public MinecraftServer(Path worldPath, String levelName) {
        this.worldPath = worldPath;
        this.worldData = new WorldData(levelName);
        Minecraft.getInstance().hooks.registerServerCommands(dispatcher);
    }

    public void execute(Runnable task) {
        Minecraft.getInstance().execute(task);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** The player of this client, or null when it is not on this server. */
    public ServerPlayer localPlayer() {
        return players.stream().filter(ServerPlayer::isLocal).findFirst().orElse(null);
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        Minecraft.getInstance().hooks.playerJoin(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        Minecraft.getInstance().hooks.playerLeave(player);
    }

    /** Runs a command typed by a player; false when the server has no command of that name. */
    public boolean runCommand(ServerPlayer player, String command) {
        return Minecraft.dispatch(dispatcher, command, new CommandSourceStack(player, this, player.permissionLevel()));
    }

    /** Stand-in: players leave, then the server stops. */
    public void stop() {
        for (ServerPlayer player : new ArrayList<>(players)) removePlayer(player);
        Minecraft.getInstance().hooks.serverStopping(this);
    }
}
