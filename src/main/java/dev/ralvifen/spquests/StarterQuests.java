/*
 * Supplies a fixed set of ten starter quests and merges any that are not yet used into a quest
 * catalog document. The small helpers add the "minecraft:" prefix to targets and item IDs so the
 * quest table can use bare names. addMissing builds the full list through all(), keeps only quests
 * whose IDs are unused, checks the size limits, and only then changes the document.
 */
package dev.ralvifen.spquests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Built-in starter quests that can be added to an existing catalog. */
public final class StarterQuests {
    /**
     * Private so the class cannot be instantiated; it only holds static members.
     */
    private StarterQuests() {}

    /**
     * Builds an objective whose target is "minecraft:" plus the bare name, so "cow" becomes
     * "minecraft:cow".
     */
    private static Quest.Objective task(Quest.Type type, String target, int count) {
        return new Quest.Objective(type, "minecraft:" + target, count);
    }
    /**
     * Builds an ITEM reward with the same prefixing, so "torch" becomes "minecraft:torch".
     */
    private static Quest.Reward item(String id, int amount) {
        return new Quest.Reward(Quest.RewardType.ITEM, "minecraft:" + id, amount);
    }
    private static Quest quest(String id, String name, String category, String description,
            List<Quest.Objective> tasks, Quest.Reward... rewards) {
        // List.of turns the varargs rewards into an unmodifiable list and rejects null entries.
        return new Quest(id, name, category, description, tasks, List.of(rewards));
    }

    /**
     * Builds a new unmodifiable list of quest objects on each call, in a fixed order that
     * addMissing keeps when it appends.
     */
    public static List<Quest> all() {
        return List.of(
            quest("cow_hunt", "Cattle supplies", "Hunting",
                "Defeat 10 cows to earn extra leather and raw beef.", List.of(task(Quest.Type.KILL, "cow", 10)),
                item("leather", 5), item("beef", 5)),
            quest("sheep_hunt", "A bed for the night", "Hunting",
                "Defeat 10 sheep and collect a white bed.", List.of(task(Quest.Type.KILL, "sheep", 10)),
                item("white_bed", 1)),
            quest("furnace_supplies", "Your first furnace", "Supplies",
                "Deliver 8 cobblestone and 5 coal. Both materials are consumed when submitted.",
                List.of(task(Quest.Type.SUBMIT, "cobblestone", 8), task(Quest.Type.SUBMIT, "coal", 5)),
                item("furnace", 1)),
            quest("stone_breaker", "Stone worker", "Mining",
                "Mine 24 stone blocks with a suitable pickaxe.", List.of(task(Quest.Type.MINE, "stone", 24)),
                item("stone_pickaxe", 1)),
            quest("coal_miner", "Light the way", "Mining",
                "Mine 8 coal ore blocks with a suitable pickaxe. This example targets regular coal ore.",
                List.of(task(Quest.Type.MINE, "coal_ore", 8)), item("torch", 32)),
            quest("lumber_delivery", "Timber delivery", "Supplies",
                "Deliver 16 oak logs. Submitted logs are consumed.", List.of(task(Quest.Type.SUBMIT, "oak_log", 16)),
                item("oak_planks", 64)),
            quest("night_patrol", "Night patrol", "Hunting",
                "Defeat 10 zombies and 5 skeletons. Complete both tasks for both rewards.",
                List.of(task(Quest.Type.KILL, "zombie", 10), task(Quest.Type.KILL, "skeleton", 5)),
                item("iron_sword", 1), item("shield", 1)),
            quest("bread_supplies", "Bread for the village", "Supplies",
                "Deliver 24 wheat. Submitted wheat is consumed.", List.of(task(Quest.Type.SUBMIT, "wheat", 24)),
                item("bread", 12)),
            quest("spider_hunter", "A hunter's bow", "Hunting",
                "Defeat 5 spiders and deliver 8 string. Submitted string is consumed.",
                List.of(task(Quest.Type.KILL, "spider", 5), task(Quest.Type.SUBMIT, "string", 8)),
                item("bow", 1), item("arrow", 16)),
            quest("iron_tools", "An iron upgrade", "Mining",
                "Mine 8 regular iron ore blocks and deliver 8 raw iron. Submitted raw iron is consumed.",
                List.of(task(Quest.Type.MINE, "iron_ore", 8), task(Quest.Type.SUBMIT, "raw_iron", 8)),
                item("iron_pickaxe", 1)));
    }

    /** Append starter quests whose IDs are neither in the catalog nor in the given history. */
    public static int addMissing(QuestCatalog.Document doc, Set<String> history) throws IOException {
        // Copies history so adding catalog IDs never changes the caller's set. An ID in history
        // blocks its quest even when the catalog no longer holds it.
        HashSet<String> used = new HashSet<>(history);
        for (Quest q : doc.quests) used.add(q.id());
        // Filtering keeps the order from all(), so appended quests always follow the table order.
        List<Quest> missing = all().stream().filter(q -> !used.contains(q.id())).toList();
        // For example, 120 existing quests plus 10 missing gives 130, which is over 128, so the
        // call fails. Both checks run before any change, so a failure leaves doc untouched.
        if (doc.quests.size() + missing.size() > 128) throw new IOException("Not enough catalog space for starter quests");
        // A LinkedHashSet keeps the existing category order, appends new tab values after it, and
        // merges duplicates, including any duplicates already in doc.categories.
        LinkedHashSet<String> categories = new LinkedHashSet<>(doc.categories);
        for (Quest q : missing) categories.add(q.tab());
        if (categories.size() > 64) throw new IOException("Not enough category space for starter quests");
        // The return value counts appended quests. It is 0 when every starter ID is already used,
        // and the categories are still rewritten through the set in that case.
        doc.quests.addAll(missing); doc.categories = new ArrayList<>(categories); return missing.size();
    }
}
