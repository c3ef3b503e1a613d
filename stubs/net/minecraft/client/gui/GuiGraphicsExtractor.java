// Stand-in for Minecraft's GuiGraphicsExtractor: records the texts drawn in a frame, within the scissor, so it can be printed.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    private int scissorTop = Integer.MIN_VALUE, scissorBottom = Integer.MAX_VALUE;

    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void item(ItemStack stack, int x, int y) {}
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}
    /**
     * Only y is checked and nothing nests here; the game keeps a stack of areas and clips on both
     * axes.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) { scissorTop = y1; scissorBottom = y2; }
    public void disableScissor() { scissorTop = Integer.MIN_VALUE; scissorBottom = Integer.MAX_VALUE; }

    public void text(Font font, String text, int x, int y, int color) {
        if (!text.isBlank() && y >= scissorTop && y < scissorBottom) texts.add(text);
    }
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }
    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }
}
