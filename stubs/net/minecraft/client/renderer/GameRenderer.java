// Stand-in of the game's renderer: each frame the camera follows the player, then the main render target is
// filled with a colour made from the camera's yaw, pitch and FOV; the hurt tilt, view bobbing and the hand each
// leave a 16-pixel mark (top left, top right, bottom right).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera camera = new Camera();
    public int width;
    public int height;

    public GameRenderer(int width, int height) { resize(width, height); }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void update(float partialTick) {
        if (Minecraft.getInstance().player != null) camera.update(Minecraft.getInstance().player);
    }

    public void render(float partialTick) {
        if (Minecraft.getInstance().player == null) return;
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        if (target.width != width || target.height != height) target.resize(width, height);
        int red = Math.floorMod((int) camera.getYRot() + 180, 360) * 255 / 360;
        int green = (int) (camera.getXRot() + 90) * 255 / 180;
        Arrays.fill(target.pixels, 0xFF000000 | red << 16 | green << 8 | (int) camera.getFov());
        bobHurt(target);
        bobView(target);
        renderItemInHand(target);
    }

    private void bobHurt(RenderTarget target) { mark(target, 0, 0, 0xFFFF0000); }
    private void bobView(RenderTarget target) { mark(target, target.width - 16, 0, 0xFF00FF00); }
    private void renderItemInHand(RenderTarget target) { mark(target, target.width - 16, target.height - 16, 0xFFFF00FF); }

    private static void mark(RenderTarget target, int x, int y, int color) {
        for (int row = y; row < y + 16; row++) Arrays.fill(target.pixels, row * target.width + x, row * target.width + x + 16, color);
    }
}
