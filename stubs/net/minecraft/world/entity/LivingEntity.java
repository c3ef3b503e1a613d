// Stand-in for Minecraft's LivingEntity: a mob or player with health.
package net.minecraft.world.entity;

import java.util.UUID;

public class LivingEntity extends Entity {
    private float health = 20;

    public LivingEntity(EntityType type) { this(type, UUID.randomUUID()); }
    protected LivingEntity(EntityType type, UUID uuid) { super(type, uuid); }
    /**
     * Unclamped, unlike Minecraft, which clamps to 0 through max health.
     */
    public void setHealth(float health) { this.health = health; }
    public boolean isAlive() { return health > 0; }
}
