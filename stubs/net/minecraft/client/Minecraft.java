// Stand-in for Minecraft's client: the open screen, its font, the scaled GUI size and the link to the integrated server.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public final int guiWidth = 640, guiHeight = 360;
    public Screen screen;
    public ServerGamePacketListenerImpl connection;

    public static Minecraft getInstance() { return INSTANCE; }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(this, guiWidth, guiHeight);
    }
}
