/*
 * Reads, checks and filters the JSON quest catalog. load writes a default Document when the file
 * is missing, read requires format 1 or 2 plus a quests key, and validate checks limits while
 * normalizing the document in place. active then drops disabled quests, and nextId and allocateId
 * hand out numbered IDs from the document's counter.
 */
package dev.ralvifen.spquests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class QuestCatalog {
    /**
     * Shared Gson instance; both network classes use it to encode views and decode requests.
     */
    static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    public static final class Document {
        public int format = 2;
        public long nextQuestNumber = 1;
        public List<String> categories = new ArrayList<>(List.of("Hunting", "Mining", "Supplies"));
        public Set<String> disabled = new LinkedHashSet<>();
        public List<Quest> quests = new ArrayList<>(StarterQuests.all());
    }

    public static Map<String, Quest> load(Path file) throws IOException {
        if (!Files.exists(file)) QuestStore.write(file, new Document());
        return active(read(file));
    }

    public static Document read(Path file) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        if (!root.has("format") || !Set.of(1, 2).contains(root.get("format").getAsInt()) || !root.has("quests"))
            throw new IOException("Invalid quest catalog");
        Document doc = JSON.fromJson(root, Document.class);
        validate(doc);
        return doc;
    }

    public static void validate(Document doc) throws IOException {
        if (doc == null || !Set.of(1, 2).contains(doc.format) || doc.quests == null || doc.quests.size() > 128)
            throw new IOException("Invalid quest count");
        LinkedHashMap<String, Quest> quests = new LinkedHashMap<>();
        for (Quest q : doc.quests)
            if (q == null || quests.putIfAbsent(q.id(), q) != null) throw new IOException("Null or duplicate quest");
        // A missing disabled list becomes empty instead of failing, but every disabled ID must
        // name a listed quest.
        if (doc.disabled == null) doc.disabled = new LinkedHashSet<>();
        if (doc.disabled.size() > 128 || !quests.keySet().containsAll(doc.disabled))
            throw new IOException("Unknown disabled quest");
        if (doc.nextQuestNumber < 1 || doc.nextQuestNumber == Long.MAX_VALUE)
            throw new IOException("Invalid quest ID counter");
        if (doc.categories == null) doc.categories = new ArrayList<>(List.of("Daily", "Weekly", "Monthly"));
        // Quest tabs are appended after the stored categories in insertion order, and repeats
        // collapse before the count and length limits apply.
        LinkedHashSet<String> categories = new LinkedHashSet<>(doc.categories);
        for (Quest q : doc.quests) categories.add(q.tab());
        if (categories.size() > 64 || categories.stream().anyMatch(c -> c == null || c.isBlank() || c.length() > 32 || !c.equals(c.trim())))
            throw new IOException("Invalid quest categories");
        // validate rewrites categories with the merged list, so callers see quest tabs included
        // afterward.
        doc.categories = new ArrayList<>(categories);
    }

    /**
     * Scans upward from the counter without changing the document, skipping IDs held by a quest or
     * listed in history; with counter 7 and quest_000007 taken, it returns quest_000008.
     */
    public static String nextId(Document doc, Set<String> history) {
        long n = doc.nextQuestNumber;
        var used = new HashSet<>(history);
        for (Quest q : doc.quests) used.add(q.id());
        while (n < Long.MAX_VALUE - 1) {
            String id = "quest_" + String.format(Locale.ROOT, "%06d", n++);
            if (!used.contains(id)) return id;
        }
        throw new IllegalStateException("Quest IDs exhausted");
    }

    public static String allocateId(Document doc, Set<String> history) {
        String id = nextId(doc, history);
        // Cutting the six-character prefix, quest_000008 parses to 8, so nextQuestNumber becomes
        // 9; this also works past six digits.
        doc.nextQuestNumber = Long.parseLong(id.substring(6)) + 1;
        return id;
    }

    public static Map<String, Quest> active(Document doc) throws IOException {
        validate(doc);
        LinkedHashMap<String, Quest> quests = new LinkedHashMap<>();
        // Catalog order is kept and the returned map cannot be modified.
        for (Quest q : doc.quests) if (!doc.disabled.contains(q.id())) quests.put(q.id(), q);
        return Collections.unmodifiableMap(quests);
    }
}
