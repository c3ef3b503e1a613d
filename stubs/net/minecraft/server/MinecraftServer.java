// Stand-in for Minecraft's server: the world folder world/ in the game folder, the server thread, ticks, players and commands.
package net.minecraft.server;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path gameDir;
    private final Thread thread = Thread.currentThread();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld = new ServerLevel(this);
    private final Commands commands = new Commands(Commands.CommandSelection.INTEGRATED);
    private int tickCount;

    public MinecraftServer(Path gameDir) { this.gameDir = gameDir; }

    public Path getWorldPath(LevelResource resource) { return gameDir.resolve("world").resolve(resource.id()).normalize(); }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    public Commands getCommands() { return commands; }

    /**
     * Only SERVER_STARTING fires here; Fabric API follows it with SERVER_STARTED once the server
     * is running.
     */
    public void start() { ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this); }
    public void tick() { tickCount++; ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this); }
    /**
     * SERVER_STOPPING is not fired here before the players are removed.
     */
    public void stop() {
        playerList.getPlayers().forEach(playerList::remove);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
