/*
 * Drives the example game to check two things. A claim refused for a missing economy, a full
 * wallet, a full inventory or a missing or capped RPG XP provider leaves the rewards ready, and
 * pays everything once the cause is cleared. The quest window clamps an out-of-range page, refuses
 * an accept whose signature no longer matches the catalog, and rejects a stale token without
 * changing quest state.
 */
package dev.ralvifen.spquests;

import dev.ralvifen.spcore.api.economy.EconomyApi;
import dev.ralvifen.spcore.api.progression.ExperienceApi;
import dev.ralvifen.spquests.client.QuestClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static dev.ralvifen.spquests.Quest.RewardType.*;
import static org.junit.jupiter.api.Assertions.*;

/** Claim refusals and the window's token, signature, rate and page rules. */
class ClaimAndWindowTest extends GameTest {
    /**
     * One objective of a single pig kill, so one "kill pig" line makes every quest built here
     * ready.
     */
    static Quest quest(String id, Quest.Reward... rewards) {
        return new Quest(id, id, "Hunting", null, List.of(new Quest.Objective(Quest.Type.KILL, "minecraft:pig", 1)), List.of(rewards));
    }

    @Test void claimRefusalsLeaveRewardsReady() throws Exception {
        addQuests(quest("paid", new Quest.Reward(COINS, "", 50), new Quest.Reward(ITEM, "minecraft:iron_sword", 2), new Quest.Reward(XP, "", 30)),
            quest("rpg", new Quest.Reward(RPG_XP, "", 10)));
        say("/quests accept paid");
        say("/quests accept rpg");
        say("kill pig");
        var id = game.player.getUUID();
        // Removing the economy must refuse the claim before anything is paid.
        EconomyApi.install(null);
        assertEquals(List.of("No compatible economy is available. All rewards remain ready; install SP Economy or a Core economy adapter, then retry."),
            say("/quests claim paid"));
        EconomyApi.install(game.wallet);
        // At the limit minus 10, the 50 coins do not fit, so the claim is refused.
        game.wallet.setBalance(id, game.wallet.limit() - 10);
        assertEquals(List.of("Wallet limit reached or quest already claimed. Rewards remain available."), say("/quests claim paid"));
        game.wallet.setBalance(id, 0);
        // 2240 dirt is 35 stacks of 64, filling all but one of the 36 main slots, while the two
        // swords do not stack and need two slots.
        say("give dirt 2240");
        assertEquals(List.of("Make room in your inventory for all quest rewards, then retry."), say("/quests claim paid"));
        assertTrue(state("paid").ready());
        // Clearing slot 0 frees the second slot, so the swords land in slots 0 and 35, as the next
        // assertion reads.
        game.player.getInventory().setItem(0, ItemStack.EMPTY);
        assertEquals(List.of("Quest rewards received."), say("/quests claim paid"));
        assertEquals(List.of(50L, 30, "1 × minecraft:iron_sword", "1 × minecraft:iron_sword"), List.of(game.wallet.balance(id),
            game.player.totalExperience, game.player.getInventory().getItem(0).toString(), game.player.getInventory().getItem(35).toString()));

        assertEquals(List.of("Install SP RPG 0.5.6+ for RPG_XP rewards. Rewards remain available."), say("/quests claim rpg"));
        Map<ServerPlayer, Integer> rpg = new HashMap<>();
        ExperienceApi.install(new ExperienceApi.Provider() {
            public String modId() { return "minecraft_mmorpg"; }
            // The provider caps the total at 10: holding 1, 1 + 10 = 11 is refused; holding 0, 0 +
            // 10 = 10 is granted.
            public boolean canGrant(ServerPlayer p, int amount) { return rpg.getOrDefault(p, 0) + amount <= 10; }
            public Object snapshot(ServerPlayer p) { return rpg.getOrDefault(p, 0); }
            public void restore(ServerPlayer p, Object snapshot) { rpg.put(p, (Integer) snapshot); }
            public void grant(ServerPlayer p, int amount) { rpg.merge(p, amount, Integer::sum); }
        });
        // The finally clears the provider so it does not leak into other tests.
        try {
            rpg.put(game.player, 1);
            assertEquals(List.of("SP RPG XP limit reached. Rewards remain available."), say("/quests claim rpg"));
            rpg.put(game.player, 0);
            assertEquals(List.of("Quest rewards received."), say("/quests claim rpg"));
            assertEquals(10, rpg.get(game.player));
        } finally { ExperienceApi.install(null); }
    }

    @Test void windowChecksPagesSignatureRateAndToken() throws Exception {
        // Seventeen quests share the Extra tab, and the window shows them on two pages.
        addQuests(IntStream.range(0, 17).mapToObj(i -> new Quest("extra_" + i, "Extra " + i, Quest.Type.KILL,
            "minecraft:pig", 1, 0, "Extra", null)).toArray(Quest[]::new));
        say("/quests");
        // Page 5 is out of range; the view comes back as page 1 of 2 with one entry, so pages
        // count from zero and the request is clamped to the last page.
        QuestClient.browse("Extra", 5);
        game.deliver();
        assertEquals(List.of(1, 2, 1), List.of(QuestClient.view.page, QuestClient.view.pageCount, QuestClient.view.entries.size()));

        // Keeps the entry as displayed, signature included, before the catalog changes under it.
        var shown = entry("extra_16");
        var doc = QuestCatalog.read(SpQuests.config());
        // Changing the name and the count from 1 to 2 makes the shown signature stale.
        doc.quests.replaceAll(q -> q.id().equals("extra_16") ? new Quest("extra_16", "Changed", Quest.Type.KILL, "minecraft:pig", 2, 0, "Extra", null) : q);
        SpQuests.saveCatalog(doc);
        QuestClient.send("accept", shown);
        game.deliver();
        assertEquals("Quest changed. Review its updated details before accepting.", QuestClient.view.message);
        assertNull(state("extra_16"));
        // Sent right after the accept, the refresh still shows the changed-quest message; the wait
        // below spaces the next action from it.
        QuestClient.send("refresh", null);
        game.deliver();
        assertEquals("Quest changed. Review its updated details before accepting.", QuestClient.view.message);
        Thread.sleep(110);
        // Raw JSON with a made-up token skips QuestClient.send and its real token, so the server
        // must answer that the menu expired and accept nothing.
        ClientPlayNetworking.send(new QuestNetwork.Action("{\"token\":\"stale\",\"action\":\"accept\",\"id\":\"extra_1\"}"));
        game.deliver();
        assertEquals("Menu expired. Refresh and retry.", QuestClient.view.message);
        assertNull(state("extra_1"));
    }
}
