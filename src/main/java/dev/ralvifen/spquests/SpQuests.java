/*
 * Runs the server side of per-player quests. At server start it loads the quest catalog from the
 * config directory, checks its targets against the game registries and opens one QuestStore per
 * running server. Kills and block breaks by eligible players add progress through that store. The
 * /quests command family sends accept, abandon, claim and submit through action(). The catalog is
 * a static map that is replaced whole on reload or save, while each player's state carries its own
 * quest, which the listing reads through state.quest().
 */
package dev.ralvifen.spquests;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.ralvifen.spcore.api.admin.AdminRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Per-player quest objectives. */
public final class SpQuests implements ModInitializer {
    public static final Logger LOG = LoggerFactory.getLogger("SP Quests");
    /**
     * Keyed by server identity; an entry exists only between SERVER_STARTING and SERVER_STOPPED,
     * and outside that window store() throws.
     */
    private static final Map<MinecraftServer, QuestStore> STORES = new IdentityHashMap<>();
    /**
     * Reassigned rather than edited in place, so a failed load or save leaves the previous map
     * active.
     */
    private static Map<String, Quest> catalog = Map.of();
    public static Map<String, Quest> catalog() { return catalog; }
    static Path config() { return FabricLoader.getInstance().getConfigDir().resolve("sp-quests/quests.json"); }

    /**
     * Every store access goes through here, so progress, commands and suggestions all run on the
     * server thread.
     */
    public static QuestStore store(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Use quests on the server thread");
        QuestStore store = STORES.get(server);
        if (store == null) throw new IllegalStateException("Quests unavailable");
        return store;
    }

    /**
     * Assigns nothing itself, so callers only swap in the catalog after both parsing and the
     * registry check have passed.
     */
    private static Map<String, Quest> loadCatalog() throws Exception {
        Map<String, Quest> next = QuestCatalog.load(config());
        validateTargets(next.values());
        return next;
    }

    /**
     * Throws on the first quest whose KILL, MINE or SUBMIT target, or whose ITEM reward, does not
     * name a usable registry entry; the message carries that quest's id.
     */
    static void validateTargets(Collection<Quest> quests) {
        for (Quest q : quests) {
            for (Quest.Objective objective : q.objectives()) {
                Identifier id = Identifier.parse(objective.target());
                boolean valid = switch (objective.type()) {
                    // Players are rejected as kill targets because the death hook below never
                    // credits player victims, so such an objective could never progress.
                    case KILL -> BuiltInRegistries.ENTITY_TYPE.containsKey(id) && !id.toString().equals("minecraft:player");
                    // Blocks whose default state is air are rejected, as they could not be broken
                    // to count.
                    case MINE -> BuiltInRegistries.BLOCK.containsKey(id)
                        && !BuiltInRegistries.BLOCK.getValue(id).defaultBlockState().isAir();
                    case SUBMIT -> BuiltInRegistries.ITEM.containsKey(id)
                        && BuiltInRegistries.ITEM.getValue(id) != Items.AIR;
                };
                if (!valid) throw new IllegalArgumentException("Unknown or ineligible target for " + q.id());
            }
            // Only ITEM rewards are checked here; other reward types pass unchecked.
            for (Quest.Reward reward : q.rewards()) if (reward.type() == Quest.RewardType.ITEM) {
                Identifier id = Identifier.parse(reward.item());
                if (!BuiltInRegistries.ITEM.containsKey(id)
                    || BuiltInRegistries.ITEM.getValue(id) == Items.AIR) {
                    throw new IllegalArgumentException("Unknown item reward for " + q.id());
                }
            }
        }
    }

    /** Validate, write and activate a catalog document. */
    static void saveCatalog(QuestCatalog.Document doc) throws Exception {
        // Validation comes before any write, and the catalog is swapped last, so a throw at any
        // step leaves both the file and the active catalog as they were.
        QuestCatalog.validate(doc); validateTargets(doc.quests);
        Map<String, Quest> next = QuestCatalog.active(doc);
        doc.format = 2; QuestStore.backupV1(config()); QuestStore.write(config(), doc); catalog = next;
    }

