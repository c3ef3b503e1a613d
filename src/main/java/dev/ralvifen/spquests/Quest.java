/*
 * Immutable quest definition that holds its objectives and rewards as lists, checks every limit on
 * construction and keeps the single-objective fields (type, target, count, reward) as a summary of
 * those lists. The shorter constructors all chain into the full canonical constructor. It fills in
 * any missing list from the single-objective fields, copies both lists and rejects duplicate
 * objectives. It then recomputes the summary fields from the lists, so they always agree, and
 * fills a default tab and description chosen by the first objective's type.
 */
package dev.ralvifen.spquests;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record Quest(String id, String name, Type type, String target, int count, long reward,
        String tab, String description, List<Objective> objectives, List<Reward> rewards) {
    public enum Type { KILL, MINE, SUBMIT }
    public enum RewardType { COINS, ITEM, XP, RPG_XP }
    public record Objective(Type type, String target, int count) {
        public Objective {
            Objects.requireNonNull(type);
            Objects.requireNonNull(target);
            // The target must be a lowercase namespaced id such as "minecraft:zombie", at most 180
            // characters, with a count from 1 to 100,000.
            if (!target.matches("[a-z0-9_.-]+:[a-z0-9/._-]+") || target.length() > 180
                    || count < 1 || count > 100_000) throw new IllegalArgumentException("Invalid objective");
        }
    }
    public record Reward(RewardType type, String item, long amount) {
        public Reward {
            Objects.requireNonNull(type);
            if (type == RewardType.ITEM) {
                if (item == null || !item.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                        || item.length() > 180 || amount < 1 || amount > 4_096)
                    throw new IllegalArgumentException("Invalid item reward");
            } else {
                // Non-item rewards ignore the item, so it is reset to an empty string whatever was
                // passed.
                item = "";
                // COINS may be 0, but XP and RPG_XP need at least 1; the caps are
                // 1,000,000,000,000 coins and 1,000,000 XP per entry.
                if (amount < (type == RewardType.COINS ? 0 : 1)
                        || amount > (type == RewardType.COINS ? 1_000_000_000_000L : 1_000_000L))
                    throw new IllegalArgumentException("Invalid reward amount");
            }
        }
    }
    public Quest(String id,String name,Type type,String target,int count,long reward) {
        this(id,name,type,target,count,reward,null,null);
    }
    public Quest(String id,String name,Type type,String target,int count,long reward,
            String tab,String description) {
        this(id,name,type,target,count,reward,tab,description,null,null);
    }
    public Quest(String id,String name,String tab,String description,
            List<Objective> objectives,List<Reward> rewards) {
        // The summary fields passed here are placeholders, because the canonical constructor
        // overwrites them from the lists.
        this(id,name,null,null,0,0L,tab,description,objectives,rewards);
    }
    public Quest(String id,String name,Type type,String target,int count,long reward,
            String tab,String description,List<Objective> objectives,List<Reward> rewards) {
        Objects.requireNonNull(id); Objects.requireNonNull(name);
        // For the single-objective form, one objective and one COINS reward are built, so the
        // per-entry checks still apply and a null type or target throws.
        if (objectives == null) objectives = List.of(new Objective(type,target,count));
        if (rewards == null) rewards = List.of(new Reward(RewardType.COINS,"",reward));
        // copyOf makes both lists unmodifiable and rejects null entries.
        objectives = List.copyOf(objectives); rewards = List.copyOf(rewards);
        if (objectives.isEmpty() || objectives.size() > 16 || rewards.isEmpty() || rewards.size() > 16)
            throw new IllegalArgumentException("Use 1–16 objectives and rewards");
        Set<String> keys = new HashSet<>();
        for (Objective o : objectives) {
            // Objectives are keyed by type and target, so KILL minecraft:zombie listed twice is
            // refused instead of being summed.
            if (!keys.add(o.type() + ":" + o.target()))
                throw new IllegalArgumentException("Duplicate objective; combine its required amount");
        }
        // The summary is derived from the objectives, for example KILL zombie ×5 plus MINE stone
        // ×10 gives type KILL, target minecraft:zombie and count 15.
        type = objectives.getFirst().type(); target = objectives.getFirst().target();
        count = objectives.stream().mapToInt(Objective::count).sum(); reward = 0; long xp = 0;
        for (Reward r : rewards) {
            // reward becomes the total of all COINS entries, and xp counts XP and RPG_XP together;
            // both totals are checked against the same caps that apply to a single entry.
            if (r.type() == RewardType.COINS) reward = Math.addExact(reward, r.amount());
            if (r.type() == RewardType.XP || r.type() == RewardType.RPG_XP) xp += r.amount();
        }
        if (reward > 1_000_000_000_000L || xp > 1_000_000L) throw new IllegalArgumentException("Total reward exceeds limit");
        // The default tab is chosen by the first objective's type: KILL gives "Daily", MINE gives
        // "Weekly" and SUBMIT gives "Monthly".
        if (tab == null || tab.isBlank()) tab = switch (type) { case KILL -> "Daily"; case MINE -> "Weekly"; case SUBMIT -> "Monthly"; };
        if (description == null || description.isBlank()) description = switch (type) {
            case KILL -> "Defeat the required creatures and return to collect your reward.";
            case MINE -> "Break the required blocks with a suitable tool and collect your reward.";
            case SUBMIT -> "Collect the required plain items, submit them here, then collect your reward.";
        };
        // The id must start with a lowercase letter and is at most 64 characters of lowercase
        // letters, digits and underscores.
        if (!id.matches("[a-z][a-z0-9_]{0,63}") || name.isBlank() || name.length() > 80
                || tab.length() > 32 || description.length() > 1_000)
            throw new IllegalArgumentException("Invalid quest: " + id);
        this.id = id; this.name = name; this.type = type; this.target = target; this.count = count;
        this.reward = reward; this.tab = tab; this.description = description;
        this.objectives = objectives; this.rewards = rewards;
    }
}
