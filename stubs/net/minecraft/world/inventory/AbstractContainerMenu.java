// Stand-in for Minecraft's container menu: client and server share one process here, so there is nothing to sync.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void broadcastChanges() {}
}
