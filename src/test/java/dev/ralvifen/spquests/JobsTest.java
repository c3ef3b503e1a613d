/*
 * Runs one test per job through the example game host: the starter catalog, chat listing, accept,
 * abandon, kill and mine progress, item submission, claiming, reload, suggestions, the quest
 * window, HUD tracking, admin-panel editing, persistence across a restart and the upgrade of a
 * format-one world file. Most tests type lines with say and then read chat, the player's
 * QuestStore state or the client's view. Several write files directly to check how the mod treats
 * broken or older data.
 */
package dev.ralvifen.spquests;

import dev.ralvifen.spcore.api.admin.AdminPanel;
import dev.ralvifen.spcore.api.admin.AdminProvider;
import dev.ralvifen.spcore.api.admin.AdminRegistry;
import dev.ralvifen.spcore.admin.AdminWire;
import dev.ralvifen.spquests.client.QuestClient;
import dev.ralvifen.spquests.client.QuestScreen;

import example.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** One test for each job of ../shared/JOBS.md, run through the example host. */
class JobsTest extends GameTest {
    /**
     * The same reply covers a repeated accept and an unknown id.
     */
    static final String REFUSED = "Quest unavailable or already accepted/completed.";

    @Test void startWritesStarterCatalogAndKeepsBrokenFilesUntouched() throws Exception {
        // A fresh folder gets the ten starter quests written to its config file.
        assertEquals(10, QuestCatalog.read(dir.resolve("config/sp-quests/quests.json")).quests.size());
        assertEquals(StarterQuests.all().getFirst(), SpQuests.catalog().get("cow_hunt"));
        game.stop();
        Path catalog = dir.resolve("config/sp-quests/quests.json"), world = dir.resolve("world/sp-quests.json"),
            tracking = dir.resolve("world/sp-quests-tracking.json");
        String good = Files.readString(catalog);
        // Breaks one file at a time: a world file with format 7, a tracking file keyed by a
        // non-UUID, and a catalog whose cow target becomes minecraft:dragon. Each start must throw
        // and leave the file's bytes as written; deleting the file keeps the next case down to one
        // broken file.
        for (var broken : Map.of(world, "{\"format\":7,\"players\":{}}", tracking, "{\"format\":1,\"players\":{\"not-a-uuid\":[]}}",
                catalog, good.replace("minecraft:cow", "minecraft:dragon")).entrySet()) {
            Files.writeString(broken.getKey(), broken.getValue());
            assertThrows(IllegalStateException.class, () -> new Game(dir), broken.getKey().toString());
            assertEquals(broken.getValue(), Files.readString(broken.getKey()));
            Files.delete(broken.getKey());
        }
        // A working game is started again for the @AfterEach stop.
        game = new Game(dir);
    }

    @Test void listShowsAvailableQuestsAndProgress() throws Exception {
        say("/quests accept cow_hunt");
        List<String> chat = say("/quests list");
        // Available quests show objective and rewards; an accepted quest shows progress and status
        // instead, and its available line is gone.
        assertTrue(chat.contains("sheep_hunt: A bed for the night [KILL · 10 × minecraft:sheep] Rewards: 1 × minecraft:white_bed"));
        assertTrue(chat.contains("cow_hunt: 0/10 ACTIVE"));
        assertFalse(chat.stream().anyMatch(line -> line.startsWith("cow_hunt: Cattle")));
    }

    @Test void acceptStoresTheDefinitionOnceAndRefusesUnknownIds() throws Exception {
        assertEquals(List.of("Quest accepted: cow_hunt"), say("/quests accept cow_hunt"));
        // The accepted state holds the definition as it was at accept time; the restart test below
        // shows it keeps that copy after the catalog changes.
        assertEquals(SpQuests.catalog().get("cow_hunt"), state("cow_hunt").quest());
        assertEquals(List.of(REFUSED), say("/quests accept cow_hunt"));
        assertEquals(List.of(REFUSED), say("/quests accept dragon_hunt"));
    }

