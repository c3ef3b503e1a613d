// Stand-in for Minecraft's Permissions: the operator level that game-master commands need.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final int COMMANDS_GAMEMASTER = 2;
}
