/*
 * Pays out a completed quest's rewards to a player and returns a player-facing message for every
 * outcome; refusals leave the quest claimable. claim checks readiness, economy availability and
 * the kinds of XP rewards first. It then fits the reward items into copies of the first 36
 * inventory slots, so a full inventory fails before anything real changes. The planned inventory
 * and XP are applied only inside the grant effect handed to QuestStore.claim. Alongside it goes a
 * restore effect that puts back the captured slots, XP fields and RPG snapshot.
 */
package dev.ralvifen.spquests;

import dev.ralvifen.spcore.api.progression.ExperienceApi;

import java.util.ArrayList;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class QuestRewards {
    private QuestRewards() {}

    /**
     * Rejects vanilla XP rewards while the minecraft_mmorpg mod is loaded, and rejects RPG_XP
     * rewards unless the registered experience provider reports that mod id. The first offending
     * reward ends the check with an exception.
     */
    public static void validateAvailable(Quest q) {
        for (var r : q.rewards()) {
            if (r.type() == Quest.RewardType.XP && FabricLoader.getInstance().isModLoaded("minecraft_mmorpg"))
                throw new IllegalArgumentException("Minecraft XP is disabled by SP RPG; choose RPG_XP");
            if (r.type() == Quest.RewardType.RPG_XP && ExperienceApi.provider().filter(p -> p.modId().equals("minecraft_mmorpg")).isEmpty())
                throw new IllegalArgumentException("Install SP RPG 0.5.6+ for RPG_XP rewards");
        }
    }

    public static String claim(ServerPlayer p, String id, QuestStore store) throws Exception {
        QuestStore.State state = store.state(p.getUUID(), id);
        if (state == null || !state.ready()) return "Complete every objective before collecting rewards; completed quests cannot pay again.";
        if (state.quest().reward() > 0 && !QuestEconomy.available())
            return "No compatible economy is available. All rewards remain ready; install SP Economy or a Core economy adapter, then retry.";
        try { validateAvailable(state.quest()); } catch (IllegalArgumentException e) {
            return e.getMessage() + ". Rewards remain available.";
        }
        // before is the untouched copy that restore uses; after is a second, independent copy that
        // the loop below fills as a dry run.
        var before = new ArrayList<ItemStack>();
        for (int i = 0; i < 36; i++) before.add(p.getInventory().getItem(i).copy());
        var after = new ArrayList<ItemStack>();
        for (var item : before) after.add(item.copy());
        int xp = 0, rpgXp = 0;
        for (var r : state.quest().rewards()) {
            // Math.toIntExact throws ArithmeticException for amounts outside the int range instead
            // of wrapping.
            if (r.type() == Quest.RewardType.XP) xp += Math.toIntExact(r.amount());
            if (r.type() == Quest.RewardType.RPG_XP) rpgXp += Math.toIntExact(r.amount());
            if (r.type() != Quest.RewardType.ITEM) continue;
            var key = Identifier.parse(r.item());
            if (!BuiltInRegistries.ITEM.containsKey(key) || BuiltInRegistries.ITEM.getValue(key) == Items.AIR)
                return "A reward item is unavailable. Contact an administrator.";
            var template = new ItemStack(BuiltInRegistries.ITEM.getValue(key));
            int left = Math.toIntExact(r.amount());
            // Respect both the item's and the inventory's stack limits.
            int limit = Math.min(template.getMaxStackSize(), p.getInventory().getMaxStackSize());
            // Matching stacks are topped up first, and Math.max(0, ...) keeps n at zero for a
            // stack already at or over the limit. Example: with a limit of 64, one matching stack
            // of 60 and 10 to give, n is 4, leaving 6 for an empty slot.
            for (var stack : after) {
                if (!ItemStack.isSameItemSameComponents(stack, template)) continue;
                int n = Math.min(left, Math.max(0, limit - stack.getCount()));
                stack.grow(n);
                left -= n;
            }
            // Remaining items fill empty slots in slot order, at most limit per slot, so 150 of an
            // item that stacks to 64 uses three slots (64, 64, 22).
            for (int i = 0; i < 36 && left > 0; i++) if (after.get(i).isEmpty()) {
                int n = Math.min(left, limit);
                var stack = template.copy(); stack.setCount(n); after.set(i, stack);
                left -= n;
            }
            // Returning here leaves the real inventory untouched, since only copies were edited.
            if (left > 0) return "Make room in your inventory for all quest rewards, then retry.";
        }
        // The long cast keeps the sum from overflowing before the comparison.
        if ((long) p.totalExperience + xp > Integer.MAX_VALUE)
            return "Minecraft XP limit reached. Rewards remain available.";
        if (rpgXp > 0 && !ExperienceApi.canGrant(p, rpgXp))
            return "SP RPG XP limit reached. Rewards remain available.";
        Object rpgBefore = rpgXp > 0 ? ExperienceApi.snapshot(p) : null;
        int oldLevel = p.experienceLevel, oldTotal = p.totalExperience;
        float oldProgress = p.experienceProgress;
        // These are effectively final copies of the totals, so the lambdas below can capture them.
        int grantXp = xp, grantRpgXp = rpgXp;
        QuestStore.Effect restore = () -> {
            for (int slot = 0; slot < 36; slot++) p.getInventory().setItem(slot, before.get(slot).copy());
            p.experienceLevel = oldLevel; p.totalExperience = oldTotal; p.experienceProgress = oldProgress;
            p.giveExperiencePoints(0); p.getInventory().setChanged(); p.containerMenu.broadcastChanges();
            if (rpgBefore != null) ExperienceApi.restore(p, rpgBefore);
        };
        // The store calls the economy payment with the reward amount, the grant effect and the
        // restore rollback; the boolean that comes back becomes paid.
        boolean paid = store.claim(p.getUUID(), id, (amount, effect, rollback) ->
            QuestEconomy.pay(p, amount, effect, rollback), () -> {
            for (int slot = 0; slot < 36; slot++) p.getInventory().setItem(slot, after.get(slot).copy());
            if (grantXp > 0) {
                p.giveExperiencePoints(grantXp);
                // If the total did not rise by exactly the granted amount, the throw makes the
                // store run restore and rethrow.
                if (p.totalExperience != oldTotal + grantXp) throw new IllegalStateException("Minecraft XP award was refused; rewards rolled back");
            }
            if (grantRpgXp > 0) ExperienceApi.grant(p, grantRpgXp);
            p.getInventory().setChanged(); p.containerMenu.broadcastChanges();
        }, restore);
        // The singular message appears only when the quest has exactly one reward and that reward
        // is COINS.
        return paid ? state.quest().rewards().size() == 1
            && state.quest().rewards().getFirst().type() == Quest.RewardType.COINS ? "Quest reward received."
            : "Quest rewards received." : "Wallet limit reached or quest already claimed. Rewards remain available.";
    }
}
