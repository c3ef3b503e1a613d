// Stand-in for Minecraft's permission set: an operator level, 0 for a plain player.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public boolean hasPermission(int required) { return level >= required; }
}
