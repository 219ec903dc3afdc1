// Stand-in of the game's camera: takes its rotation from the player each frame.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

public class Camera {
    private float yRot;
    private float xRot;

    public void update(LocalPlayer entity) { setRotation(entity.getYRot(), entity.getXRot()); }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getFov() { return 70f; }
}
