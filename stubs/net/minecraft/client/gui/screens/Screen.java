// Stand-in for Minecraft's Screen: a titled window with buttons, built by init() at the GUI size.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Sets the size and builds the widgets anew. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; font = minecraft.font; this.width = width; this.height = height;
        rebuildWidgets();
    }
    protected void init() {}
    protected void rebuildWidgets() { widgets.clear(); init(); }
    protected <T extends Button> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }
    public Component getTitle() { return title; }
    public List<Button> children() { return List.copyOf(widgets); }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (Button widget : children()) widget.extractRenderState(g, mouseX, mouseY, delta);
    }
    /**
     * Always false here; the game's Screen passes the scroll to the child under the mouse.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { return false; }
    public boolean isPauseScreen() { return true; }
    public void removed() {}
    public void onClose() { minecraft.setScreen(null); }
}
