// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or the console when none).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public final class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) { this.player = player; }
    public ServerPlayer getPlayer() { return player; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
    public PermissionSet permissions() { return player == null ? new PermissionSet(4) : player.permissions(); }
    /**
     * Dropped when there is no player and not coloured, unlike the game, which styles failures
     * red.
     */
    public void sendFailure(Component message) { if (player != null) player.sendSystemMessage(message); }
}
