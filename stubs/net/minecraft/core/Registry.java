// Stand-in for Minecraft's registries: a plain list of vanilla ids; a defaulted one answers air for an unknown id.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> values = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new HashMap<>();
    private final T fallback;

    public Registry(Function<Identifier, T> factory, boolean defaulted, String... paths) {
        for (String path : paths) {
            Identifier id = Identifier.parse(path);
            T value = factory.apply(id);
            values.put(id, value);
            keys.put(value, id);
        }
        fallback = defaulted ? values.get(Identifier.parse("air")) : null;
    }
    public boolean containsKey(Identifier id) { return values.containsKey(id); }
    public T getValue(Identifier id) { return values.getOrDefault(id, fallback); }
    public Identifier getKey(T value) { return keys.get(value); }

    /** English name of a vanilla id: "minecraft:coal_ore" is "Coal Ore". */
    public static Component name(Identifier id) {
        StringBuilder name = new StringBuilder();
        for (String word : id.path().split("_")) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return Component.literal(name.toString());
    }
}
