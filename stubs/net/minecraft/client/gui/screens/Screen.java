// Stand-in of the game's screen: its widgets, built by init on each resize, drawn in order.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public final List<Object> renderables = new ArrayList<>();
    protected final Component title;
    protected final Font font = new Font();
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    protected void init() { }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        renderables.clear();
        init();
    }

    protected <T> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    public void onClose() { Minecraft.getInstance().gui.setScreen(null); }

    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Records each widget's toString as a line of text, whereas the game has each widget
        // render itself at its place.
        for (Object widget : renderables) context.text(font, widget.toString(), 0, 0, 0xFFFFFFFF);
    }

    public boolean isPauseScreen() { return true; }
}
