// Stand-in of the game's window: a fixed size, no real window.
package com.mojang.blaze3d.platform;

public class Window {
    public int getWidth() { return 854; }
    public int getHeight() { return 480; }
}