    static void reloadCatalog() throws Exception { catalog = loadCatalog(); }

    @Override public void onInitialize() {
        QuestNetwork.register(); QuestHudNetwork.register(); AdminRegistry.register("sp_quests", new QuestAdmin());
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            try {
                catalog = loadCatalog();
                // Progress is stored per world as sp-quests.json in the world root; any load
                // failure aborts server start instead of running with an empty or partial catalog.
                STORES.put(server, new QuestStore(server.getWorldPath(LevelResource.ROOT).resolve("sp-quests.json")));
            } catch (Exception e) { throw new IllegalStateException("Cannot load SP Quests; original data preserved", e); }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(STORES::remove);
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Credits only kills whose source entity is a ServerPlayer; the target string is the
            // entity type's registry key, matching the form checked in validateTargets.
            if (source.getEntity() instanceof ServerPlayer player && !(entity instanceof Player)
                && eligible(player)) advance(player, Quest.Type.KILL, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        });
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // A block that needs a proper tool for drops counts only when the player holds that
            // tool, so breaking it without one gives no progress.
            if (player instanceof ServerPlayer p && eligible(p) && (!state.requiresCorrectToolForDrops() || p.hasCorrectToolForDrops(state)))
                advance(p, Quest.Type.MINE, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
            // Only player sources may run these commands, which is why getPlayerOrException is
            // used freely below.
            var root = Commands.literal("quests").requires(s -> s.getPlayer() != null)
                .executes(ctx -> { QuestNetwork.open(ctx.getSource().getPlayerOrException()); return 1; });
            root.then(Commands.literal("list").executes(ctx -> { list(ctx.getSource().getPlayerOrException()); return 1; }));
            // Builds four subcommands of the same shape; each lambda captures its own action
            // string.
            for (String action : List.of("accept", "abandon", "submit", "claim")) root.then(Commands.literal(action)
                .then(Commands.argument("id", StringArgumentType.word()).suggests((ctx, builder) -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // accept suggests every catalog id, while the others suggest only quests the
                    // player already holds.
                    Set<String> ids = action.equals("accept") ? catalog.keySet()
                        : store(player.level().getServer()).states(player.getUUID()).keySet();
                    ids.forEach(builder::suggest); return builder.buildFuture();
                }).executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // Any exception from the action is logged and answered with a generic message,
                    // so the command still returns 1.
                    try { p.sendSystemMessage(Component.literal(action(p, action, StringArgumentType.getString(ctx, "id")))); }
                    catch (Exception e) { LOG.error("Quest action failed", e); p.sendSystemMessage(Component.literal("Quest action could not be completed. Please retry; check the server log.")); }
                    return 1;
                })));
            // Needs gamemaster permission; on an invalid file it returns 0 and the old catalog
            // stays, because the assignment is skipped.
            root.then(Commands.literal("reload").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(ctx -> {
                    try { catalog = loadCatalog();
                        ctx.getSource().getPlayerOrException().sendSystemMessage(Component.literal("Quest catalog reloaded. Accepted quests retain their rules.")); return 1;
                    } catch (Exception e) { LOG.error("Invalid quest reload; previous catalog retained", e); return 0; }
                }));
            dispatcher.register(root);
        });
    }

    /**
     * Creative and spectator players, and dead ones, neither progress nor act on quests.
     */
    private static boolean eligible(ServerPlayer p) { return p.isAlive() && !p.isCreative() && !p.isSpectator(); }
    private static void advance(ServerPlayer p, Quest.Type type, String target) {
        // Each kill or break adds exactly 1; a failed save is logged and reported to the player
        // instead of interrupting the event.
        try { store(p.level().getServer()).progress(p.getUUID(), type, target, 1); }
        catch (Exception e) { LOG.error("Quest progress could not be saved", e); p.sendSystemMessage(Component.literal("Quest progress could not be saved.")); }
    }

    private static void list(ServerPlayer p) {
        Map<String, QuestStore.State> states = store(p.level().getServer()).states(p.getUUID());
        p.sendSystemMessage(Component.literal("SP Quests: /quests accept|submit|claim|abandon <id>"));
        // First lists catalog quests the player has not taken, then each held quest with progress
        // and status, where claimed takes priority over ready.
        for (Quest q : catalog.values()) if (!states.containsKey(q.id())) p.sendSystemMessage(Component.literal(q.id() + ": "
            + q.name() + " [" + QuestAdmin.objectiveText(q).replace("\n", "; ") + "] Rewards: "
            + QuestAdmin.rewardText(q).replace("\n", "; ")));
        for (QuestStore.State state : states.values()) p.sendSystemMessage(Component.literal(state.quest().id() + ": "
            + state.progress() + "/" + state.quest().count() + " " + (state.claimed() ? "CLAIMED" : state.ready() ? "READY — /quests claim " + state.quest().id() : "ACTIVE")));
    }

    public static String action(ServerPlayer p, String action, String id) throws Exception {
        // Eligibility is checked before the store is fetched, so ineligible players get a message
        // and no store access.
        if (!eligible(p)) return "Quests require a living Survival or Adventure player.";
        MinecraftServer server = p.level().getServer(); QuestStore store = store(server);
        return switch (action) {
            // Fails the same way for an unknown id and for a quest the store refuses.
            case "accept" -> { Quest q = catalog.get(id); yield q != null && store.accept(p.getUUID(), q) ? "Quest accepted: "
                + id : "Quest unavailable or already accepted/completed."; }
            case "abandon" -> store.abandon(p.getUUID(), id) ? "Quest abandoned." : "Only unfinished quests can be abandoned.";
            case "claim" -> QuestRewards.claim(p, id, store);
            case "submit" -> submit(p, id, store);
            default -> "Unknown quest action.";
        };
    }

    private static String submit(ServerPlayer p, String id, QuestStore store) throws Exception {
        QuestStore.State state = store.state(p.getUUID(), id);
        // Quests that are claimed or already ready take no more items.
        if (state == null || state.claimed() || state.ready()) return "No active submission quest.";
        int total = 0;
        // Tries every SUBMIT objective in order and sums what each one consumed; other objective
        // types are skipped.
        for (int index = 0; index < state.quest().objectives().size(); index++)
            if (state.quest().objectives().get(index).type() == Quest.Type.SUBMIT)
                total += submitObjective(p, id, index, store);
        return total == 0 ? "No matching items for unfinished submission objectives."
            : "Submitted " + total + " items. Complete all objectives to collect the rewards.";
    }

    private static int submitObjective(ServerPlayer p, String id, int index, QuestStore store) throws Exception {
        // State is re-read for each objective, since an earlier submit in the same call may have
        // changed it.
        QuestStore.State state = store.state(p.getUUID(), id);
        Quest.Objective objective = state.quest().objectives().get(index);
        ItemStack template = new ItemStack(
            BuiltInRegistries.ITEM.getValue(Identifier.parse(objective.target())));
        // Snapshot the 36 main inventory slots so a failed save can restore them.
        List<ItemStack> before = new ArrayList<>(); int available = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = p.getInventory().getItem(i); before.add(stack.copy());
            if (ItemStack.isSameItemSameComponents(stack, template)) available += stack.getCount();
        }
        // Caps the amount at what the objective still needs: with count 64, progress 40 and 30
        // matching items held, amount is min(30, 24) = 24.
        int amount = Math.min(available, objective.count() - state.progressByObjective().get(index)); if (amount == 0) return 0;
        // First callback consumes the items, second one rolls the inventory back.
        store.submit(p.getUUID(), id, index, amount, () -> { int left = amount; for (int i = 0; i < 36 && left > 0; i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (ItemStack.isSameItemSameComponents(stack, template)) { int take = Math.min(left, stack.getCount()); stack.shrink(take); left -= take; }
        } }, () -> { for (int i = 0; i < 36; i++) p.getInventory().setItem(i, before.get(i).copy()); });
        // Marks the inventory changed and pushes the open menu's state, so the player sees the
        // removed items.
        p.getInventory().setChanged(); p.containerMenu.broadcastChanges(); return amount;
    }
}
