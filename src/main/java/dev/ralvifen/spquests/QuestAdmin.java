/*
 * Serves the quest section of the admin panel. snapshot builds three pages: the paged quest
 * catalog with add, edit and toggle forms, a settings page, and the admin's own quest progress.
 * execute carries out a submitted action only when the caller is an administrator on the server
 * thread and the client's revision matches a freshly built snapshot. It then changes a page index,
 * reloads the catalog, imports starter quests, or edits the catalog and saves it. Page indices are
 * kept per player in two maps, which are cleared when that player disconnects or the server stops.
 */
package dev.ralvifen.spquests;

import com.google.gson.reflect.TypeToken;

import dev.ralvifen.spcore.admin.AdminNetwork;
import dev.ralvifen.spcore.admin.AdminWire;
import dev.ralvifen.spcore.api.admin.AdminPanel;
import dev.ralvifen.spcore.api.admin.AdminProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

public final class QuestAdmin implements AdminProvider {
    /**
     * Rows per page, used for slicing and for clamping the page index in execute.
     */
    private static final int PAGE_SIZE = 16;
    /**
     * Maps each player to their current page index; a player with no entry is on page 0.
     */
    private final Map<UUID, Integer> catalogPages = new HashMap<>();
    private final Map<UUID, Integer> progressPages = new HashMap<>();

    /**
     * Registers the listeners that drop stored page indices, so the maps do not keep entries for
     * players who have left.
     */
    public QuestAdmin() {
        ServerPlayConnectionEvents.DISCONNECT.register((h,s) -> {
            catalogPages.remove(h.player.getUUID()); progressPages.remove(h.player.getUUID());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            catalogPages.clear(); progressPages.clear();
        });
    }