    @Test void abandonRemovesOnlyUnfinishedQuests() throws Exception {
        say("/quests accept cow_hunt");
        assertEquals(List.of("Quest abandoned."), say("/quests abandon cow_hunt"));
        assertNull(state("cow_hunt"));
        say("/quests accept cow_hunt");
        // Ten cow kills finish cow_hunt, and a finished quest cannot be abandoned and stays ready.
        for (int i = 0; i < 10; i++) say("kill cow");
        assertEquals(List.of("Only unfinished quests can be abandoned."), say("/quests abandon cow_hunt"));
        assertTrue(state("cow_hunt").ready());
    }

    @Test void killsAdvanceMatchingObjectivesOutsideCreative() throws Exception {
        say("/quests accept night_patrol");
        say("kill zombie");
        say("kill cow");
        say("mode creative");
        say("kill zombie");
        say("mode spectator");
        say("kill skeleton");
        // Only the first zombie counts: the cow matches no objective, and the creative and
        // spectator kills add nothing.
        assertEquals(List.of(1, 0), state("night_patrol").progressByObjective());
    }

    @Test void miningNeedsTheRightToolForStone() throws Exception {
        say("/quests accept stone_breaker");
        say("mine stone");
        // Bare hands add nothing for stone; the pickaxe given next makes the same mine line count.
        assertEquals(0, state("stone_breaker").progress());
        say("give stone_pickaxe 1");
        say("mine stone");
        assertEquals(1, state("stone_breaker").progress());
    }

    @Test void submitTakesNoMoreThanNeededAndRestoresTheInventoryWhenSavingFails() throws Exception {
        say("/quests accept furnace_supplies");
        say("give cobblestone 20");
        say("give coal 2");
        // Of 20 cobblestone and 2 coal, 8 cobblestone and 2 coal are taken (10 items), leaving 12
        // cobblestone in slot 0.
        assertEquals(List.of("Submitted 10 items. Complete all objectives to collect the rewards."), say("/quests submit furnace_supplies"));
        assertEquals(List.of(8, 2), state("furnace_supplies").progressByObjective());
        assertEquals(12, game.player.getInventory().getItem(0).getCount());
        say("give coal 3");
        // A directory placed at the save's .tmp path makes the world write fail, so the submit
        // must be undone.
        Files.createDirectories(dir.resolve("world/sp-quests.json.tmp"));
        assertEquals(List.of("Quest action could not be completed. Please retry; check the server log."), say("/quests submit furnace_supplies"));
        // The 3 new coal are back in slot 1 and progress stays at 8 and 2.
        assertEquals(3, game.player.getInventory().getItem(1).getCount());
        assertEquals(List.of(8, 2), state("furnace_supplies").progressByObjective());
    }

    @Test void claimPaysItemsOnceWhenEveryObjectiveIsDone() throws Exception {
        say("/quests accept cow_hunt");
        // A claim before all objectives are done is refused with a reply that also covers
        // already-claimed quests.
        assertEquals(List.of("Complete every objective before collecting rewards; completed quests cannot pay again."), say("/quests claim cow_hunt"));
        for (int i = 0; i < 10; i++) say("kill cow");
        assertEquals(List.of("Quest rewards received."), say("/quests claim cow_hunt"));
        assertEquals("5 × minecraft:leather", game.player.getInventory().getItem(0).toString());
        assertEquals("5 × minecraft:beef", game.player.getInventory().getItem(1).toString());
        assertTrue(state("cow_hunt").claimed());
        assertTrue(say("/quests list").contains("cow_hunt: 10/10 CLAIMED"));
        // A second claim after CLAIMED must not pay again.
        assertNotEquals(List.of("Quest rewards received."), say("/quests claim cow_hunt"));
    }

