// Stand-in for SP Core's AdminRegistry: the admin panel's providers by id.
package dev.ralvifen.spcore.api.admin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class AdminRegistry {
    private static final Map<String, AdminProvider> PROVIDERS = new LinkedHashMap<>();

    public static void register(String id, AdminProvider provider) { PROVIDERS.put(id, provider); }
    public static Optional<AdminProvider> get(String id) { return Optional.ofNullable(PROVIDERS.get(id)); }
}
