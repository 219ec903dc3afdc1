// Stand-in of the game's player: a position and rotation; eyes 1.62 above the feet.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    private double x;
    private double y;
    private double z;

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + 1.62; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
    /**
     * Always 0 in this stub, unlike the game, where it returns the player's yaw.
     */
    public float getYRot() { return 0f; }
    /**
     * Always 0 here, unlike the game, where it returns the player's pitch.
     */
    public float getXRot() { return 0f; }
    public Vec3 position() { return new Vec3(x, y, z); }

    public boolean isUnderWater() {
        BlockPos eyes = new BlockPos(getBlockX(), (int) Math.floor(getEyeY()), getBlockZ());
        return Minecraft.getInstance().level.getBlockState(eyes) == BlockState.WATER;
    }
}
