// Stand-in for Minecraft's play connection: one player's link to its client in this process, with a packet queue each way.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Set<Identifier> clientChannels, serverChannels = ServerPlayNetworking.channels();
    private final Deque<Packet> clientbound = new ArrayDeque<>(), serverbound = new ArrayDeque<>();

    public record Packet(Identifier type, byte[] data) {}

    public ServerGamePacketListenerImpl(ServerPlayer player, Set<Identifier> clientChannels) {
        this.player = player;
        this.clientChannels = Set.copyOf(clientChannels);
    }
    public Set<Identifier> clientChannels() { return clientChannels; }
    public Set<Identifier> serverChannels() { return serverChannels; }
    public Deque<Packet> clientbound() { return clientbound; }
    public Deque<Packet> serverbound() { return serverbound; }

    /** Hands queued packets to the other side, decoded there, until none is left. */
    public void deliver() {
        while (!clientbound.isEmpty() || !serverbound.isEmpty()) {
            if (!serverbound.isEmpty()) ServerPlayNetworking.receive(player, serverbound.poll());
            if (!clientbound.isEmpty()) ClientPlayNetworking.receive(clientbound.poll());
        }
    }
}
