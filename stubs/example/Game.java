// Stand-in for the game itself: plays the host of SP Quests as a single-player game with its built-in server, driven by typed lines.
package example;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.ralvifen.spcore.admin.AdminNetwork;
import dev.ralvifen.spcore.admin.AdminWire;
import dev.ralvifen.spcore.api.admin.AdminProvider;
import dev.ralvifen.spcore.api.admin.AdminRegistry;
import dev.ralvifen.spcore.api.economy.EconomyApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plays a single-player session from typed lines instead of a real client. Game events fire
 * straight from the typed commands, and only one player ever joins. After each line, main delivers
 * the queued packets once.
 */
public final class Game {
    public final Minecraft client = Minecraft.getInstance();
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Wallet wallet = new Wallet(new HashMap<>());
    private String revision = "";

    static { // the game loads its mods once: main entrypoints, then client ones
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    /** A plain in-memory wallet economy, installed in SP Core. */
    public record Wallet(Map<UUID, Long> balances) implements EconomyApi.Provider {
        public String modId() { return "example_wallet"; }
        public long limit() { return 1_000_000_000L; }
        public long balance(UUID player) { return balances.getOrDefault(player, 0L); }
        public void setBalance(UUID player, long balance) { balances.put(player, balance); }
    }

    /** Loads the mod from fabric.mod.json, registers the commands, starts the server and joins one operator in Survival. */
    public Game(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        EconomyApi.install(wallet);
        server = new MinecraftServer(gameDir);
        try { server.start(); } catch (RuntimeException e) { server.stop(); throw e; }
        player = new ServerPlayer(server, UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), ClientPlayNetworking.channels());
        // Level 4 is the operator level. It is set on the field directly here, not through the
        // server's operator list as in the game.
        player.permissionLevel = 4;
        server.getPlayerList().add(player);
        client.connection = player.connection;
    }

