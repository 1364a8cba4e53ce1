/*
 * Server-side entry point that connects NeoForge events to the global sync. Payload registration
 * arrives on the mod bus. Command registration, player login and logout, and server stop arrive on
 * the game bus, and each is forwarded to NeoForgeGlobalSync or its ReflectiveServerSync.
 */
package de.eltetix.rainbowtimer.neoforge;

import de.eltetix.rainbowtimer.sync.ReflectiveGlobalCommand;
import de.eltetix.rainbowtimer.sync.SyncReflection;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod(NeoForgeGlobalSyncMod.MOD_ID)
public final class NeoForgeGlobalSyncMod {
  public static final String MOD_ID = "rainbowtimer_sync";

  public NeoForgeGlobalSyncMod(IEventBus modBus) {
    // Payload registration is a mod-bus event. The @SubscribeEvent methods below are found by
    // registering this instance on the game bus.
    modBus.addListener(this::onRegisterPayloads);
    NeoForge.EVENT_BUS.register(this);
  }

  private void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
    // Uses the modern registration path only.
    NeoForgeGlobalSync.registerModern(event);
  }

  @SubscribeEvent
  public void onRegisterCommands(RegisterCommandsEvent event) {
    // The dispatcher is fetched reflectively and handed over with the shared server state.
    ReflectiveGlobalCommand.register(SyncReflection.invoke(event, new String[] {"getDispatcher"}), NeoForgeGlobalSync.server());
  }

  @SubscribeEvent
  public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
    // The entity is narrowed to a player through playerFrom, and a null result is not tracked.
    var player = SyncReflection.playerFrom(SyncReflection.invoke(event, new String[] {"getEntity"}));
    if (player != null) NeoForgeGlobalSync.server().playerJoined(player);
  }

  @SubscribeEvent
  public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    var player = SyncReflection.playerFrom(SyncReflection.invoke(event, new String[] {"getEntity"}));
    if (player != null) NeoForgeGlobalSync.server().playerLeft(player);
  }

  @SubscribeEvent
  public void onServerStopping(ServerStoppingEvent event) {
    // Lets the shared server state react to shutdown.
    NeoForgeGlobalSync.server().serverStopped();
  }
}
