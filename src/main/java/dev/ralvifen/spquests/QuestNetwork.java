/*
 * Runs the server side of the quest window: open starts a per-player Session with a random token,
 * send builds a paged View of catalog and player quests as JSON, and handle applies client
 * requests. Only players with a session get snapshots; the tick handler flushes deferred browse
 * updates after 50 ms and otherwise refreshes each open window every 20 ticks. Sessions end on
 * close, on a failed send, on disconnect or when the server stops. Requests must echo the session
 * token, and actions other than browse and close share a 100 ms throttle.
 */
package dev.ralvifen.spquests;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class QuestNetwork {
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Snapshot.TYPE, Snapshot.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Action.TYPE, Action.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Action.TYPE, (packet, ctx) -> handle(ctx.player(), packet));
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> SESSIONS.remove(h.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> SESSIONS.clear());
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                var session = SESSIONS.get(p.getUUID());
                if (session == null) continue;
                // A deferred browse is sent once 50 ms have passed; while it still waits the
                // periodic branch may send, and the pending flag stays set.
                if (session.browsePending && System.nanoTime() - session.browseAt >= 50_000_000) {
                    session.browsePending = false;
                    session.browseAt = System.nanoTime();
                    send(p, false);
                } else if (s.getTickCount() % 20 == 0) send(p, false);
            }
        });
    }

    public static void open(ServerPlayer p) {
        if (!ServerPlayNetworking.canSend(p, Snapshot.TYPE)) {
            p.sendSystemMessage(Component.literal("Install matching SP Quests on the client for this window. Use /quests list for chat."));
            return;
        }
        // A new Session replaces any old one, resetting tab, page and message and issuing a new
        // token, so requests from an older window fail the token check.
        SESSIONS.put(p.getUUID(), new Session());
        send(p, true);
    }

    private static void send(ServerPlayer p, boolean open) {
        Session session = SESSIONS.get(p.getUUID());
        if (session == null || !ServerPlayNetworking.canSend(p, Snapshot.TYPE)) return;
        try {
            var states = SpQuests.store(p.level().getServer()).states(p.getUUID());
            // Catalog quests come first in catalog order; quests the player holds that are no
            // longer active are appended so they stay visible.
            var quests = new LinkedHashMap<>(SpQuests.catalog());
            for (var state : states.values()) quests.putIfAbsent(state.quest().id(), state.quest());
            var view = new View();
            view.token = session.token;
            view.open = open;
            view.canAct = p.isAlive() && !p.isCreative() && !p.isSpectator();
            view.message = session.message;
            view.currency = QuestEconomy.currency();
            view.currencyIcon = QuestEconomy.icon();
            view.economy = QuestEconomy.name();
            view.economyAvailable = QuestEconomy.available();
            // Only the view is overridden here; the session message stays for later sends.
            if (!view.canAct) view.message = "Quest actions require Survival or Adventure.";
            var all = new ArrayList<Entry>();
            var tabs = new LinkedHashSet<String>();
            // The empty tab is the overview of accepted, unclaimed quests and always comes first.
            tabs.add("");
            for (Quest q : quests.values()) {
                var state = states.get(q.id());
                // A held quest shows the copy stored in the player's state, not the current
                // catalog version.
                var frozen = state == null ? q : state.quest();
                tabs.add(frozen.tab());
                all.add(new Entry(frozen, state == null ? 0 : state.progress(), state != null,
                        state != null && state.claimed(), QuestWire.signature(frozen),
                        state == null ? Collections.nCopies(frozen.objectives().size(), 0) : state.progressByObjective()));
            }
            // A tab that no longer exists, for example after its last quest was removed, falls
            // back to the overview.
            if (!tabs.contains(session.tab)) session.tab = "";
            var filtered = all.stream().filter(e -> session.tab.isEmpty() ? e.accepted() && !e.claimed()
                                  : e.quest().tab().equals(session.tab))
                    .sorted(Comparator.comparingInt(e -> session.tab.isEmpty()
                            && e.progress() >= e.quest().count() ? 0 : 1)).toList();
            // Sixteen entries per page, rounded up with at least one page: 33 entries give
            // (33+15)/16 = 3 pages, none give 1.
            view.pageCount = Math.max(1, (filtered.size() + 15) / 16);
            // A stored page 72 with 33 entries clamps to page 2, whose sublist holds only entry
            // index 32.
            session.page = Math.clamp(session.page, 0, view.pageCount - 1);
            view.tabs = new ArrayList<>(tabs);
            view.tab = session.tab;
            view.page = session.page;
            view.entries.addAll(filtered.subList(Math.min(filtered.size(), session.page * 16),
                    Math.min(filtered.size(), session.page * 16 + 16)));
            ServerPlayNetworking.send(p, new Snapshot(QuestCatalog.JSON.toJson(view)));
        } catch (Exception e) {
            SpQuests.LOG.error("Cannot send quest window", e);
            // Dropping the session stops periodic resends of a failing view.
            SESSIONS.remove(p.getUUID());
            p.sendSystemMessage(Component.literal("Quest window unavailable. Use /quests list or check the server log."));
        }
    }

    public static void handle(ServerPlayer p, Action packet) {
        Session session = SESSIONS.get(p.getUUID());
        if (session == null) return;
        // Records whether this request used the 100 ms throttle, so the catch block applies it
        // only to requests that failed earlier.
        boolean passedGate = false;
        try {
            // Measured in UTF-8 bytes, matching the 2048-byte read limit of the Action codec.
            if (packet.json().getBytes(StandardCharsets.UTF_8).length > 2048)
                throw new IllegalArgumentException("Quest action too large");
            var r = QuestCatalog.JSON.fromJson(packet.json(), Request.class);
            if (r != null && session.token.equals(r.token()) && "close".equals(r.action())) {
                // Closing removes the session without a reply, ending periodic snapshots.
                SESSIONS.remove(p.getUUID());
                return;
            }
            if (r != null && session.token.equals(r.token()) && "browse".equals(r.action())) {
                if (r.id() == null || r.id().length() > 32) throw new IllegalArgumentException("Invalid category");
                session.tab = r.id();
                // The page is only bounded here; send clamps it again against the real page count.
                session.page = Math.clamp(r.page(), 0, 72);
                long now = System.nanoTime();
                // Browses within 50 ms of the last browse send only store tab and page; the tick
                // handler sends the latest later, so rapid clicks coalesce into one snapshot.
                if (now - session.browseAt < 50_000_000) {
                    session.browsePending = true;
                    return;
                }
                session.browseAt = now;
                send(p, false);
                return;
            }
            long now = System.nanoTime();
            // Other requests within 100 ms of the last accepted one are dropped without reply;
            // browse and close bypass this throttle.
            if (now - session.last < 100_000_000) return;
            session.last = now;
            passedGate = true;
            // A missing or stale token, such as from a window opened before the last open call,
            // gets an expiry notice instead of an action.
            if (r == null || !session.token.equals(r.token())) {
                session.message = "Menu expired. Refresh and retry.";
                send(p, false);
                return;
            }
            if ("refresh".equals(r.action())) {
                session.message = "";
                send(p, false);
                return;
            }
            if (!Set.of("accept", "claim", "submit", "abandon").contains(r.action())
                    || r.id() == null || r.id().length() > 64)
                throw new IllegalArgumentException("Invalid quest action");
            if (r.action().equals("accept")) {
                var q = SpQuests.catalog().get(r.id());
                // Accept needs the client to echo the signature of the catalog version it
                // displayed; a missing quest or changed signature shows a notice instead.
                if (q == null || !QuestWire.signature(q).equals(r.signature())) {
                    session.message = "Quest changed. Review its updated details before accepting.";
                    send(p, false);
                    return;
                }
            }
            // The string returned by SpQuests.action becomes the message shown on the following
            // send.
            session.message = SpQuests.action(p, r.action(), r.id());
        } catch (Exception e) {
            // Requests that threw before the gate, such as oversized or malformed JSON, are
            // throttled here too; one within 100 ms returns without sending.
            if (!passedGate) {
                long now = System.nanoTime();
                if (now - session.last < 100_000_000) return;
                session.last = now;
            }
            SpQuests.LOG.error("Rejected quest window action", e);
            session.message = "Action failed. Your quest remains available for retry.";
        }
        send(p, false);
    }

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.parse("sp_quests:snapshot_v3"));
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
        public static final Type<Action> TYPE = new Type<>(Identifier.parse("sp_quests:action_v3"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
            public Action decode(RegistryFriendlyByteBuf b) {
                return new Action(QuestWire.decode(b.readByteArray(2048)));
            }
            public void encode(RegistryFriendlyByteBuf b, Action p) {
                b.writeByteArray(QuestWire.action(p.json()));
            }
        };
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static final class View {
        public String token = "", message = "", tab = "", currency = "currency",
                currencyIcon = "minecraft:gold_nugget", economy = "Unavailable";
        public boolean open, canAct, economyAvailable;
        public int page, pageCount = 1;
        public List<String> tabs = new ArrayList<>();
        public List<Entry> entries = new ArrayList<>();
    }
    public record Entry(Quest quest, int progress, boolean accepted, boolean claimed,
                        String signature, List<Integer> progressByObjective) {
        /**
         * Claimed wins over all; an accepted quest at progress 5 of count 5 reports Ready, at 4 of
         * 5 In progress.
         */
        public String status() {
            return claimed ? "Completed" : !accepted ? "Available" :
                    progress >= quest.count() ? "Ready" : "In progress";
        }
    }
    public record Request(String token, String action, String id, String signature, int page) {
        /**
         * Shorter form for requests without a page, defaulting it to 0.
         */
        public Request(String token, String action, String id, String signature) {
            this(token, action, id, signature, 0);
        }
    }

    private static final class Session {
        /**
         * Random per-window token that every request must echo.
         */
        final String token = UUID.randomUUID().toString();
        String message = "", tab = "";
        int page;
        /**
         * last times the action throttle and browseAt the browse debounce, both in System.nanoTime
         * units.
         */
        long last, browseAt;
        boolean browsePending;
    }
}
