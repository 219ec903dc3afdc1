// Stand-in of the game's text field: a value cut to its max length; it draws as > value.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setValue(String value) { this.value = value.length() > maxLength ? value.substring(0, maxLength) : value; }
    public String getValue() { return value; }
    @Override public String toString() { return "> " + value; }
}
