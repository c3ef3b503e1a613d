// Stand-in for SP Core's ExperienceApi: no provider until SP RPG is installed; every call goes to that provider.
package dev.ralvifen.spcore.api.progression;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public final class ExperienceApi {
    private static Provider provider;

    public interface Provider {
        String modId();
        boolean canGrant(ServerPlayer player, int amount);
        Object snapshot(ServerPlayer player);
        void restore(ServerPlayer player, Object snapshot);
        void grant(ServerPlayer player, int amount);
    }

    public static void install(Provider experience) { provider = experience; }
    public static Optional<Provider> provider() { return Optional.ofNullable(provider); }
    public static boolean canGrant(ServerPlayer player, int amount) { return provider != null && provider.canGrant(player, amount); }
    public static Object snapshot(ServerPlayer player) { return required().snapshot(player); }
    public static void restore(ServerPlayer player, Object snapshot) { required().restore(player, snapshot); }
    public static void grant(ServerPlayer player, int amount) { required().grant(player, amount); }

    private static Provider required() { return provider().orElseThrow(() -> new IllegalStateException("SP RPG is not installed")); }
}
