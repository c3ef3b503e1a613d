// Stand-in for Minecraft's EntityType.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class EntityType {
    private final Identifier id;

    public EntityType(Identifier id) { this.id = id; }
    /**
     * English name from the id, not translated.
     */
    public Component getDescription() { return Registry.name(id); }
}
