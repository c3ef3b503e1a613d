// Stand-in for Fabric API's ServerPlayNetworking: the server's payload receivers and sending to one player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl.Packet;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    @FunctionalInterface public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
    public record Context(ServerPlayer player) {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }
    /** True only when the player's client announced a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.clientChannels().contains(type.id());
    }
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.clientbound().add(PayloadTypeRegistry.clientboundPlay().encode(payload));
    }
    /** The channels the server announces to a joining client. */
    public static Set<Identifier> channels() { return Set.copyOf(RECEIVERS.keySet()); }

    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Packet packet) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(packet.type());
        var payload = PayloadTypeRegistry.serverboundPlay().decode(packet);
        if (handler != null) handler.receive(payload, new Context(player));
    }
}
