/*
 * Records which accepted quests each player has chosen to track, as an ordered list of at most
 * LIMIT ids per player, stored under the world root. One instance per running server is created
 * when the server starts and dropped once it stops, and store looks it up. set rewrites the whole
 * file on each change and puts back the player's previous list if the write fails.
 */
package dev.ralvifen.spquests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Per-world HUD selection, bounded and kept separate from the quest state file. */
public final class QuestTracking {
    public static final int LIMIT = 16;
    public static final class Data {
        public int format = 1;
        public Map<String, List<String>> players = new HashMap<>();
    }
    /**
     * Keyed by server instance; only the lifecycle callbacks and store touch this map.
     */
    private static final Map<MinecraftServer, QuestTracking> STORES = new HashMap<>();
    private final Path file;
    private final Data data;

    public QuestTracking(Path file) throws IOException {
        this.file = file;
        try {
            // Any runtime failure while parsing or validating is wrapped as IOException by the
            // catch below.
            data = Files.exists(file) ? QuestCatalog.JSON.fromJson(Files.readString(file), Data.class) : new Data();
            if (data == null || data.format != 1 || data.players == null)
                throw new IOException("Invalid quest tracking data");
            for (var e : data.players.entrySet()) {
                UUID.fromString(e.getKey());
                var ids = e.getValue();
                // Rejects lists over LIMIT and lists with duplicates, whose set is smaller than
                // the list. Also rejects ids that are empty, longer than 64 characters, or use
                // anything other than lowercase letters, digits, underscore, colon and hyphen.
                if (ids == null || ids.size() > LIMIT || new HashSet<>(ids).size() != ids.size()
                    || ids.stream().anyMatch(id -> id == null || !id.matches("[a-z0-9_:-]{1,64}")))
                    throw new IOException("Invalid tracked quest IDs");
            }
        } catch (RuntimeException error) { throw new IOException("Cannot read quest tracking data", error); }
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTING.register(s -> {
            try {
                // A load failure throws from the starting callback, and nothing here writes to the
                // file.
                STORES.put(s, new QuestTracking(s.getWorldPath(LevelResource.ROOT).resolve("sp-quests-tracking.json")));
            } catch (IOException error) {
                throw new IllegalStateException("Cannot load quest HUD selection; original file preserved", error);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(STORES::remove);
    }
    public static QuestTracking store(MinecraftServer server) { return Objects.requireNonNull(STORES.get(server), "Quest tracking not loaded"); }
    public List<String> ids(UUID player) { return List.copyOf(data.players.getOrDefault(player.toString(), List.of())); }
    public void set(UUID player, String id, boolean tracked, Set<String> active) throws IOException {
        if (id == null || !id.matches("[a-z0-9_:-]{1,64}")) throw new IllegalArgumentException("Invalid quest ID");
        if (tracked && !active.contains(id)) throw new IllegalArgumentException("Accept an unfinished quest before tracking it");
        var before = data.players.get(player.toString());
        // Ids no longer in active are dropped on every call. Example: with tracked [a, b] and
        // active {b, c}, tracking c gives [b, c].
        var next = new ArrayList<String>(ids(player).stream().filter(active::contains).toList());
        if (tracked) { if (!next.contains(id)) next.add(id); }
        else next.remove(id);
        if (next.size() > LIMIT) throw new IllegalArgumentException("Track at most " + LIMIT + " quests at once");
        // An unchanged list skips the write.
        if (next.equals(ids(player))) return;
        // An empty list removes the player's entry instead of storing it.
        if (next.isEmpty()) data.players.remove(player.toString());
        else data.players.put(player.toString(), next);
        try { QuestStore.write(file, data); } catch (IOException error) {
            if (before == null) data.players.remove(player.toString());
            else data.players.put(player.toString(), before);
            throw error;
        }
    }
}
