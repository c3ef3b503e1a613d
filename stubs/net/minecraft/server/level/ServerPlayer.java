// Stand-in for Minecraft's ServerPlayer: game mode, permissions, inventory, experience and the chat it received.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;

public final class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    public final List<Component> messages = new ArrayList<>();
    public int experienceLevel, totalExperience, permissionLevel;
    public float experienceProgress;
    private final ServerLevel level;
    private final Inventory inventory = new Inventory();
    private GameType gameMode = GameType.SURVIVAL;

    /** A player who joined with a client that announced these channels. */
    public ServerPlayer(MinecraftServer server, UUID uuid, Set<Identifier> clientChannels) {
        super(uuid);
        level = server.overworld();
        connection = new ServerGamePacketListenerImpl(this, clientChannels);
    }

    public ServerLevel level() { return level; }
    public Inventory getInventory() { return inventory; }
    public void sendSystemMessage(Component message) { messages.add(message); }
    public PermissionSet permissions() { return new PermissionSet(permissionLevel); }
    public void setGameMode(GameType mode) { gameMode = mode; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public boolean hasCorrectToolForDrops(BlockState state) {
        // Any pickaxe counts here for any block, so a wooden pickaxe passes for diamond ore, which
        // in the game needs an iron or better one.
        return !state.requiresCorrectToolForDrops() || inventory.getSelectedItem().getItem().toString().endsWith("_pickaxe");
    }

    /** Adds points to the total and fills levels, each needing more points than the last. */
    public void giveExperiencePoints(int amount) {
        totalExperience = (int) Math.clamp((long) totalExperience + amount, 0, Integer.MAX_VALUE);
        // A negative amount leaves progress below zero here; the game lowers the level instead.
        float points = experienceProgress * xpNeededForNextLevel() + amount;
        while (points >= xpNeededForNextLevel()) { points -= xpNeededForNextLevel(); experienceLevel++; }
        experienceProgress = points / xpNeededForNextLevel();
    }
    private int xpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }
}
