// Stand-in for SP Core's EconomyApi: no provider until an economy is installed; a change keeps the wallet limit and undoes itself when its effect fails.
package dev.ralvifen.spcore.api.economy;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class EconomyApi {
    private static Provider provider;

    public interface Provider {
        String modId();
        long limit();
        long balance(UUID player);
        void setBalance(UUID player, long balance);
    }
    @FunctionalInterface public interface Effect { void run() throws Exception; }

    public static void install(Provider economy) { provider = economy; }
    public static Optional<Provider> provider() { return Optional.ofNullable(provider); }

    /**
     * Moves the balance by amount and runs the effect inside the change; false when the balance would leave 0..limit.
     * The rollback undoes the effect should the economy be unable to keep a change it already ran; this in-memory one always keeps it.
     */
    public static boolean change(MinecraftServer server, UUID player, long amount, boolean withinLimit, Effect effect, Effect rollback) throws Exception {
        Provider economy = provider().orElseThrow(() -> new IllegalStateException("No economy installed"));
        long before = economy.balance(player), after = before + amount;
        if (after < 0 || withinLimit && after > economy.limit()) return false;
        economy.setBalance(player, after);
        try { effect.run(); } catch (Exception e) { economy.setBalance(player, before); throw e; }
        return true;
    }
}
