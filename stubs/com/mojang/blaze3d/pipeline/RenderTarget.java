// Stand-in of the game's render target: a size and its ARGB pixels, row by row.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int[] pixels;

    public RenderTarget(int width, int height) { resize(width, height); }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public void destroyBuffers() { resize(0, 0); }
}
