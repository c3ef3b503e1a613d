/*
 * Receives quest-window and HUD snapshots from the server as JSON and keeps the latest of each in
 * static fields. It sends the player's window actions and tracking toggles back as JSON requests.
 * A window snapshot with open set shows a new QuestScreen; otherwise it refreshes a QuestScreen
 * that is already open. A HUD snapshot rebuilds an open QuestScreen, and each frame draws one line
 * per tracked entry with the HUD message below them. Because send and browse read view.token, a
 * window snapshot must have arrived before either is called.
 */
package dev.ralvifen.spquests.client;

import com.google.gson.Gson;

import dev.ralvifen.spquests.QuestHudNetwork;
import dev.ralvifen.spquests.QuestNetwork;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.Minecraft;

/** Client side: the quest window's view and requests, and the tracked quests on the HUD. */
public final class QuestClient implements ClientModInitializer {
    private static final Gson JSON = new Gson();
    /**
     * Null until the first window snapshot arrives; the view is replaced whole on each snapshot
     * rather than merged.
     */
    public static QuestNetwork.View view;
    /**
     * Starts empty, so the HUD draws nothing before the first HUD snapshot or after a disconnect
     * resets it.
     */
    private static QuestHudNetwork.View hud = new QuestHudNetwork.View(List.of(), "");

    @Override public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(QuestNetwork.Snapshot.TYPE, (packet, ctx) -> {
            view = JSON.fromJson(packet.json(), QuestNetwork.View.class);
            if (view.open) ctx.client().setScreen(new QuestScreen());
            else if (ctx.client().screen instanceof QuestScreen screen) screen.receive();
        });
        ClientPlayNetworking.registerGlobalReceiver(QuestHudNetwork.Snapshot.TYPE, (packet, ctx) -> {
            hud = JSON.fromJson(packet.json(), QuestHudNetwork.View.class);
            // Re-running init at the current size rebuilds the screen's widgets, so labels that
            // read tracked() follow the new list, as when Track turns into Untrack.
            if (ctx.client().screen instanceof QuestScreen screen) screen.init(ctx.client(), screen.width, screen.height);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> hud = new QuestHudNetwork.View(List.of(), ""));
        HudRenderCallback.EVENT.register((g, delta) -> {
            // Lines sit 11 pixels apart from y = 4: with two tracked quests they go at 4 and 15,
            // and the message goes at 26.
            var font = Minecraft.getInstance().font; int y = 4;
            for (QuestNetwork.Entry e : hud.entries()) {
                g.text(font, e.quest().name() + " " + e.progress() + "/" + e.quest().count(), 4, y, -1); y += 11;
            }
            if (!hud.message().isEmpty()) g.text(font, hud.message(), 4, y, -1191790);
        });
    }

    public static void send(String action, QuestNetwork.Entry entry) {
        // A null entry sends null id and signature, as a refresh does; for an accept, the
        // signature lets the server refuse a quest whose definition changed since it was shown.
        request(new QuestNetwork.Request(view.token, action, entry == null ? null : entry.quest().id(), entry == null ? null : entry.signature()));
    }
    /**
     * The tab travels in the id position and the page rides as an extra field; the server answers
     * with the page it actually shows.
     */
    public static void browse(String tab, int page) { request(new QuestNetwork.Request(view.token, "browse", tab, null, page)); }
    private static void request(QuestNetwork.Request request) { ClientPlayNetworking.send(new QuestNetwork.Action(JSON.toJson(request))); }

    public static boolean tracked(String id) { return hud.entries().stream().anyMatch(e -> e.quest().id().equals(id)); }
    public static void track(String id, boolean tracked) {
        // The HUD list changes only when the server's next HUD snapshot arrives, not here.
        ClientPlayNetworking.send(new QuestHudNetwork.Action(JSON.toJson(new QuestHudNetwork.Request(id, tracked))));
    }
}
