// Stand-in for Minecraft's BlockState: stone, cobblestone and ores need the right tool for drops.
package net.minecraft.world.level.block.state;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;
    private final Identifier id;

    public BlockState(Block block, Identifier id) { this.block = block; this.id = id; }
    public Block getBlock() { return block; }
    public boolean isAir() { return id.path().equals("air"); }
    public boolean requiresCorrectToolForDrops() { return id.path().matches("stone|cobblestone|.*_ore"); }
}
