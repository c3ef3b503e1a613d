// Stand-in for Fabric Loader's ModContainer, with its metadata and version: one fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public final class ModContainer {
    private final Metadata metadata;

    ModContainer(JsonObject json) { metadata = new Metadata(json); }
    public Metadata getMetadata() { return metadata; }

    public static final class Metadata {
        private final JsonObject json;

        Metadata(JsonObject json) { this.json = json; }
        public String getId() { return json.get("id").getAsString(); }
        public String getName() { return json.has("name") ? json.get("name").getAsString() : getId(); }
        public Version getVersion() { return new Version(json.get("version").getAsString()); }
        List<String> entrypoints(String key) {
            JsonObject all = json.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) return List.of();
            // Entries must be plain strings here; Fabric Loader also allows objects with a value
            // and an adapter.
            return all.getAsJsonArray(key).asList().stream().map(JsonElement::getAsString).toList();
        }
    }

    public record Version(String version) {
        public String getFriendlyString() { return version; }
    }
}
