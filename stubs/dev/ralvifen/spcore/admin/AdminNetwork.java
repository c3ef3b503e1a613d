// Stand-in for SP Core's admin networking: who may use the admin panel.
package dev.ralvifen.spcore.admin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class AdminNetwork {
    public static boolean admin(ServerPlayer player) { return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER); }
}
