/*
 * Tests the rules without the game host: Quest validation and the fields derived from the
 * single-objective constructor, catalog validation and id allocation, QuestStore's capped progress
 * with rollback on a failed effect or save, tracking limits and file checks, and QuestWire's byte
 * limits and UTF-8 checks. File-based tests work in a JUnit temporary folder.
 */
package dev.ralvifen.spquests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import static dev.ralvifen.spquests.Quest.RewardType.*;
import static dev.ralvifen.spquests.Quest.Type.*;
import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: definitions, catalog, store, tracking and the wire. */
class RulesTest {
    @TempDir Path dir;
    final UUID player = UUID.randomUUID();
    /**
     * Listed twice in one invalid definition below to test duplicate objectives.
     */
    static final Quest.Objective PIG = new Quest.Objective(KILL, "minecraft:pig", 2);

    @Test void questsDeriveVersionOneFieldsAndRefuseInvalidDefinitions() {
        // The six-argument form yields one objective, one COINS reward of 25 and the Daily tab.
        var v1 = new Quest("pig_hunt", "Pigs", KILL, "minecraft:pig", 4, 25);
        assertEquals(List.of(new Quest.Objective(KILL, "minecraft:pig", 4)), v1.objectives());
        assertEquals(List.of(new Quest.Reward(COINS, "", 25)), v1.rewards());
        assertEquals("Daily", v1.tab());
        var mixed = new Quest("mixed", "Mixed", "Mining", null, List.of(new Quest.Objective(MINE, "minecraft:stone", 3),
            new Quest.Objective(SUBMIT, "minecraft:coal", 2)), List.of(new Quest.Reward(COINS, null, 5), new Quest.Reward(XP, null, 7)));
        // type comes from the first objective, count sums the objectives (3 + 2 = 5) and reward is
        // the COINS amount 5, not the XP 7.
        assertEquals(List.of(MINE, 5, 5L), List.of(mixed.type(), mixed.count(), mixed.reward()));
        // Refused in turn: an uppercase id, a blank name, a target without namespace, a zero
        // count, duplicate objectives, no objectives, two 600,000 XP rewards, 4,097 items and
        // negative coins.
        List<Executable> invalid = List.of(
            () -> new Quest("Pig", "Pigs", KILL, "minecraft:pig", 1, 0),
            () -> new Quest("pig", " ", KILL, "minecraft:pig", 1, 0),
            () -> new Quest("pig", "Pigs", KILL, "pig", 1, 0),
            () -> new Quest("pig", "Pigs", KILL, "minecraft:pig", 0, 0),
            () -> new Quest("pig", "Pigs", "Farm", null, List.of(PIG, PIG), List.of(new Quest.Reward(XP, null, 1))),
            () -> new Quest("pig", "Pigs", "Farm", null, List.of(), List.of(new Quest.Reward(XP, null, 1))),
            () -> new Quest("pig", "Pigs", "Farm", null, List.of(PIG), List.of(new Quest.Reward(XP, null, 600_000), new Quest.Reward(RPG_XP, null, 600_000))),
            () -> new Quest.Reward(ITEM, "minecraft:torch", 4_097),
            () -> new Quest.Reward(COINS, null, -1));
        for (Executable e : invalid) assertThrows(IllegalArgumentException.class, e);
    }

    @Test void catalogRefusesBrokenDocumentsAndAllocatesUnusedIds() throws Exception {
        var duplicate = new QuestCatalog.Document();
        duplicate.quests.add(StarterQuests.all().getFirst());
        var unknownDisabled = new QuestCatalog.Document();
        unknownDisabled.disabled.add("nothing");
        var padded = new QuestCatalog.Document();
        padded.categories.add(" Farm");
        // A new Document already holds the starter quests, so adding the first one again is a
        // duplicate; the other two refuse an unknown disabled id and a category with a leading
        // space.
        for (var doc : List.of(duplicate, unknownDisabled, padded)) assertThrows(IOException.class, () -> QuestCatalog.validate(doc));
        Path file = dir.resolve("quests.json");
        Files.writeString(file, "{\"format\":3,\"quests\":[]}");
        // read also refuses an unsupported format number.
        assertThrows(IOException.class, () -> QuestCatalog.read(file));

        var doc = new QuestCatalog.Document();
        doc.disabled.add("cow_hunt");
        assertFalse(QuestCatalog.active(doc).containsKey("cow_hunt"));
        doc.nextQuestNumber = 2;
        // With the counter at 2 and quest_000002 taken, allocation skips to quest_000003 and
        // leaves the counter at 4.
        assertEquals("quest_000003", QuestCatalog.allocateId(doc, Set.of("quest_000002")));
        assertEquals(4, doc.nextQuestNumber);
        doc.quests.removeIf(q -> q.id().equals("sheep_hunt"));
        // Ids in the given set are not restored: with sheep_hunt listed none are added, with an
        // empty set the one missing quest is added.
        assertEquals(0, StarterQuests.addMissing(doc, Set.of("sheep_hunt")));
        assertEquals(1, StarterQuests.addMissing(doc, Set.of()));
    }

