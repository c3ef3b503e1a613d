// Stand-in for Fabric Loader: the mods of every fabric.mod.json on the class path, their entrypoints and the game folder.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of("");

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json")))
                try (InputStream in = url.openStream()) {
                    var mod = new ModContainer(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
                    mods.put(mod.getMetadata().getId(), mod);
                }
        } catch (IOException e) { throw new IllegalStateException("Cannot read fabric.mod.json", e); }
    }

    public static FabricLoader getInstance() { return INSTANCE; }
    /** The launcher's --gameDir. */
    public void setGameDir(Path dir) { gameDir = dir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    /**
     * Only ids read from fabric.mod.json files count here; Fabric Loader also reports built-in
     * mods such as minecraft, java and fabricloader.
     */
    public boolean isModLoaded(String id) { return mods.containsKey(id); }
    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        // Only no-argument constructors are used; Fabric Loader also accepts Class::member
        // references.
        for (ModContainer mod : mods.values())
            for (String name : mod.getMetadata().entrypoints(key))
                try { result.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance())); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot create entrypoint " + name, e); }
        return result;
    }
}
