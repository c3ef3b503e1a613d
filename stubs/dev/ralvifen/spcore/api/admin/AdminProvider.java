// Stand-in for SP Core's AdminProvider: one module of the admin panel, drawn from a snapshot and changed through actions.
package dev.ralvifen.spcore.api.admin;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public interface AdminProvider {
    AdminPanel.Module snapshot(ServerPlayer player) throws Exception;
    String execute(ServerPlayer player, String page, String action, String row, Map<String, String> values, String revision) throws Exception;
}
