// Stand-in for NeoForge's PacketDistributor: sends payloads from the server to a player.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Hands the first payload and then each further one, in order, to the in-memory NetworkRegistry
 * for one player.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToPlayer(player, more);
    }
}
