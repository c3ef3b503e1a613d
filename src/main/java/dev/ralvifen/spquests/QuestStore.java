/*
 * Keeps each player's accepted quests and their per-objective progress in one JSON file, loaded
 * once in the constructor and rewritten in full after every change. Every mutator edits the
 * in-memory map and then saves. If the save fails, it puts back the player's prior account before
 * rethrowing, so memory matches the last written file. A format 1 file is accepted and raised to
 * format 2 in memory, and the first save copies it to a ".pre-v2" sibling before overwriting it.
 * Submitting and claiming take caller-supplied effects that run alongside the state change, and a
 * restore effect runs when anything after them fails.
 */
package dev.ralvifen.spquests;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class QuestStore {
    private final Path file;
    private final Data data;
    private boolean backupNeeded;

    /**
     * Immutable snapshot of one quest for one player. progress always equals the sum of
     * progressByObjective, each entry stays within 0 and its objective's count, and claimed
     * requires full progress.
     */
    public record State(Quest quest, int progress, boolean claimed, List<Integer> progressByObjective) {
        public State { Objects.requireNonNull(quest); // Data without per-objective progress is derived from the total.
            if (progressByObjective == null) {
                // Example: objectives with counts 3 and 5 and a total of 8 give [3, 5], and a
                // total of 0 gives [0, 0]. A total of 4 cannot be split and is rejected.
                if (quest.objectives().size() == 1) progressByObjective = List.of(progress);
                else if (progress == 0) progressByObjective = Collections.nCopies(quest.objectives().size(), 0);
                else if (progress == quest.count()) progressByObjective = quest.objectives().stream().map(Quest.Objective::count).toList();
                else throw new IllegalArgumentException("Missing objective progress");
            }
            // List.copyOf stores an unmodifiable list and throws on null elements.
            progressByObjective = List.copyOf(progressByObjective);
            if (progressByObjective.size() != quest.objectives().size()) throw new IllegalArgumentException("Invalid progress length");
            for (int i = 0; i < progressByObjective.size(); i++)
                if (progressByObjective.get(i) < 0 || progressByObjective.get(i) > quest.objectives().get(i).count())
                    throw new IllegalArgumentException("Invalid objective progress");
            if (progress != progressByObjective.stream().mapToInt(Integer::intValue).sum()
                || (claimed && progress != quest.count()))
                throw new IllegalArgumentException("Invalid quest progress");
        }
        public State(Quest quest, int progress, boolean claimed) {
            this(quest, progress, claimed, null);
        }
        /**
         * Ready means every objective is complete and the reward has not been taken yet.
         */
        public boolean ready() { return progress == quest.count() && !claimed; }
    }
    /**
     * This is the Gson-mapped file root: players maps a player UUID string to that player's quest
     * ids, each mapped to its State.
     */
    public static final class Data {
        // v2 adds objective arrays; v1 remains readable for one-time additive migration.
        public int format = 2; public Map<String, Map<String, State>> players = new HashMap<>();
    }
    /**
     * Payment receives the reward amount, the effect to run on success and the rollback; its
     * boolean becomes the claim result.
     */
    @FunctionalInterface public interface Payment { boolean pay(long amount, Effect effect, Effect rollback) throws Exception; }
    @FunctionalInterface public interface Effect { void run() throws Exception; }

    public QuestStore(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            var root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // Only formats 1 and 2 with a players field pass; anything else fails before Gson
            // mapping.
            if (!root.has("format") || !Set.of(1, 2).contains(root.get("format").getAsInt()) || !root.has("players"))
                throw new IOException("Invalid quest data");
            data = QuestCatalog.JSON.fromJson(root, Data.class);
            // Only a format 1 file schedules the one-time backup that the next save performs.
            backupNeeded = root.get("format").getAsInt() == 1;
        } else data = new Data();
        // The format is raised in memory so the next save writes version 2.
        data.format = 2;
        if (data.players == null) throw new IOException("Missing quest accounts");
        for (var player : data.players.entrySet()) {
            // A key that is not a UUID throws IllegalArgumentException and aborts the load.
            UUID.fromString(player.getKey());
            // Each account holds at most 1024 quests, the same bound that accept enforces.
            if (player.getValue() == null || player.getValue().size() > 1024)
                throw new IOException("Invalid quest account");
            for (var e : player.getValue().entrySet())
                if (e.getValue() == null || !e.getKey().equals(e.getValue().quest().id()))
                    throw new IOException("Invalid quest key");
        }
        // A new store writes an empty file right away.
        if (!Files.exists(file)) save();
    }

    public Map<String, State> states(UUID player) {
        // Returns a read-only copy, so callers cannot change stored state through it and later
        // edits do not appear in it.
        return Collections.unmodifiableMap(new LinkedHashMap<>(
            data.players.getOrDefault(player.toString(), Map.of())));
    }
    public State state(UUID player, String id) {
        return data.players.getOrDefault(player.toString(), Map.of()).get(id);
    }
    /**
     * Returns false for a quest the player already holds, claimed or not, and for a player at the
     * 1024 cap.
     */
    public boolean accept(UUID player, Quest quest) throws IOException {
        if (state(player, quest.id()) != null) return false;
        if (states(player).size() >= 1024) return false;
        put(player, quest.id(), new State(quest, 0, false));
        return true;
    }
    /** Removes only unfinished quests that are not yet claimable. */
    public boolean abandon(UUID player, String id) throws IOException {
        var state = state(player, id);
        if (state == null || state.claimed() || state.ready()) return false;
        // Passing null to put removes the entry instead of storing null.
        put(player, id, null);
        return true;
    }
    public void progress(UUID player, Quest.Type type, String target, int amount) throws IOException {
        // SUBMIT objectives advance only through submit.
        if (amount < 1 || type == Quest.Type.SUBMIT) throw new IllegalArgumentException("Invalid progress event");
        // This snapshot of the account, taken before the in-place updates below, restores it if
        // saving fails.
        var before = new HashMap<String, State>(states(player));
        var account = data.players.get(player.toString());
        // A player with no accepted quests has nothing to advance, and nothing is written.
        if (account == null) return;
        boolean changed = false;
        for (var entry : account.entrySet()) {
            var state = entry.getValue(); var q = state.quest();
            if (state.claimed()) continue;
            var values = new ArrayList<>(state.progressByObjective());
            boolean advanced = false;
            for (int i = 0; i < q.objectives().size(); i++) {
                var o = q.objectives().get(i);
                // Every matching objective in every unclaimed quest advances, so one event can
                // move several quests at once.
                if (o.type() == type && o.target().equals(target) && values.get(i) < o.count()) {
                    // The long sum avoids int overflow, and the result is capped at the objective
                    // count: a count of 10, a current value of 8 and an amount of 5 give 10.
                    values.set(i, (int) Math.min(o.count(), (long) values.get(i) + amount));
                    advanced = true;
                }
            }
            if (advanced) {
                // Replacing the value through the entry is not a structural change, so the
                // iteration can continue.
                entry.setValue(state(q, values, false));
                changed = true;
            }
        }
        if (changed) {
            try { save(); } catch (IOException e) {
            data.players.put(player.toString(), before); throw e; }
        }
    }
    public boolean submit(UUID player, String id, int amount, Effect consume, Effect restore) throws Exception {
        return submit(player, id, 0, amount, consume, restore);
    }
    public boolean submit(UUID player, String id, int objective, int amount, Effect consume, Effect restore) throws Exception {
        var before = state(player, id);
        // Unknown or claimed quests, out-of-range objective indexes, non-SUBMIT objectives and
        // amounts beyond the objective's remaining count all return false without running consume.
        if (before == null || before.claimed() || objective < 0 || objective >= before.quest().objectives().size()) return false;
        var o = before.quest().objectives().get(objective);
        if (o.type() != Quest.Type.SUBMIT || amount < 1
            || amount > o.count() - before.progressByObjective().get(objective)) return false;
        var values = new ArrayList<>(before.progressByObjective());
        values.set(objective, values.get(objective) + amount);
        var next = state(before.quest(), values, false);
        // consume runs before the state is saved. If consume or the save throws, restore runs and
        // the original exception is rethrown, with any restore failure attached as suppressed.
        try { consume.run(); put(player, id, next); return true; } catch (Exception e) {
            try { restore.run(); } catch (Exception rollback) { e.addSuppressed(rollback); } throw e;
        }
    }
    public boolean claim(UUID player, String id, Payment payment) throws Exception { return claim(player, id, payment, () -> {}, () -> {}); }
    public boolean claim(UUID player, String id, Payment payment, Effect grant, Effect restore) throws Exception {
        var before = state(player, id);
        // Payment is attempted only for a ready quest. The success effect grants, then saves the
        // quest as claimed, and restores if either step throws; the rollback restores and saves
        // the unclaimed state again.
        return before != null && before.ready() && payment.pay(before.quest().reward(), () -> {
            try { grant.run(); put(player, id, state(before.quest(), before.progressByObjective(), true)); }
            catch (Exception e) {
                try { restore.run(); } catch (Exception rollback) { e.addSuppressed(rollback); } throw e;
            }
        }, () -> { restore.run(); put(player, id, before); });
    }
    /**
     * Rebuilds a State whose total is the sum of the per-objective values.
     */
    private static State state(Quest q, List<Integer> values, boolean claimed) {
        return new State(q, values.stream().mapToInt(Integer::intValue).sum(), claimed, values);
    }
    /**
     * Returns the union of quest ids held by any player.
     */
    public Set<String> knownQuestIds() {
        var ids = new HashSet<String>();
        for (var account : data.players.values()) ids.addAll(account.keySet());
        return Collections.unmodifiableSet(ids);
    }
    private void put(UUID player, String id, State state) throws IOException {
        var oldAccount = data.players.get(player.toString());
        // Holds a copy of the account before editing, or null when the player had none, so a
        // failed save can also remove a newly created account.
        var before = oldAccount == null ? null : new HashMap<>(oldAccount);
        var account = data.players.computeIfAbsent(player.toString(), k -> new HashMap<>());
        if (state == null) account.remove(id);
        else account.put(id, state);
        try { save(); } catch (IOException e) { if (before == null) data.players.remove(player.toString());
            else data.players.put(player.toString(), before); throw e; }
    }
    /**
     * backupNeeded is cleared only after backupV1 returns, so a failed backup is retried on the
     * next save and that save's data write is skipped.
     */
    public void save() throws IOException { if (backupNeeded) { backupV1(file); backupNeeded = false; }
        write(file, data);
    }
    static void backupV1(Path file) throws IOException {
        // Parse errors and a missing format field surface as IOException through the catch below.
        try {
        // This reads the file on disk, not memory; a file already saved as format 2 is left alone.
        if (!Files.isRegularFile(file) || JsonParser.parseString(Files.readString(file))
            .getAsJsonObject().get("format").getAsInt() != 1) return;
        var backup = file.resolveSibling(file.getFileName() + ".pre-v2");
        // An existing backup is never overwritten, and a path that exists but is not a regular
        // file is an error.
        if (!Files.exists(backup)) Files.copy(file, backup);
        else if (!Files.isRegularFile(backup)) throw new IOException("Invalid migration backup path");
        } catch (RuntimeException e) { throw new IOException("Cannot inspect legacy quest file", e); }
    }
    static void write(Path file, Object value) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        var temp = file.resolveSibling(file.getFileName() + ".tmp");
        // The full JSON goes to a ".tmp" sibling first and is then moved over the target,
        // atomically where the file system allows, so a failed write leaves the previous file in
        // place.
        Files.writeString(temp, QuestCatalog.JSON.toJson(value));
        try { Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
    }
}