    /**
     * Clamps the page to the range from 0 to the last page, so a stored index that is now too
     * large shows the final page; with 40 rows and page 5, start is min(80, (39/16)*16 = 32),
     * which gives rows 32 to 39.
     */
    private static List<AdminPanel.Row> slice(List<AdminPanel.Row> rows, int page) {
        int start = Math.min(Math.max(0, page) * PAGE_SIZE,
                Math.max(0, (rows.size() - 1) / PAGE_SIZE) * PAGE_SIZE);
        return rows.subList(start, Math.min(rows.size(), start + PAGE_SIZE));
    }
    /**
     * Uses the same clamped start as slice; with 40 rows on page 1 it gives "Showing 17–32 of 40".
     */
    private static String range(List<AdminPanel.Row> rows, int page) {
        int first = Math.min(Math.max(0, page) * PAGE_SIZE,
                Math.max(0,(rows.size()-1)/PAGE_SIZE)*PAGE_SIZE);
        return rows.isEmpty() ? "No entries." :
            "Showing "+(first+1)+"–"+Math.min(rows.size(),first+PAGE_SIZE)+" of "+rows.size()+". Use Next/Previous for more.";
    }
    private static AdminPanel.Field text(String id,String label,String value,int max) {
        return new AdminPanel.Field(id,label,value,max);
    }
    /**
     * The add flag selects CHOICE_ADD instead of CHOICE; only the category field sets it.
     */
    private static AdminPanel.Field choice(String id,String label,String value,List<String> options,boolean add) {
        return new AdminPanel.Field(id,label,value,32,add?AdminPanel.Kind.CHOICE_ADD:AdminPanel.Kind.CHOICE,options,List.of(),0,0);
    }
    /**
     * Child fields describe one list entry; the trailing 1 and 16 match the 1–16 entry limit that
     * rows and Quest enforce.
     */
    private static AdminPanel.Field list(String id,String label,String value,List<AdminPanel.Field> children) {
        return new AdminPanel.Field(id,label,value,16_384,AdminPanel.Kind.LIST,List.of(),children,1,16);
    }
    private static AdminPanel.Field registry(String id,String label,String value,String scope) {
        return new AdminPanel.Field(id,label,value,180,AdminPanel.Kind.REGISTRY,List.of(scope),List.of(),0,0);
    }
    /**
     * Builds the form for a quest, or the blank add form with defaults and nextId when q is null.
     * Objectives and rewards become JSON arrays of string maps, the format that rows parses back.
     * A blank reward item is shown as minecraft:diamond so the item field always has a value;
     * Quest.Reward clears the item again for non-ITEM types.
     */
    static List<AdminPanel.Field> fields(Quest q, QuestCatalog.Document doc, String nextId) {
        ArrayList<Map<String,String>> objectives = new ArrayList<>();
        ArrayList<Map<String,String>> rewards = new ArrayList<>();
        if (q == null) {
            objectives.add(Map.of("type","KILL","target","minecraft:zombie","count","5"));
            rewards.add(Map.of("type","COINS","item","minecraft:diamond","amount","75"));
        } else {
            for (Quest.Objective o : q.objectives()) objectives.add(Map.of("type",o.type().name(),
                    "target",o.target(),"count",Integer.toString(o.count())));
            for (Quest.Reward r : q.rewards()) rewards.add(Map.of("type",r.type().name(),
                    "item",r.item().isBlank()?"minecraft:diamond":r.item(),"amount",Long.toString(r.amount())));
        }
        return List.of(
            new AdminPanel.Field("id","Quest ID (automatic)",q==null?nextId:q.id(),64,AdminPanel.Kind.READ_ONLY,List.of(),List.of(),0,0),
            text("name","Quest name",q==null?"New quest":q.name(),80),
            choice("tab","Category",q==null?(doc.categories.isEmpty()?"Daily":doc.categories.getFirst()):q.tab(),doc.categories,true),
            text("description","Description",q==null?"Complete every objective and collect your rewards.":q.description(),1_000),
            list("objectives","Objectives",AdminWire.JSON.toJson(objectives),List.of(
                choice("type","Objective type","KILL",List.of("KILL","MINE","SUBMIT"),false),
                registry("target","Target registry ID","minecraft:zombie","objective"),
                text("count","Required amount","5",6))),
            list("rewards","Rewards",AdminWire.JSON.toJson(rewards),List.of(
                choice("type","Reward type","COINS",FabricLoader.getInstance().isModLoaded("minecraft_mmorpg") ? List.of("COINS","ITEM","RPG_XP") : List.of("COINS","ITEM","XP"),false),
                registry("item","Item registry ID (ITEM rewards)","minecraft:diamond","item"),
                text("amount","Amount (coins / items / XP)","75",13)))
        );
    }
    public static String objectiveText(Quest q) {
        return String.join("\n", q.objectives().stream().map(o ->
                o.type()+" · "+o.count()+" × "+o.target()).toList());
    }
    public static String rewardText(Quest q) {
        return String.join("\n", q.rewards().stream().map(r -> switch (r.type()) {
            case COINS -> r.amount()+" "+QuestEconomy.currency();
            case XP -> r.amount()+" Minecraft XP";
            case RPG_XP -> r.amount()+" SP RPG XP";
            case ITEM -> r.amount()+" × "+r.item();
        }).toList());
    }
    /**
     * Reads the catalog again on every call, so each snapshot reflects the saved file. Each row
     * carries the quest's form values without the description, which is passed in its own row
     * column.
     */
    public AdminPanel.Module snapshot(ServerPlayer p) throws Exception {
        QuestCatalog.Document doc = QuestCatalog.read(SpQuests.config());
        ArrayList<AdminPanel.Row> rows = new ArrayList<>();
        String next = QuestCatalog.nextId(doc, SpQuests.store(p.level().getServer()).knownQuestIds());
        for (Quest q : doc.quests) {
            LinkedHashMap<String,String> values = new LinkedHashMap<>();
            for (AdminPanel.Field f : fields(q,doc,next)) if (!f.id().equals("description")) values.put(f.id(),f.value());
            rows.add(new AdminPanel.Row(q.id(),q.name(),q.tab(),Integer.toString(q.objectives().size()),
                    Integer.toString(q.rewards().size()),
                    doc.disabled.contains(q.id())?"Disabled":"Enabled",
                    q.description(),objectiveText(q),rewardText(q),List.of(),values));
        }
        ArrayList<AdminPanel.Action> actions = new ArrayList<>(List.of(
            new AdminPanel.Action("add","Add quest",false,fields(null,doc,next)),
            new AdminPanel.Action("edit","Edit",true,fields(null,doc,next)),
            new AdminPanel.Action("toggle","Disable / enable",true,List.of())));
        // Next and Previous are only offered when the rows span more than one page.
        if (rows.size() > PAGE_SIZE) {
            actions.add(new AdminPanel.Action("previous", "Previous"));
            actions.add(new AdminPanel.Action("next", "Next"));
        }
        ArrayList<AdminPanel.Page> pages = new ArrayList<>();
        int catalogPage = catalogPages.getOrDefault(p.getUUID(), 0);
        pages.add(new AdminPanel.Page("quests","Quests",slice(rows,catalogPage),
                actions,range(rows,catalogPage)+" IDs are assigned on Save."));
        pages.add(new AdminPanel.Page("settings","Settings",List.of(),List.of(
                new AdminPanel.Action("reload","Reload catalog"),
                new AdminPanel.Action("starters","Add starter quests",false,
                    List.of(new AdminPanel.Field("preview","Import starter examples",
                        "Adds only missing examples; existing quests and saved history are preserved.",
                        180,AdminPanel.Kind.READ_ONLY,List.of(),List.of(),0,0)))),
                "Economy: "+QuestEconomy.name()+". Complete ALL objectives to claim ALL rewards once. Daily/Weekly/Monthly are categories, without automatic resets. Add categories from the Category dropdown; they are saved with the quest."));
        ArrayList<AdminPanel.Row> progress = new ArrayList<>();
        // Progress rows come from the store's states for the requesting admin only. The shown
        // total is the quest's summed objective count.
        for (QuestStore.State state : SpQuests.store(p.level().getServer()).states(p.getUUID()).values()) {
            Quest q = state.quest();
            progress.add(new AdminPanel.Row(q.id(),q.name(),q.tab(),state.progress()+"/"+q.count(),
                    Integer.toString(q.rewards().size()),
                    state.claimed()?"Claimed":state.ready()?"Ready":"Active",
                    "Saved progress uses the definition accepted by this player.",
                    objectiveText(q),rewardText(q),List.of()));
        }
        int progressPage = progressPages.getOrDefault(p.getUUID(), 0);
        List<AdminPanel.Action> progressActions = progress.size() > PAGE_SIZE
                ? List.of(new AdminPanel.Action("previous","Previous"),
                        new AdminPanel.Action("next","Next"))
                : List.of();
        pages.add(new AdminPanel.Page("progress","My progress",slice(progress,progressPage),
                progressActions,
                range(progress,progressPage)+" Read-only; catalog editing never resets progress."));
        // orElseThrow throws if no mod container named sp_quests is loaded.
        String version = FabricLoader.getInstance().getModContainer("sp_quests").orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
        return new AdminPanel.Module("sp_quests","SP Quests",version,"minecraft:book",pages);
    }
    /**
     * Parses a list field's JSON into entries that must each have exactly the expected keys and
     * non-null values of at most 180 characters; the 16,384 length cap matches the list field's
     * maximum.
     */
    private static List<Map<String,String>> rows(String json, Set<String> keys) {
        if (json == null || json.length() > 16_384)
            throw new IllegalArgumentException("Invalid objective/reward list");
        Type type = new TypeToken<List<Map<String,String>>>() {}.getType();
        List<Map<String,String>> rows = AdminWire.JSON.fromJson(json,type);
        if (rows == null || rows.isEmpty() || rows.size() > 16)
            throw new IllegalArgumentException("Use 1–16 entries");
        for (Map<String,String> row : rows)
            if (row == null || !row.keySet().equals(keys) || row.values().stream().anyMatch(v -> v == null || v.length() > 180))
                throw new IllegalArgumentException("Invalid list entry");
        return rows;
    }
    /**
     * Values must contain exactly the six form keys. The submitted id is ignored here in favour of
     * the id parameter. Unknown enum names and bad numbers throw IllegalArgumentException, or its
     * subclass NumberFormatException.
     */
    static Quest definition(String id, Map<String,String> values) {
        if (!values.keySet().equals(Set.of("id","name","tab","description","objectives","rewards")))
            throw new IllegalArgumentException("Missing or unknown quest fields");
        ArrayList<Quest.Objective> objectives = new ArrayList<>();
        for (Map<String,String> r : rows(values.get("objectives"),Set.of("type","target","count")))
            objectives.add(new Quest.Objective(Quest.Type.valueOf(r.get("type")),r.get("target"),
                    Integer.parseInt(r.get("count"))));
        ArrayList<Quest.Reward> rewards = new ArrayList<>();
        for (Map<String,String> r : rows(values.get("rewards"),Set.of("type","item","amount")))
            rewards.add(new Quest.Reward(Quest.RewardType.valueOf(r.get("type")),r.get("item"),
                    Long.parseLong(r.get("amount"))));
        return new Quest(id,values.get("name"),values.get("tab"),values.get("description"),objectives,rewards);
    }
    public String execute(ServerPlayer p,String page,String action,String row,Map<String,String> values,String revision) throws Exception {
        if (!AdminNetwork.admin(p) || !p.level().getServer().isSameThread())
            throw new IllegalStateException("Administrator permission and server thread required");
        // The revision is computed from a snapshot rebuilt now, so a request made against an older
        // catalog, progress list or page view is refused before anything changes.
        if (!AdminWire.revision(snapshot(p)).equals(revision))
            throw new IllegalArgumentException("Quest catalog changed; cancel the draft and reload");
        if ((page.equals("quests") || page.equals("progress"))
                && (action.equals("next") || action.equals("previous"))) {
            Map<UUID,Integer> pages = page.equals("quests") ? catalogPages : progressPages;
            // Uses the same counts that snapshot pages over. With 40 quests, pressing Next on page
            // 2 gives clamp(3, 0, 2) = 2.
            int count = page.equals("quests")
                    ? QuestCatalog.read(SpQuests.config()).quests.size()
                    : SpQuests.store(p.level().getServer()).states(p.getUUID()).size();
            pages.put(p.getUUID(), Math.clamp(
                    pages.getOrDefault(p.getUUID(), 0)
                            + (action.equals("next") ? 1 : -1), 0,
                    Math.max(0, (count - 1) / PAGE_SIZE)));
            return "Page changed.";
        }
        if (page.equals("settings") && action.equals("reload")) {
            SpQuests.reloadCatalog();
            return "Catalog reloaded. Accepted definitions preserved.";
        }
        if (page.equals("settings") && action.equals("starters")) {
            QuestCatalog.Document doc = QuestCatalog.read(SpQuests.config());
            // Existing and known ids are passed so only missing starters are added, and the file
            // is only written when at least one was added.
            int added = StarterQuests.addMissing(doc, SpQuests.store(p.level().getServer()).knownQuestIds());
            if (added > 0) SpQuests.saveCatalog(doc);
            return "Saved. Added " + added + " starter quests. Existing quests and accepted progress preserved.";
        }
        if (!page.equals("quests")) throw new IllegalArgumentException("Unknown quest administration page");
        QuestCatalog.Document doc = QuestCatalog.read(SpQuests.config());
        switch (action) {
            case "toggle" -> {
                if (doc.quests.stream().noneMatch(q -> q.id().equals(row)))
                    throw new IllegalArgumentException("Unknown quest");
                // remove returns false when the quest was not disabled, so this flips its state.
                if (!doc.disabled.remove(row)) doc.disabled.add(row);
            }
            case "add", "edit" -> {
                // A new id is allocated against both the catalog and ids the store already knows;
                // an edit keeps the row's id and the submitted id must equal it.
                String id = action.equals("add")
                        ? QuestCatalog.allocateId(doc, SpQuests.store(p.level().getServer()).knownQuestIds())
                        : row;
                if (action.equals("edit") && !Objects.equals(values.get("id"), row))
                    throw new IllegalArgumentException("Keep the existing quest ID");
                Quest q = definition(id, values);
                // Validation runs before doc is changed, so a failure here leaves the saved
                // catalog untouched.
                QuestRewards.validateAvailable(q);
                if (action.equals("add")) doc.quests.add(q);
                else {
                    int index = -1;
                    // If several quests share the id, the last match is the one replaced.
                    for (int n=0;n<doc.quests.size();n++) if (doc.quests.get(n).id().equals(row)) index=n;
                    if (index < 0) throw new IllegalArgumentException("Unknown quest");
                    doc.quests.set(index,q);
                }
                // A new category typed into the dropdown is kept in the catalog's category list.
                if (!doc.categories.contains(q.tab())) doc.categories.add(q.tab());
            }
            default -> throw new IllegalArgumentException("Unknown quest action");
        }
        // Toggle, add and edit all reach this single save; every other path has already returned
        // or thrown.
        SpQuests.saveCatalog(doc);
        return "Saved. Accepted rules, progress and rewards preserved.";
    }
}
