// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    /**
     * No level or profile, unlike Minecraft.
     */
    protected Player(UUID uuid) { super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("player")), uuid); }
}