    public static void main(String[] args) throws Exception {
        Game game;
        try { game = new Game(Path.of(args.length > 0 ? args[0] : "run")); }
        catch (RuntimeException e) { System.out.println("The server could not start: " + message(e)); System.exit(1); return; }
        System.out.println("SP Quests is running. Type /quests …, tab, kill, mine, give, inv, mode, op, deop, tick, screen, click, close or admin.");
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.strip());
            try { game.run(line.stripLeading()); } catch (Exception e) { System.out.println("Error: " + message(e)); }
            game.deliver();
            for (Component message : game.player.messages) System.out.println("[chat] " + message.getString());
            game.player.messages.clear();
        }
        game.stop();
    }

    private static String message(Throwable e) { return e.getCause() == null ? String.valueOf(e.getMessage()) : e.getMessage() + ": " + message(e.getCause()); }

    public void run(String line) throws Exception {
        String[] words = line.split(" +");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if (line.startsWith("/")) {
            if (client.screen != null) { client.setScreen(null); deliver(); } // the chat replaces any open screen
            server.getCommands().performPrefixedCommand(new CommandSourceStack(player), line);
            return;
        }
        switch (words[0]) {
            case "tab" -> System.out.println("Suggestions: " + String.join(", ", server.getCommands().getDispatcher()
                .getCompletionSuggestions(rest.startsWith("/") ? rest.substring(1) : rest, new CommandSourceStack(player)).join().list()));
            case "kill" -> {
                EntityType type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(words[1]));
                if (type == null) throw new IllegalArgumentException("Unknown entity " + words[1]);
                var mob = new LivingEntity(type);
                mob.setHealth(0);
                // Fires the after-death event on a mob that was never in a level or hurt. In the
                // game, Fabric fires it when a living entity on the server dies.
                ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(mob, new DamageSource(player));
                System.out.println("You defeated a " + type.getDescription().getString() + ".");
            }
            case "mine" -> {
                BlockState state = BuiltInRegistries.BLOCK.getValue(Identifier.parse(words[1])).defaultBlockState();
                if (state.isAir()) throw new IllegalArgumentException("Unknown block " + words[1]);
                // Fires the after-break event at the origin with no block entity, and no block is
                // removed. In the game, Fabric fires it after the server breaks a real block at
                // its position.
                PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(player.level(), player, BlockPos.ZERO, state, null);
                System.out.println("You broke " + state.getBlock().getName().getString() + ".");
            }
            case "give" -> {
                var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(words[1]));
                if (item == Items.AIR) throw new IllegalArgumentException("Unknown item " + words[1]);
                var stack = new ItemStack(item, Integer.parseInt(words[2]));
                player.getInventory().add(stack);
                System.out.println("Gave " + words[2] + " " + item.getName().getString() + (stack.isEmpty() ? "." : "; " + stack.getCount() + " did not fit."));
            }
            case "inv" -> {
                for (int slot = 0; slot < 36; slot++)
                    if (!player.getInventory().getItem(slot).isEmpty()) System.out.println("slot " + slot + ": " + player.getInventory().getItem(slot));
                System.out.println("XP level " + player.experienceLevel + " (" + player.totalExperience + " points); coins: " + wallet.balance(player.getUUID()));
            }
            case "mode" -> {
                player.setGameMode(GameType.valueOf(words[1].toUpperCase(Locale.ROOT)));
                System.out.println("Game mode: " + words[1]);
            }
            case "op", "deop" -> {
                player.permissionLevel = words[0].equals("op") ? 4 : 0;
                System.out.println(words[0].equals("op") ? "You are an operator." : "You are no longer an operator.");
            }
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) { server.tick(); deliver(); Thread.sleep(50); }
            }
            case "screen" -> printScreen();
            case "click" -> {
                Button button = client.screen == null ? null : client.screen.children().stream()
                    .filter(b -> b.getMessage().getString().equals(rest)).findFirst().orElse(null);
                if (button == null) throw new IllegalArgumentException("No button " + rest);
                if (!button.active) throw new IllegalArgumentException("Button " + rest + " is inactive");
                button.onPress();
            }
            case "close" -> { if (client.screen != null) client.screen.onClose(); }
            case "admin" -> admin(line.split(" ", 5));
            default -> throw new IllegalArgumentException("Unknown line; see the README for what the example takes");
        }
    }

    private void printScreen() {
        var hud = new GuiGraphicsExtractor();
        HudRenderCallback.EVENT.invoker().onHudRender(hud, 0);
        if (client.screen == null) System.out.println("No screen is open.");
        else {
            var g = new GuiGraphicsExtractor();
            client.screen.extractRenderState(g, -1, -1, 0);
            System.out.println("Screen: " + client.screen.getTitle().getString());
            g.texts.forEach(text -> System.out.println("  " + text));
            System.out.println("Buttons: " + String.join(" ", client.screen.children().stream()
                .map(b -> "[" + b.getMessage().getString() + (b.active ? "]" : " (inactive)]")).toList()));
        }
        System.out.println("HUD: " + (hud.texts.isEmpty() ? "(empty)" : String.join(" | ", hud.texts)));
    }

    /** Prints the module as SP Core would send it, or runs one of its actions with the revision last printed. */
    private void admin(String[] words) throws Exception {
        if (!AdminNetwork.admin(player)) throw new IllegalStateException("Administrator permission required");
        AdminProvider provider = AdminRegistry.get("sp_quests").orElseThrow(() -> new IllegalStateException("No admin provider sp_quests"));
        if (words.length == 1) {
            var module = provider.snapshot(player);
            revision = AdminWire.revision(module);
            System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(module));
            System.out.println("Revision: " + revision);
            return;
        }
        if (words.length < 4) throw new IllegalArgumentException("Use admin <page> <action> <row or -> [JSON object of field values]");
        Map<String, String> values = words.length > 4 ? AdminWire.JSON.fromJson(words[4], new TypeToken<Map<String, String>>() {}.getType()) : Map.of();
        System.out.println(provider.execute(player, words[1], words[2], words[3].equals("-") ? null : words[3], values, revision));
    }

    public void deliver() { player.connection.deliver(); }

    public void stop() {
        client.setScreen(null);
        deliver();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.connection, client);
        server.stop();
    }
}
