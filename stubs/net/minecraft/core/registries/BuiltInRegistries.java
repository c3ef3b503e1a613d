// Stand-in for Minecraft's built-in registries: items, blocks and entity types by vanilla id.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /**
     * Only these ids exist here; any other vanilla id reads as the air fallback.
     */
    private static final String[] BLOCKS = {"air", "stone", "cobblestone", "dirt", "grass_block", "sand", "gravel", "oak_log",
        "oak_planks", "coal_ore", "iron_ore", "gold_ore", "diamond_ore", "furnace", "torch", "white_bed"};
    public static final Registry<Block> BLOCK = new Registry<>(Block::new, true, BLOCKS);
    public static final Registry<Item> ITEM = new Registry<>(Item::new, true, join(BLOCKS, "coal", "raw_iron", "iron_ingot",
        "gold_ingot", "gold_nugget", "diamond", "emerald", "string", "wheat", "bread", "apple", "beef", "leather", "arrow", "bow",
        "shield", "book", "experience_bottle", "wooden_pickaxe", "stone_pickaxe", "iron_pickaxe", "diamond_pickaxe",
        "wooden_sword", "stone_sword", "iron_sword", "diamond_sword", "iron_axe", "iron_shovel"));
    /**
     * Gives null for an unknown id here; the game's registry falls back to pig.
     */
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>(EntityType::new, false, "player", "cow", "sheep",
        "pig", "chicken", "zombie", "skeleton", "spider", "creeper", "enderman");

    private static String[] join(String[] first, String... more) {
        String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
