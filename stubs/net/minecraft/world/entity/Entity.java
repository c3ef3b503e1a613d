// Stand-in for Minecraft's Entity: a type and a UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {
    private final EntityType type;
    private final UUID uuid;

    public Entity(EntityType type, UUID uuid) { this.type = type; this.uuid = uuid; }
    public EntityType getType() { return type; }
    public UUID getUUID() { return uuid; }
}
