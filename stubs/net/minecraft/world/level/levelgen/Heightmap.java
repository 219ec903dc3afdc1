// Stand-in of the game's heightmap kinds.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { WORLD_SURFACE }
}
