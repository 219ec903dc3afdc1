// Stand-in of the game's GUI drawing: records each text drawn, in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();

    /**
     * Keeps only the string, leaving font, position and color unused, unlike the game, which draws
     * the text there.
     */
    public void centeredText(Font font, Component text, int x, int y, int color) { texts.add(text.getString()); }
    public void text(Font font, String text, int x, int y, int color) { texts.add(text); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { texts.add(text.text()); }
}
