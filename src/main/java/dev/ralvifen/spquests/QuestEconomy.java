/*
 * Wraps the optional EconomyApi provider for quests, giving display strings and a payment helper;
 * the currency label and icon depend on whether the provider's mod id is sp_coins.
 */
package dev.ralvifen.spquests;

import dev.ralvifen.spcore.api.economy.EconomyApi;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

public final class QuestEconomy {
    private QuestEconomy() {}

    public static boolean available() {
        return EconomyApi.provider().isPresent();
    }

    public static String name() {
        // Uses the mod's metadata name, else its raw id, else Unavailable when no provider exists.
        return EconomyApi.provider().map(p -> FabricLoader.getInstance().getModContainer(p.modId())
                .map(m -> m.getMetadata().getName()).orElse(p.modId())).orElse("Unavailable");
    }

    public static String currency() {
        return EconomyApi.provider().filter(p -> p.modId().equals("sp_coins")).isPresent() ? "SPCoins" : "currency";
    }

    public static String icon() {
        return EconomyApi.provider().filter(p -> p.modId().equals("sp_coins")).isPresent()
                ? "sp_coins:spcoin" : "minecraft:gold_nugget";
    }

    public static boolean pay(ServerPlayer player, long amount, QuestStore.Effect effect, QuestStore.Effect rollback)
            throws Exception {
        // Zero amounts run the effect directly, even when no provider is present.
        if (amount == 0) {
            effect.run();
            return true;
        }
        // Otherwise EconomyApi.change receives both callbacks.
        return EconomyApi.change(player.level().getServer(), player.getUUID(), amount, true, effect::run, rollback::run);
    }
}