    @Test void reloadKeepsThePreviousCatalogWhenTheNewOneIsInvalid() throws Exception {
        addQuests(new Quest("pig_hunt", "Pigs", Quest.Type.KILL, "minecraft:pig", 3, 10));
        assertTrue(SpQuests.catalog().containsKey("pig_hunt"));
        // A format-2 catalog holding a null quest is invalid; reload writes no chat and keeps the
        // previous catalog, pig_hunt included.
        Files.writeString(SpQuests.config(), "{\"format\":2,\"quests\":[null]}");
        assertEquals(List.of(), say("/quests reload"));
        assertTrue(SpQuests.catalog().containsKey("pig_hunt"));
        // Without operator rights the reload subcommand is not offered at all.
        say("deop");
        assertEquals(List.of("Unknown or incomplete command: quests reload"), say("/quests reload"));
    }

    @Test void suggestionsOfferCatalogIdsForAcceptAndOwnIdsOtherwise() throws Exception {
        say("/quests accept sheep_hunt");
        var dispatcher = game.server.getCommands().getDispatcher();
        var source = new CommandSourceStack(game.player);
        // Accept suggests every catalog id in the catalog's key order; claim suggests only the
        // player's own quest ids.
        assertEquals(List.copyOf(SpQuests.catalog().keySet()), dispatcher.getCompletionSuggestions("quests accept ", source).join().list());
        assertEquals(List.of("sheep_hunt"), dispatcher.getCompletionSuggestions("quests claim ", source).join().list());
    }

    @Test void questsOpensTheWindowOnlyForClientsWithTheMod() throws Exception {
        say("/quests");
        assertInstanceOf(QuestScreen.class, game.client.screen);
        // A player built with an empty set, unlike the host's player, gets the chat hint instead
        // of the window.
        var vanilla = new ServerPlayer(game.server, UUID.randomUUID(), Set.of());
        game.server.getCommands().performPrefixedCommand(new CommandSourceStack(vanilla), "/quests");
        assertEquals("Install matching SP Quests on the client for this window. Use /quests list for chat.",
            vanilla.messages.getFirst().getString());
    }

    @Test void windowAcceptsThroughTabsRowsAndButtonsThenCloses() throws Exception {
        say("/quests");
        button("Supplies").onPress();
        // The two ticks let the server's answer reach the client before the next button is looked
        // up.
        say("tick 2");
        button("Your first furnace").onPress();
        button("Accept").onPress();
        say("tick 2");
        assertEquals("In progress", entry("furnace_supplies").status());
        assertTrue(button("Submit items").active);
        button("Close").onPress();
        var view = QuestClient.view;
        // After Close, 21 ticks empty the screen while the stored view is the same object, so no
        // new snapshot replaced it.
        say("tick 21");
        assertNull(game.client.screen);
        assertSame(view, QuestClient.view);
    }

    @Test void trackedQuestsShowOnTheHudWithProgress() throws Exception {
        say("/quests accept cow_hunt");
        say("/quests");
        // Delivering the HUD snapshot rebuilds the open screen, which is why the button now reads
        // Untrack.
        button("Track").onPress();
        game.deliver();
        assertEquals("Untrack", button("Untrack").getMessage().getString());
        say("kill cow");
        say("tick 20");
        // The graphics object collects drawn strings; one kill gives "Cattle supplies 1/10", that
        // is name, progress, slash and count.
        var hud = new GuiGraphicsExtractor();
        HudRenderCallback.EVENT.invoker().onHudRender(hud, 0);
        assertEquals(List.of("Cattle supplies 1/10"), hud.texts);
        assertEquals(List.of("cow_hunt"), QuestTracking.store(game.server).ids(game.player.getUUID()));
        restart();
        hud = new GuiGraphicsExtractor();
        // Right after the restart the disconnect has emptied the client's HUD and no snapshot has
        // arrived, so nothing is drawn.
        HudRenderCallback.EVENT.invoker().onHudRender(hud, 0);
        assertEquals(List.of(), hud.texts);
    }

