/*
 * Sends each player a HUD view of the quests they track and accepts track or untrack requests.
 * handle rate limits and parses a request, updates the tracking store with the player's unclaimed
 * quests as the allowed set, then calls send, which builds the view and skips it when its JSON
 * equals the last one sent. A tick handler calls send for every online player every 20 ticks, and
 * LAST and SENT are cleared per player on disconnect and entirely when the server stops.
 */
package dev.ralvifen.spquests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class QuestHudNetwork {
    /**
     * Nanosecond time of each player's last accepted tracking request, for the 150 ms limit in
     * handle.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Last JSON sent to each player; send compares against it to skip identical payloads.
     */
    private static final Map<UUID, String> SENT = new HashMap<>();

    private QuestHudNetwork() {}

    public static void register() {
        QuestTracking.register();
        PayloadTypeRegistry.clientboundPlay().register(Snapshot.TYPE, Snapshot.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Action.TYPE, Action.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Action.TYPE, (packet, ctx) -> handle(ctx.player(), packet));
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Periodic sends carry an empty message, so a confirmation is replaced at the next
            // resend, at most 20 ticks later.
            if (s.getTickCount() % 20 != 0) return;
            for (ServerPlayer p : s.getPlayerList().getPlayers()) send(p, "");
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            LAST.remove(h.player.getUUID());
            SENT.remove(h.player.getUUID());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            LAST.clear();
            SENT.clear();
        });
    }

    /**
     * IDs of quests the player holds a state for that are not yet claimed; handle passes them as
     * the trackable set.
     */
    public static Set<String> active(ServerPlayer p) {
        var result = new HashSet<String>();
        for (var e : SpQuests.store(p.level().getServer()).states(p.getUUID()).entrySet())
            if (!e.getValue().claimed()) result.add(e.getKey());
        return result;
    }

    public static void handle(ServerPlayer p, Action packet) {
        // The maps here are HashMaps shared with tick and disconnect handlers, so requests off the
        // server thread are refused.
        if (!p.level().getServer().isSameThread())
            throw new IllegalStateException("Use quest tracking on the server thread");
        long now = System.nanoTime();
        // Requests within 150 ms of the last accepted one are dropped with no reply.
        if (now - LAST.getOrDefault(p.getUUID(), 0L) < 150_000_000) return;
        LAST.put(p.getUUID(), now);
        try {
            // Its return value is unused; any exception it throws is caught below and answered
            // with the failure message.
            QuestWire.action(packet.json());
            var request = QuestCatalog.JSON.fromJson(packet.json(), Request.class);
            // Gson yields null for empty input, so an empty payload takes the same failure path.
            if (request == null) throw new IllegalArgumentException("Invalid tracking request");
            QuestTracking.store(p.level().getServer())
                    .set(p.getUUID(), request.id(), request.tracked(), active(p));
            send(p, request.tracked() ? "Quest tracked on HUD." : "Quest removed from HUD.");
        } catch (Exception error) {
            send(p, "Could not change tracked quests. Accept the quest first, check the tracking limit, or retry.");
            SpQuests.LOG.warn("Rejected quest HUD selection: {}", error.toString());
        }
    }

    public static void send(ServerPlayer p, String message) {
        if (!ServerPlayNetworking.canSend(p, Snapshot.TYPE)) return;
        var states = SpQuests.store(p.level().getServer()).states(p.getUUID());
        var entries = new ArrayList<QuestNetwork.Entry>();
        // Only tracked IDs whose state exists and is unclaimed produce entries, marked accepted
        // and unclaimed with an empty signature.
        for (String id : QuestTracking.store(p.level().getServer()).ids(p.getUUID())) {
            var state = states.get(id);
            if (state != null && !state.claimed()) entries.add(new QuestNetwork.Entry(state.quest(),
                    state.progress(), true, false, "", state.progressByObjective()));
        }
        String json = QuestCatalog.JSON.toJson(new View(entries, message));
        // Since the message is part of the JSON, a repeated confirmation with nothing else changed
        // sends nothing the second time.
        if (json.equals(SENT.get(p.getUUID()))) return;
        SENT.put(p.getUUID(), json);
        ServerPlayNetworking.send(p, new Snapshot(json));
    }

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.parse("sp_quests:hud_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = new StreamCodec<>() {
            public Snapshot decode(RegistryFriendlyByteBuf b) {
                return new Snapshot(QuestWire.decode(b.readByteArray(QuestWire.MAX_PACKET)));
            }
            public void encode(RegistryFriendlyByteBuf b, Snapshot p) {
                b.writeByteArray(QuestWire.encode(p.json()));
            }
        };
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Action(String json) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Identifier.parse("sp_quests:track_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            public Action decode(RegistryFriendlyByteBuf b) {
                // Incoming tracking requests are read with a 2048-byte cap.
                return new Action(QuestWire.decode(b.readByteArray(2048)));
            }
            public void encode(RegistryFriendlyByteBuf b, Action p) {
                b.writeByteArray(QuestWire.action(p.json()));
            }
        };
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Request(String id, boolean tracked) {}
    public record View(List<QuestNetwork.Entry> entries, String message) {}
}
