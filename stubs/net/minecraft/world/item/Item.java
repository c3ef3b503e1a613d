// Stand-in for Minecraft's Item: tools, weapons, beds, shields and bows stack to 1, the rest to 64.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class Item {
    private final Identifier id;

    public Item(Identifier id) { this.id = id; }
    public int getDefaultMaxStackSize() {
        // Ender pearls get 64 here, unlike Minecraft's 16.
        return id.path().matches(".*_(pickaxe|axe|shovel|hoe|sword|bed)|shield|bow") ? 1 : 64;
    }
    public Component getName() { return Registry.name(id); }
    @Override public String toString() { return id.toString(); }
}
