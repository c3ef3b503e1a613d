// Stand-in for Fabric API's HUD hook: draws on top of the game each frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(listeners -> (graphics, tickDelta) -> {
        for (HudRenderCallback l : listeners) l.onHudRender(graphics, tickDelta);
    });

    void onHudRender(GuiGraphicsExtractor graphics, float tickDelta);
}
