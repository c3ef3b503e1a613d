// Stand-in for Minecraft's Block: one block type with its single default state.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public final class Block {
    private final Identifier id;
    private final BlockState state;

    public Block(Identifier id) { this.id = id; state = new BlockState(this, id); }
    public BlockState defaultBlockState() { return state; }
    public Component getName() { return Registry.name(id); }
}
