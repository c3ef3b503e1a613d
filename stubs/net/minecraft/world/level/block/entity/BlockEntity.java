// Stand-in for Minecraft's BlockEntity: no block here carries one.
package net.minecraft.world.level.block.entity;

public class BlockEntity {}
