// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl.Packet;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    @FunctionalInterface public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
    /**
     * Fabric's context also gives the player and a response sender.
     */
    public record Context(Minecraft client) {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }
    public static void send(CustomPacketPayload payload) {
        var connection = Minecraft.getInstance().connection;
        // Throws when the server announced no such channel, while Fabric's send makes no such
        // check.
        if (!connection.serverChannels().contains(payload.type().id())) throw new IllegalStateException("The server cannot receive " + payload.type().id());
        connection.serverbound().add(PayloadTypeRegistry.serverboundPlay().encode(payload));
    }
    /** The channels this client announces when it joins. */
    public static Set<Identifier> channels() { return Set.copyOf(RECEIVERS.keySet()); }

    @SuppressWarnings("unchecked")
    public static void receive(Packet packet) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(packet.type());
        var payload = PayloadTypeRegistry.clientboundPlay().decode(packet);
        if (handler != null) handler.receive(payload, new Context(Minecraft.getInstance()));
    }
}
