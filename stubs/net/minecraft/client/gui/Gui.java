// Stand-in of the game's GUI: the open screen, and the HUD with its hidden flag and chat, which prints each
// message to standard output.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() { return screen; }

    public void setScreen(Screen screen) {
        this.screen = screen;
        var window = Minecraft.getInstance().getWindow();
        if (screen != null) screen.resize(window.getWidth(), window.getHeight());
    }

    public static class Hud {
        private final Chat chat = new Chat();
        private boolean hidden;

        public boolean isHidden() { return hidden; }
        public void toggle() { hidden = !hidden; }
        public Chat getChat() { return chat; }
    }

    public static class Chat {
        public void addClientSystemMessage(Component message) { System.out.println("[Chat] " + message.getString()); }
    }
}