    @Test void storeCapsProgressAndRollsBackFailedEffectsAndSaves() throws Exception {
        Path file = dir.resolve("world.json");
        var store = new QuestStore(file);
        Quest furnace = StarterQuests.all().get(2);
        assertTrue(store.accept(player, furnace));
        // Objective 0 needs 8, so submitting 9 is refused.
        assertFalse(store.submit(player, "furnace_supplies", 0, 9, () -> {}, () -> {}));
        // SUBMIT objectives advance only through submit, never through progress events.
        assertThrows(IllegalArgumentException.class, () -> store.progress(player, SUBMIT, "minecraft:coal", 1));
        boolean[] restored = {false};
        // A failing consume step runs the restore callback and leaves progress at 0.
        assertThrows(IllegalStateException.class, () -> store.submit(player, "furnace_supplies", 0, 8,
            () -> { throw new IllegalStateException("consume"); }, () -> restored[0] = true));
        assertTrue(restored[0]);
        assertEquals(0, store.state(player, "furnace_supplies").progress());
        assertTrue(store.submit(player, "furnace_supplies", 0, 8, () -> {}, () -> {}));
        assertTrue(store.submit(player, "furnace_supplies", 1, 5, () -> {}, () -> {}));

        // A grant that reports false makes the claim fail.
        assertFalse(store.claim(player, "furnace_supplies", (amount, effect, rollback) -> false));
        restored[0] = false;
        assertThrows(IllegalStateException.class, () -> store.claim(player, "furnace_supplies", (amount, effect, rollback) -> { effect.run(); return true; },
            () -> { throw new IllegalStateException("grant"); }, () -> restored[0] = true));
        assertTrue(restored[0]);
        // The blocked .tmp path makes the save throw, and the quest stays ready both in memory and
        // in a fresh store read from disk.
        Files.createDirectories(dir.resolve("world.json.tmp"));
        assertThrows(IOException.class, () -> store.claim(player, "furnace_supplies", (amount, effect, rollback) -> { effect.run(); return true; }));
        assertTrue(store.state(player, "furnace_supplies").ready());
        assertTrue(new QuestStore(file).state(player, "furnace_supplies").ready());

        // A record stored under a key that differs from its quest id makes loading fail.
        Files.writeString(file, Files.readString(file).replace("\"furnace_supplies\": {", "\"other_key\": {"));
        assertThrows(IOException.class, () -> new QuestStore(file));
    }

    @Test void trackingKeepsAtMostSixteenAcceptedQuestsAndRefusesBadFiles() throws Exception {
        Path file = dir.resolve("tracking.json");
        var tracking = new QuestTracking(file);
        Set<String> active = IntStream.range(0, 17).mapToObj(i -> "q" + i).collect(Collectors.toSet());
        for (int i = 0; i < 16; i++) tracking.set(player, "q" + i, true, active);
        // Sixteen tracked quests is the cap, and an id missing from the active set is refused.
        assertThrows(IllegalArgumentException.class, () -> tracking.set(player, "q16", true, active));
        assertThrows(IllegalArgumentException.class, () -> tracking.set(player, "unknown", true, active));
        tracking.set(player, "q16", true, Set.of("q16"));
        // Setting with only q16 active drops the sixteen others, so the reloaded file tracks just
        // q16.
        assertEquals(List.of("q16"), new QuestTracking(file).ids(player));
        Files.writeString(file, "{\"format\":1,\"players\":{\"" + player + "\":[\"a\",\"a\"]}}");
        assertThrows(IOException.class, () -> new QuestTracking(file));
    }

    @Test void wireBoundsPacketsAndRefusesMalformedUtf8() {
        assertEquals("Größe", QuestWire.decode(QuestWire.encode("Größe")));
        // A lone 0xC3 byte starts a two-byte UTF-8 sequence with nothing after it, so decoding
        // must refuse it.
        assertThrows(IllegalArgumentException.class, () -> QuestWire.decode(new byte[] {(byte) 0xC3}));
        assertThrows(IllegalArgumentException.class, () -> QuestWire.encode("x".repeat(QuestWire.MAX_PACKET + 1)));
        assertThrows(IllegalArgumentException.class, () -> QuestWire.action("x".repeat(2_049)));
        var buf = new RegistryFriendlyByteBuf();
        buf.writeByteArray(new byte[2_049]);
        // The codec refuses a 2,049-byte array on decode, matching the 2,048-character cap on
        // actions.
        assertThrows(IllegalStateException.class, () -> QuestNetwork.Action.CODEC.decode(new RegistryFriendlyByteBuf(buf.toByteArray())));
    }
}
