// Stand-in for SP Core's AdminPanel: the records an admin module is made of.
package dev.ralvifen.spcore.api.admin;

import java.util.List;
import java.util.Map;

public final class AdminPanel {
    public enum Kind { TEXT, READ_ONLY, CHOICE, CHOICE_ADD, LIST, REGISTRY }

    public record Field(String id, String label, String value, int maxLength, Kind kind, List<String> options,
            List<Field> children, int minEntries, int maxEntries) {
        public Field(String id, String label, String value, int maxLength) {
            this(id, label, value, maxLength, Kind.TEXT, List.of(), List.of(), 0, 0);
        }
    }
    public record Row(String id, String title, String group, String amount, String count, String status,
            String description, String details, String rewards, List<String> badges, Map<String, String> values) {
        public Row(String id, String title, String group, String amount, String count, String status,
                String description, String details, String rewards, List<String> badges) {
            this(id, title, group, amount, count, status, description, details, rewards, badges, Map.of());
        }
    }
    public record Action(String id, String label, boolean needsRow, List<Field> fields) {
        public Action(String id, String label) { this(id, label, false, List.of()); }
    }
    public record Page(String id, String title, List<Row> rows, List<Action> actions, String footer) {}
    public record Module(String id, String name, String version, String icon, List<Page> pages) {}
}
