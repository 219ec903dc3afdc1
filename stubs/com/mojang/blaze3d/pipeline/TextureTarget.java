// Stand-in of the game's off-screen render target.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String name, int width, int height, boolean useDepth, GpuFormat format) { super(width, height); }
}