    @Test void adminPanelEditsTheCatalogForAdminsWithTheCurrentRevision() throws Exception {
        AdminProvider admin = AdminRegistry.get("sp_quests").orElseThrow();
        AdminPanel.Module module = admin.snapshot(game.player);
        // Three pages, the first holding one row per starter quest.
        assertEquals(List.of("quests", "settings", "progress"), module.pages().stream().map(AdminPanel.Page::id).toList());
        assertEquals(10, module.pages().getFirst().rows().size());
        // A revision that does not match the module is refused; the next call passes the current
        // one.
        assertThrows(IllegalArgumentException.class, () -> admin.execute(game.player, "quests", "toggle", "cow_hunt", Map.of(), "stale"));
        assertEquals("Saved. Accepted rules, progress and rewards preserved.",
            admin.execute(game.player, "quests", "toggle", "cow_hunt", Map.of(), AdminWire.revision(module)));
        assertFalse(SpQuests.catalog().containsKey("cow_hunt"));
        // The row values are copied into a mutable map, and the revision comes from a fresh
        // snapshot because the toggle changed it.
        Map<String, String> values = new java.util.HashMap<>(admin.snapshot(game.player).pages().getFirst().rows().get(1).values());
        values.put("description", "");
        values.put("name", "More sheep");
        assertEquals("Saved. Accepted rules, progress and rewards preserved.",
            admin.execute(game.player, "quests", "edit", "sheep_hunt", values, AdminWire.revision(admin.snapshot(game.player))));
        assertEquals("More sheep", SpQuests.catalog().get("sheep_hunt").name());
        // With permission level 0 the same panel refuses a settings reload.
        game.player.permissionLevel = 0;
        assertThrows(IllegalStateException.class, () -> admin.execute(game.player, "settings", "reload", null, Map.of(), AdminWire.revision(admin.snapshot(game.player))));
    }

    @Test void progressClaimsAndTrackingSurviveARestartWithAcceptedRules() throws Exception {
        say("/quests accept cow_hunt");
        say("kill cow");
        QuestTracking.store(game.server).set(game.player.getUUID(), "cow_hunt", true, Set.of("cow_hunt"));
        var doc = QuestCatalog.read(SpQuests.config());
        // Raising cow_hunt's count to 20 after it was accepted lets the restart show both sides:
        // the player's state keeps 10, the catalog has 20.
        doc.quests.set(0, new Quest("cow_hunt", "Cattle", Quest.Type.KILL, "minecraft:cow", 20, 5));
        SpQuests.saveCatalog(doc);
        restart();
        assertEquals(1, state("cow_hunt").progress());
        assertEquals(10, state("cow_hunt").quest().count());
        assertEquals(20, SpQuests.catalog().get("cow_hunt").count());
        assertEquals(List.of("cow_hunt"), QuestTracking.store(game.server).ids(game.player.getUUID()));
    }

    @Test void formatOneWorldFileIsUpgradedWithABackup() throws Exception {
        game.stop();
        // A format-one record with a single target, count and reward field is loaded and upgraded.
        String v1 = "{\"format\":1,\"players\":{\"" + game.player.getUUID() + "\":{\"pig_hunt\":{\"quest\":{\"id\":\"pig_hunt\","
            + "\"name\":\"Pigs\",\"type\":\"KILL\",\"target\":\"minecraft:pig\",\"count\":4,\"reward\":0},\"progress\":1,\"claimed\":false}}}}";
        Path world = dir.resolve("world/sp-quests.json");
        Files.writeString(world, v1);
        game = new Game(dir);
        say("kill pig");
        // The stored progress of 1 is carried over, so one more kill gives 2.
        assertEquals(2, state("pig_hunt").progress());
        assertEquals("Defeat the required creatures and return to collect your reward.", state("pig_hunt").quest().description());
        // The old bytes are kept next to the world file, and the rewritten file declares format 2.
        assertEquals(v1, Files.readString(dir.resolve("world/sp-quests.json.pre-v2")));
        assertTrue(Files.readString(world).contains("\"format\": 2"));
    }
}
